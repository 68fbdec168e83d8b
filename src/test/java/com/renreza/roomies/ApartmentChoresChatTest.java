/*
 * Drives MainActivity's chores, expenses and chat tabs from Ana's side. Each test starts with
 * mainOnTab, which seeds Ana and Ben in a shared flat, signs Ana in and opens the requested tab. A
 * test then taps views and dialogs and checks both what is shown and what read returns from the
 * database. Private helpers write records as the app stores them, fill the add sheets, answer date
 * pickers and confirmation dialogs, and collect visible texts. After each action the tests call
 * idle() before asserting anything.
 */
package com.renreza.roomies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.renreza.roomies.activities.MainActivity;
import com.renreza.roomies.models.Apartment;
import com.renreza.roomies.models.ChatMessage;
import com.renreza.roomies.models.Chore;
import com.renreza.roomies.models.Expense;
import com.renreza.roomies.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Life in an apartment: chores, expenses and chat, through MainActivity's bottom bar.
 */
public class ApartmentChoresChatTest extends AppTest {
    /**
     * Set anew by mainOnTab in every test. chore, send and the assertions read them, so mainOnTab
     * must run first.
     */
    User ana;
    User ben;
    Apartment flat;

    /** Ana and Ben share a flat; Ana is signed in on MainActivity, on the given tab. */
    private MainActivity mainOnTab(int tab) {
        // The data is seeded and Ana signed in before the activity is built, so MainActivity finds
        // them during setup.
        ana = Seed.user("Ana Lima");
        ben = Seed.user("Ben Cruz");
        flat = Seed.apartment("Flat", 2, ana, ben);
        Seed.signIn(ana);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.bottomNavigationMainActivity.setSelectedItemId(tab);
        idle();
        return main;
    }

    @Test
    public void choresAddCompleteDelete() {
        MainActivity main = mainOnTab(R.id.navigation_chores);
        assertTrue(main.findViewById(R.id.textViewFragmentChoresNoChoresLabel).isShown());

        main.findViewById(R.id.floatingActionButtonAddChore).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.editTextBottomSheetDialogAddChoreChoreName)).setText("Dishes");
        sheet.findViewById(R.id.buttonBottomSheetDialogAddChoreAddAssignee).performClick();
        idle();
        // Both roommates appear in the assignee picker. Their order is not assumed, so Ana's row
        // is found by name.
        android.app.AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView names = picker.getListView();
        assertEquals(2, names.getCount());
        int anaRow = names.getItemAtPosition(0).equals("Ana Lima") ? 0 : 1;
        // Tapping the row selects Ana. The positive button then confirms the choice back into the
        // sheet.
        names.performItemClick(null, anaRow, anaRow);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Ana Lima", text(sheet, R.id.textViewBottomSheetDialogAddChoreAssigneeName));
        sheet.findViewById(R.id.buttonBottomSheetDialogAddChoreAddDueDate).performClick();
        String due = pickDateInTenDays();
        sheet.findViewById(R.id.buttonBottomSheetDialogAddChoreAddNewChore).performClick();
        idle();

        assertFalse(sheet.isShowing());
        assertEquals("Chore added successfully!", snackbar(main));
        // A row's visible texts in layout order: the checkbox label, the chore name, the assignee
        // and the due date.
        assertEquals(List.of("Done", "Dishes", "Ana Lima", due), texts(row(main, R.id.recyclerViewFragmentChores, 0)));
        // only also asserts that exactly one chore was stored for the flat.
        Chore stored = only(read("chores/" + flat.apartmentId), Chore.class);
        assertEquals(ana.userId, stored.createdByUserId);
        assertEquals(ana.userId, stored.assignedToUserId);
        assertFalse(stored.isCompleted);

        CheckBox done = row(main, R.id.recyclerViewFragmentChores, 0).findViewById(R.id.listItemChoresCheckboxIsCompleted);
        done.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Chore successfully completed!", snackbar(main));
        // Once completed, the checkbox is disabled, the chore is marked completed and Ana's
        // completed-chores counter goes from 0 to 1.
        assertFalse(done.isEnabled());
        assertTrue(only(read("chores/" + flat.apartmentId), Chore.class).isCompleted);
        assertEquals(1, read("users/" + ana.userId).getValue(User.class).numberOfChoresCompleted);

        row(main, R.id.recyclerViewFragmentChores, 0).findViewById(R.id.imageButtonDeleteChoreItemChores).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Deleting the last chore removes the flat's whole chores node, and the empty-list label
        // shows again.
        assertFalse(read("chores/" + flat.apartmentId).exists());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.recyclerViewFragmentChores)).getAdapter().getItemCount());
        assertTrue(main.findViewById(R.id.textViewFragmentChoresNoChoresLabel).isShown());
    }

    @Test
    public void choresOnlyTheAssigneeCompletesAndOnlyTheCreatorDeletes() {
        // Starts on home so both chores exist before the chores list loads. Row 0 is expected to
        // be Trash and row 1 Vacuum.
        MainActivity main = mainOnTab(R.id.navigation_home);
        // Trash is created by Ana for Ben; Vacuum is created by Ben for Ana.
        Chore forBen = chore("Trash", ana, ben);
        Chore byBen = chore("Vacuum", ben, ana);
        main.bottomNavigationMainActivity.setSelectedItemId(R.id.navigation_chores);
        idle();
        String refused = "You cannot complete a chore that is not assigned to you!";

        CheckBox trash = row(main, R.id.recyclerViewFragmentChores, 0).findViewById(R.id.listItemChoresCheckboxIsCompleted);
        trash.performClick();
        // Ana is not Trash's assignee, so a refusal dialog appears with only a neutral answer, and
        // the checkbox is left unchecked.
        assertEquals(refused, answer(DialogInterface.BUTTON_NEUTRAL));
        assertFalse(trash.isChecked());

        row(main, R.id.recyclerViewFragmentChores, 1).findViewById(R.id.imageButtonDeleteChoreItemChores).performClick();
        // Deleting Vacuum, which Ben created, gives the same refusal message.
        assertEquals(refused, answer(DialogInterface.BUTTON_NEUTRAL));

        // Neither refused action reached the database, and Ben's counter is still 0.
        assertFalse(read("chores/" + flat.apartmentId + "/" + forBen.choreId).getValue(Chore.class).isCompleted);
        assertTrue(read("chores/" + flat.apartmentId + "/" + byBen.choreId).exists());
        assertEquals(0, read("users/" + ben.userId).getValue(User.class).numberOfChoresCompleted);
    }

    @Test
    public void expensesAddTotalDelete() {
        MainActivity main = mainOnTab(R.id.navigation_expenses);
        assertEquals("$0", text(main, R.id.textViewFragmentExpensesTotalExpenses));

        main.findViewById(R.id.floatingActionButtonAddExpense).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Submitting the empty sheet shows both error labels, and the sheet stays open for
        // addExpense to fill.
        sheet.findViewById(R.id.buttonBottomSheetDialogAddExpenseAddNewExpense).performClick();
        assertTrue(sheet.findViewById(R.id.textViewBottomSheetDialogExpenseNameError).isShown());
        assertTrue(sheet.findViewById(R.id.textViewBottomSheetDialogExpenseAmountError).isShown());
        String due = addExpense(sheet, "Rent", "500");
        assertEquals("Expense added successfully!", snackbar(main));
        assertEquals("$500", text(main, R.id.textViewFragmentExpensesTotalExpenses));
        assertEquals(List.of("Rent", due, "$500"), texts(row(main, R.id.recyclerViewFragmentExpenses, 0)));

        main.findViewById(R.id.floatingActionButtonAddExpense).performClick();
        addExpense(ShadowDialog.getLatestDialog(), "Power", "45");
        // The total adds the costs: 500 + 45 gives $545.
        assertEquals("$545", text(main, R.id.textViewFragmentExpensesTotalExpenses));

        // Row 0 is Rent, so deleting it leaves a total of 45.
        row(main, R.id.recyclerViewFragmentExpenses, 0).findViewById(R.id.imageButtonDeleteExpenseItemExpenses).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("$45", text(main, R.id.textViewFragmentExpensesTotalExpenses));
        Expense left = only(read("expenses/" + flat.apartmentId), Expense.class);
        assertEquals("Power", left.expenseName);
        assertEquals(ana.userId, left.createdByUserId);
        // Both expenses were given the day ten days ahead, so the due string returned for Rent
        // also matches Power.
        assertEquals(List.of("Power", due, "$45"), texts(row(main, R.id.recyclerViewFragmentExpenses, 0)));
    }

    @Test
    public void choresNewSheetStartsWithoutTheLastAssignee() {
        MainActivity main = mainOnTab(R.id.navigation_chores);
        Dialog first = choreSheet(main, "Dishes");
        first.findViewById(R.id.buttonBottomSheetDialogAddChoreAddAssignee).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        first.findViewById(R.id.buttonBottomSheetDialogAddChoreAddNewChore).performClick();
        idle();
        assertFalse(first.isShowing());

        // The second sheet has no assignee, so the add is refused: the sheet stays open and the
        // flat still holds one chore.
        Dialog second = choreSheet(main, "Trash");
        second.findViewById(R.id.buttonBottomSheetDialogAddChoreAddNewChore).performClick();
        idle();
        assertTrue(second.isShowing());
        assertEquals(1, read("chores/" + flat.apartmentId).getChildrenCount());
    }

    @Test
    public void choresScrolledOpenChoresStayCompletable() {
        MainActivity main = mainOnTab(R.id.navigation_home);
        // 30 chores are created by Ben for Ana, and chores 0 to 14 are then marked completed
        // straight in the database.
        for (int i = 0; i < 30; i++) {
            Chore chore = chore("Chore " + i, ben, ana);
            if (i < 15) FirebaseDatabase.getInstance().getReference("chores").child(flat.apartmentId).child(chore.choreId).child("isCompleted").setValue(true);
        }
        main.bottomNavigationMainActivity.setSelectedItemId(R.id.navigation_chores);
        idle();
        RecyclerView list = main.findViewById(R.id.recyclerViewFragmentChores);
        // 40 scrolls of 100 px each recycle row views. A recycled row must not keep the disabled
        // checkbox of a completed chore.
        for (int i = 0; i < 40; i++) {
            list.scrollBy(0, 100);
            idle();
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Positions 0 to 14 are the completed chores, so only rows at position 15 or later may
            // be enabled.
            boolean open = list.getChildViewHolder(row).getAdapterPosition() >= 15;
            assertEquals(open, row.findViewById(R.id.listItemChoresCheckboxIsCompleted).isEnabled());
        }
    }

    @Test
    public void choresAndExpensesTwoDeletesBeforeTheFirstEnds() {
        MainActivity main = mainOnTab(R.id.navigation_home);
        chore("Dishes", ana, ben);
        chore("Trash", ana, ben);
        // Expenses are written straight to the database under push keys, in the order Rent, Power,
        // Water.
        for (String[] item : new String[][]{{"Rent", "500"}, {"Power", "45"}, {"Water", "30"}}) {
            String id = FirebaseDatabase.getInstance().getReference("expenses").child(flat.apartmentId).push().getKey();
            FirebaseDatabase.getInstance().getReference("expenses").child(flat.apartmentId).child(id)
                    .setValue(new Expense(id, item[0], item[1], ana.userId, ana.fullName, new Date(), new Date()));
        }

        main.bottomNavigationMainActivity.setSelectedItemId(R.id.navigation_chores);
        idle();
        // Both confirmations happen before idle(), so the second delete starts while the first is
        // still pending.
        confirmWithoutWaiting(row(main, R.id.recyclerViewFragmentChores, 0).findViewById(R.id.imageButtonDeleteChoreItemChores));
        confirmWithoutWaiting(row(main, R.id.recyclerViewFragmentChores, 1).findViewById(R.id.imageButtonDeleteChoreItemChores));
        idle();
        assertFalse(read("chores/" + flat.apartmentId).exists());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.recyclerViewFragmentChores)).getAdapter().getItemCount());

        main.bottomNavigationMainActivity.setSelectedItemId(R.id.navigation_expenses);
        idle();
        confirmWithoutWaiting(row(main, R.id.recyclerViewFragmentExpenses, 0).findViewById(R.id.imageButtonDeleteExpenseItemExpenses));
        confirmWithoutWaiting(row(main, R.id.recyclerViewFragmentExpenses, 1).findViewById(R.id.imageButtonDeleteExpenseItemExpenses));
        idle();
        // Rows 0 and 1, Rent and Power, are gone. Water remains with a total of $30.
        assertEquals("Water", only(read("expenses/" + flat.apartmentId), Expense.class).expenseName);
        assertEquals("$30", text(main, R.id.textViewFragmentExpensesTotalExpenses));
        assertEquals("Water", text(row(main, R.id.recyclerViewFragmentExpenses, 0), R.id.textViewListItemExpenseName));
    }

    @Test
    public void chatStartSendInTimeOrderAndLiveList() {
        MainActivity main = mainOnTab(R.id.navigation_chat);
        RecyclerView conversations = main.findViewById(R.id.recyclerViewFragmentChat);
        assertEquals(0, conversations.getAdapter().getItemCount());

        main.findViewById(R.id.floatingActionButtonStartNewChat).performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The roommate sheet lists only Ben, not Ana herself, as the count of 1 confirms.
        View benRow = row(sheet.findViewById(R.id.recyclerViewBottomSheetDialogStartNewChatRoommates), 0);
        assertEquals("Ben Cruz", text(benRow, R.id.textViewListItemRoommatesName));
        assertEquals(1, ((RecyclerView) sheet.findViewById(R.id.recyclerViewBottomSheetDialogStartNewChatRoommates)).getAdapter().getItemCount());
        benRow.findViewById(R.id.buttonListItemRoommatesSendMessage).performClick();
        idle();
        assertFalse(sheet.isShowing());
        // The title uses Ben's first name, and the bottom bar is hidden while a conversation is
        // open.
        assertEquals("Chat Message: Ben", main.getSupportActionBar().getTitle());
        assertFalse(main.bottomNavigationMainActivity.isShown());

        EditText field = main.findViewById(R.id.editTextChatMessageWithPersonMessageText);
        // The user types in the field, so it has the focus (Robolectric keeps getCurrentFocus apart).
        shadowOf(main).setCurrentFocus(field);
        // The double space is typed on purpose: the list and both stored copies expect "Hi Ben"
        // with one space.
        field.setText("Hi  Ben");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        send(ben, ana, "Hi Ana");
        field.setText("Dinner at 8?");
        // x is the horizontal middle of the right compound drawable, so the down and up events tap
        // the send icon.
        int x = field.getRight() - field.getCompoundDrawables()[2].getBounds().width() / 2;
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, field.getHeight() / 2f, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, field.getHeight() / 2f, 0));
        idle();
        // The field is cleared after a send.
        assertEquals("", field.getText().toString());
        // The messages from both senders appear in time order.
        assertEquals(List.of("Hi Ben", "Hi Ana", "Dinner at 8?"), texts(main.findViewById(R.id.recyclerViewFragmentChatMessageWithPerson)));
        List<String> anaCopy = new ArrayList<>(), benCopy = new ArrayList<>();
        // Each user has a copy at chats/<self>/<other>, and the two copies must hold the same
        // messages in the same order.
        for (DataSnapshot message : read("chats/" + ana.userId + "/" + ben.userId).getChildren()) anaCopy.add(message.getValue(ChatMessage.class).message);
        for (DataSnapshot message : read("chats/" + ben.userId + "/" + ana.userId).getChildren()) benCopy.add(message.getValue(ChatMessage.class).message);
        assertEquals(List.of("Hi Ben", "Hi Ana", "Dinner at 8?"), anaCopy);
        assertEquals(anaCopy, benCopy);

        // Back leaves the conversation and shows the bottom bar again. The list is looked up
        // afresh because its view is replaced.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(main.bottomNavigationMainActivity.isShown());
        conversations = main.findViewById(R.id.recyclerViewFragmentChat);
        assertEquals("Ben Cruz", text(row(conversations, 0), R.id.textViewListItemChatRoommateName));
        assertEquals("Dinner at 8?", text(row(conversations, 0), R.id.textViewListItemChatListMessageSnippet));
        // A new message from Ben updates the existing row's snippet instead of adding a second
        // conversation.
        send(ben, ana, "Sure, see you then");
        assertEquals(1, conversations.getAdapter().getItemCount());
        assertEquals("Sure, see you then", text(row(conversations, 0), R.id.textViewListItemChatListMessageSnippet));

        row(conversations, 0).performClick();
        idle();
        // Reopening the conversation shows all four messages.
        assertEquals(4, ((RecyclerView) main.findViewById(R.id.recyclerViewFragmentChatMessageWithPerson)).getAdapter().getItemCount());
    }

    /** A chore as the creator's phone stores it, due tomorrow. */
    private Chore chore(String name, User by, User to) {
        // The id starts as null and is set to the push key before the write, so the stored record
        // carries its own key.
        Chore chore = new Chore(null, name, by.userId, by.fullName, to.userId, to.fullName,
                new Date(System.currentTimeMillis() + 86400000L), new Date(), false);
        chore.choreId = FirebaseDatabase.getInstance().getReference("chores").child(flat.apartmentId).push().getKey();
        FirebaseDatabase.getInstance().getReference("chores").child(flat.apartmentId).child(chore.choreId).setValue(chore);
        return chore;
    }

    /** A message from one phone, stored in both users' copies of the chat as the app stores it. */
    private void send(User from, User to, String text) {
        ChatMessage message = new ChatMessage(from.userId, to.userId, null, from.fullName, to.fullName, text, new Date());
        // One push key is used for both copies, so a message has the same key in each user's chat.
        String key = FirebaseDatabase.getInstance().getReference("chats").push().getKey();
        FirebaseDatabase.getInstance().getReference("chats").child(from.userId).child(to.userId).child(key).setValue(message);
        FirebaseDatabase.getInstance().getReference("chats").child(to.userId).child(from.userId).child(key).setValue(message);
        idle();
    }

    /**
     * Fills name and amount, picks the due date, submits, asserts the sheet closed, and returns
     * the due date as the lists show it.
     */
    private String addExpense(Dialog sheet, String name, String amount) {
        ((EditText) sheet.findViewById(R.id.editTextBottomSheetDialogAddExpenseExpenseName)).setText(name);
        ((EditText) sheet.findViewById(R.id.editTextBottomSheetDialogAddExpenseExpenseAmount)).setText(amount);
        sheet.findViewById(R.id.buttonBottomSheetDialogAddExpenseAddDueDate).performClick();
        String due = pickDateInTenDays();
        sheet.findViewById(R.id.buttonBottomSheetDialogAddExpenseAddNewExpense).performClick();
        idle();
        assertFalse(sheet.isShowing());
        return due;
    }

    /** Opens the add-chore sheet and fills in the name and a due date, but no assignee. */
    private static Dialog choreSheet(MainActivity main, String name) {
        main.findViewById(R.id.floatingActionButtonAddChore).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.editTextBottomSheetDialogAddChoreChoreName)).setText(name);
        sheet.findViewById(R.id.buttonBottomSheetDialogAddChoreAddDueDate).performClick();
        pickDateInTenDays();
        return sheet;
    }

    /** Taps a delete button and confirms, before the database has answered any earlier delete. */
    private static void confirmWithoutWaiting(View delete) {
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Answers the open DatePickerDialog with the day ten days from now; returns it as the lists show it. */
    private static String pickDateInTenDays() {
        // The latest dialog must be the date picker; any other dialog here fails with a
        // ClassCastException.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 10);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Formatted as dd-MM-yyyy to match the date text in chore and expense rows.
        return new SimpleDateFormat("dd-MM-yyyy").format(day.getTime());
    }

    /** Presses a button of the open app dialog; returns the dialog's message. */
    private static String answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read before the click, because the click closes the dialog.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        idle();
        return message;
    }

    private static <T> T only(DataSnapshot parent, Class<T> type) {
        assertEquals(1, parent.getChildrenCount());
        return parent.getChildren().iterator().next().getValue(type);
    }

    private static View row(MainActivity main, int list, int position) {
        return row(main.findViewById(list), position);
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for rows not laid out, so callers pass
        // only visible positions.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the Snackbar shown last. */
    private static String snackbar(MainActivity main) {
        // Collects every snackbar text under the content view and takes the last one in layout
        // order.
        List<String> shown = texts(main.findViewById(android.R.id.content), com.google.android.material.R.id.snackbar_text);
        return shown.get(shown.size() - 1);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity main, int id) {
        // Searching from the decor view reaches both the toolbar and the content.
        return text(main.getWindow().getDecorView(), id);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View view) {
        return texts(view, View.NO_ID);
    }

    /** The texts shown under view, in layout order; only those of the given id unless NO_ID. */
    private static List<String> texts(View view, int id) {
        List<String> out = new ArrayList<>();
        // Only views that are shown count, so hidden error labels and empty-state texts stay out
        // of the list.
        if (view instanceof TextView && view.isShown() && (id == View.NO_ID || view.getId() == id)) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        }
        return out;
    }

    /** Ben deleted his account, which leaves his chat with Ana: she can still open it and write. */
    @Test
    public void chatWithAUserWhoseRecordIsGoneOpensAndSends() {
        // Ben's message is stored before his user record is removed, so Ana's chat list still has
        // his conversation.
        MainActivity main = mainOnTab(R.id.navigation_chat);
        send(ben, ana, "Moving out, bye");
        FirebaseDatabase.getInstance().getReference("users").child(ben.userId).removeValue();
        idle();
        row((RecyclerView) main.findViewById(R.id.recyclerViewFragmentChat), 0).performClick();
        idle();
        // With no user record to read, the name in the title is empty.
        assertEquals("Chat Message: ", main.getSupportActionBar().getTitle());
        EditText field = main.findViewById(R.id.editTextChatMessageWithPersonMessageText);
        field.setText("Good luck");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(List.of("Moving out, bye", "Good luck"), texts(main.findViewById(R.id.recyclerViewFragmentChatMessageWithPerson)));
        // The reply still reaches Ben's copy, which now holds both messages.
        assertEquals(2, read("chats/" + ben.userId + "/" + ana.userId).getChildrenCount());
    }
}

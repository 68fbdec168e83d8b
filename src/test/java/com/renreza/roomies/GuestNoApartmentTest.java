/*
 * Drives guest mode and the no-apartment screen under Robolectric, from the landing screen through
 * the chores, expenses, chat and toolbar menu, using Seed and StartApp from the shared setup and
 * the Firebase Realtime Database. Each test builds an activity, switches tabs on the bottom
 * navigation and works the add sheets, date picker and confirm dialogs through the private
 * helpers, which take the most recent dialog from ShadowDialog and call idle() so queued work runs
 * before anything is asserted. Dialog helpers must follow the order the screens open them: open a
 * sheet, tap its due-date button, pick a day, then press add. Stored data is read back through
 * value().
 */
package com.renreza.roomies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renreza.roomies.activities.GuestMainActivity;
import com.renreza.roomies.activities.NoApartmentMainActivity;
import com.renreza.roomies.activities.SplashScreen;
import com.renreza.roomies.activities.noApartmentBrowseApartments.NoApartmentBrowseApartmentsActivity;
import com.renreza.roomies.activities.onboarding.LoginActivity;
import com.renreza.roomies.activities.userProfile.UserProfileActivity;
import com.renreza.roomies.fragments.noApartment.NoApartmentChatWithPersonFragment;
import com.renreza.roomies.models.ChatMessage;
import com.renreza.roomies.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Guest mode and no-apartment mode, through their screens.
 */
public class GuestNoApartmentTest extends AppTest {

    @Test
    public void guestKeepsChoresAndExpensesAcrossARestartAndReturnsToLogin() {
        // The landing button is found by its label, searching the whole decor view tree.
        Activity landing = StartApp.launch(SplashScreen.class);
        withText(landing.getWindow().getDecorView(), "Continue as guest").performClick();
        // The intent the click fired is passed to buildActivity, so the guest screen starts
        // exactly as the app would start it.
        Intent guestMode = started(landing);
        assertEquals(GuestMainActivity.class.getName(), guestMode.getComponent().getClassName());
        ActivityController<GuestMainActivity> first = Robolectric.buildActivity(GuestMainActivity.class, guestMode).setup();
        GuestMainActivity guest = first.get();
        assertEquals("0", text(guest, R.id.textViewFragmentGuestHomeNumberOfChores));

        // Twelve days ahead, so the shown due date is never today.
        Calendar day = dayFromNow(12);
        tab(guest.bottomNavigationGuestMainActivity, R.id.navigation_guest_chores);
        addChore(guest, "Dishes", day);
        addChore(guest, "Trash", day);
        // Rows keep insertion order, so row 0 is Dishes.
        View dishes = row(guest, R.id.recyclerViewFragmentGuestChores, 0);
        assertEquals(shown(day), text(dishes, R.id.textViewListItemGuestChoresDueDate));
        complete(dishes);

        tab(guest.bottomNavigationGuestMainActivity, R.id.navigation_guest_expenses);
        addExpense(guest, "Rent", "30", day);
        addExpense(guest, "Power", "12", day);
        // 30 plus 12 gives the total of 42, shown with a dollar sign.
        assertEquals("$42", text(guest, R.id.textViewFragmentGuestExpensesTotalExpenses));
        assertEquals(shown(day), text(row(guest, R.id.recyclerViewFragmentGuestExpenses, 1), R.id.textViewListItemGuestExpensesDueDate));

        // The old instance is destroyed and a new one built without the landing intent; the counts
        // of 2 can then only come from storage, not from the destroyed activity.
        first.pause().stop().destroy();
        guest = Robolectric.buildActivity(GuestMainActivity.class).setup().get();
        // Lets queued loading work finish before the home counts are read.
        idle();
        assertEquals("2", text(guest, R.id.textViewFragmentGuestHomeNumberOfChores));
        assertEquals("2", text(guest, R.id.textViewFragmentGuestHomeNumberOfExpenses));

        tab(guest.bottomNavigationGuestMainActivity, R.id.navigation_guest_chores);
        CheckBox done = row(guest, R.id.recyclerViewFragmentGuestChores, 0).findViewById(R.id.listItemGuestChoresCheckboxIsCompleted);
        assertTrue(done.isChecked());
        // A completed chore shows a ticked box that is disabled, so it can't be unticked.
        assertFalse(done.isEnabled());
        // Confirming the delete on row 0 removes Dishes and leaves Trash as the only row.
        delete(row(guest, R.id.recyclerViewFragmentGuestChores, 0), R.id.imageButtonDeleteGuestChoreItemChores);
        assertEquals(1, count(guest, R.id.recyclerViewFragmentGuestChores));
        assertEquals("Trash", text(row(guest, R.id.recyclerViewFragmentGuestChores, 0), R.id.textViewListItemGuestChoreName));

        tab(guest.bottomNavigationGuestMainActivity, R.id.navigation_guest_expenses);
        // The total survives the restart; deleting Rent (30) leaves 12.
        assertEquals("$42", text(guest, R.id.textViewFragmentGuestExpensesTotalExpenses));
        delete(row(guest, R.id.recyclerViewFragmentGuestExpenses, 0), R.id.imageButtonDeleteGuestExpenseItemExpenses);
        assertEquals("$12", text(guest, R.id.textViewFragmentGuestExpensesTotalExpenses));
        assertEquals(1, count(guest, R.id.recyclerViewFragmentGuestExpenses));

        menuItem(guest, R.id.toolbarGuestMainActivity, R.id.loginSignup);
        assertEquals(LoginActivity.class.getName(), started(guest).getComponent().getClassName());
        // Starting login also finishes the guest screen.
        assertTrue(guest.isFinishing());
    }

    @Test
    public void userWithoutApartmentKeepsLocalChoresChatsAndOpensProfileAndBrowse() {
        User ana = Seed.user("Ana Lima");
        User ben = Seed.user("Ben Costa");
        // Ben's message to Ana, carrying a fixed timestamp.
        ChatMessage hello = new ChatMessage(ben.userId, ana.userId, null, ben.fullName, ana.fullName, "Is the room still free?", new Date(1_600_000_000_000L));
        // One push key is used for both copies, so each user's node chats/<owner>/<other> holds
        // the same message under the same key.
        String key = db("chats").push().getKey();
        db("chats/" + ana.userId + "/" + ben.userId).child(key).setValue(hello);
        db("chats/" + ben.userId + "/" + ana.userId).child(key).setValue(hello);
        Seed.signIn(ana);
        // With Ana signed in, the splash screen leads to the no-apartment screen; the cast fails
        // if it leads anywhere else.
        NoApartmentMainActivity screen = (NoApartmentMainActivity) StartApp.launch(SplashScreen.class);
        assertEquals("0", text(screen, R.id.textViewFragmentGuestHomeNumberOfChores));

        Calendar day = dayFromNow(3);
        // Tapping the home chores card must switch the bottom navigation to the chores tab.
        screen.findViewById(R.id.constraintLayoutFragmentGuestHomeReportChores).performClick();
        idle();
        assertEquals(R.id.navigation_guest_chores, screen.bottomNavigationGuestMainActivity.getSelectedItemId());
        addChore(screen, "Dishes", day);
        addChore(screen, "Trash", day);
        View dishes = row(screen, R.id.recyclerViewFragmentGuestChores, 0);
        assertEquals(shown(day), text(dishes, R.id.textViewListItemGuestChoresDueDate));
        complete(dishes);
        complete(row(screen, R.id.recyclerViewFragmentGuestChores, 1));
        // Completing both chores writes a count of 2 under Ana's user node in the database.
        assertEquals(2L, value("users/" + ana.userId + "/numberOfChoresCompleted").getValue(Long.class).longValue());

        tab(screen.bottomNavigationGuestMainActivity, R.id.navigation_guest_home);
        assertEquals("2", text(screen, R.id.textViewFragmentGuestHomeNumberOfChores));
        screen.findViewById(R.id.constraintLayoutFragmentGuestHomeReportExpenses).performClick();
        idle();
        assertEquals(R.id.navigation_guest_expenses, screen.bottomNavigationGuestMainActivity.getSelectedItemId());
        addExpense(screen, "Rent", "25", day);
        assertEquals("$25", text(screen, R.id.textViewFragmentGuestExpensesTotalExpenses));
        assertEquals(shown(day), text(row(screen, R.id.recyclerViewFragmentGuestExpenses, 0), R.id.textViewListItemGuestExpensesDueDate));
        delete(row(screen, R.id.recyclerViewFragmentGuestExpenses, 0), R.id.imageButtonDeleteGuestExpenseItemExpenses);
        // Deleting the only expense brings the total back to $0.
        assertEquals("$0", text(screen, R.id.textViewFragmentGuestExpensesTotalExpenses));

        tab(screen.bottomNavigationGuestMainActivity, R.id.navigation_guest_chat);
        // The chat tab lists one conversation, named after Ben and showing the seeded message as
        // its snippet.
        View conversation = row(screen, R.id.recyclerViewFragmentChat, 0);
        assertEquals("Ben Costa", text(conversation, R.id.textViewListItemChatRoommateName));
        assertEquals("Is the room still free?", text(conversation, R.id.textViewListItemChatListMessageSnippet));
        conversation.performClick();
        idle();
        // Opening a conversation hides the bottom navigation.
        assertEquals(View.GONE, screen.bottomNavigationGuestMainActivity.getVisibility());
        assertEquals(1, count(screen, R.id.recyclerViewFragmentChatMessageWithPerson));
        EditText field = screen.findViewById(R.id.editTextChatMessageWithPersonMessageText);
        // The run of spaces is there to check that the stored message has them collapsed to one.
        field.setText("Yes,   it is");
        // The keyboard's Done action sends the message; the field is then cleared and the list
        // grows to two.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(2, count(screen, R.id.recyclerViewFragmentChatMessageWithPerson));
        assertEquals("", field.getText().toString());
        // Ben's copy now holds two messages; the loop picks the one sent by Ana rather than
        // relying on child order.
        DataSnapshot bensCopy = value("chats/" + ben.userId + "/" + ana.userId);
        assertEquals(2, bensCopy.getChildrenCount());
        ChatMessage reply = null;
        for (DataSnapshot message : bensCopy.getChildren()) {
            if (ana.userId.equals(message.getValue(ChatMessage.class).fromUserId)) reply = message.getValue(ChatMessage.class);
        }
        assertEquals("Yes, it is", reply.message);
        assertEquals("Ana Lima", reply.fromUserName);
        assertEquals("Ben Costa", reply.toUserName);
        // Ana's own copy holds both messages as well.
        assertEquals(2, value("chats/" + ana.userId + "/" + ben.userId).getChildrenCount());

        // Each menu item is checked by the activity it starts.
        menuItem(screen, R.id.toolbarGuestMainActivity, R.id.action_profile);
        assertEquals(UserProfileActivity.class.getName(), started(screen).getComponent().getClassName());
        menuItem(screen, R.id.toolbarGuestMainActivity, R.id.action_browse_apartments);
        assertEquals(NoApartmentBrowseApartmentsActivity.class.getName(), started(screen).getComponent().getClassName());
    }

    /** The add sheets keep what lacks a name, a due date or an amount; No leaves a chore open. */
    @Test
    public void guestSheetsRefuseMissingFieldsAndNoLeavesTheChoreOpen() {
        GuestMainActivity guest = Robolectric.buildActivity(GuestMainActivity.class).setup().get();
        tab(guest.bottomNavigationGuestMainActivity, R.id.navigation_guest_chores);
        guest.findViewById(R.id.floatingActionButtonGuestAddChore).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Adding with no name shows the name error.
        sheet.findViewById(R.id.buttonGuestBottomSheetDialogAddChoreAddNewChore).performClick();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.textViewGuestBottomSheetDialogChoreNameError).getVisibility());
        ((EditText) sheet.findViewById(R.id.editTextGuestBottomSheetDialogAddChoreChoreName)).setText("Dishes");
        // A name without a due date is still refused: the sheet stays open and the list stays
        // empty.
        sheet.findViewById(R.id.buttonGuestBottomSheetDialogAddChoreAddNewChore).performClick();
        idle();
        assertTrue(sheet.isShowing());
        assertEquals(0, count(guest, R.id.recyclerViewFragmentGuestChores));
        // Once a due date is picked the chore is added.
        sheet.findViewById(R.id.buttonGuestBottomSheetDialogAddChoreAddDueDate).performClick();
        pick(dayFromNow(1));
        sheet.findViewById(R.id.buttonGuestBottomSheetDialogAddChoreAddNewChore).performClick();
        idle();
        CheckBox box = row(guest, R.id.recyclerViewFragmentGuestChores, 0).findViewById(R.id.listItemGuestChoresCheckboxIsCompleted);
        // Ticking the box opens a confirm dialog; its negative button must leave the box unticked.
        box.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(box.isChecked());
        // Leaving the chores tab and coming back rebinds the list, showing the chore is still
        // stored as open.
        tab(guest.bottomNavigationGuestMainActivity, R.id.navigation_guest_home);
        tab(guest.bottomNavigationGuestMainActivity, R.id.navigation_guest_chores);
        assertFalse(((CheckBox) row(guest, R.id.recyclerViewFragmentGuestChores, 0).findViewById(R.id.listItemGuestChoresCheckboxIsCompleted)).isChecked());

        tab(guest.bottomNavigationGuestMainActivity, R.id.navigation_guest_expenses);
        // An expense with a name and a date but no amount shows the amount error and is not added.
        guest.findViewById(R.id.floatingActionButtonAddGuestExpense).performClick();
        sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.editTextBottomSheetDialogAddGuestExpenseExpenseName)).setText("Rent");
        sheet.findViewById(R.id.buttonBottomSheetDialogAddGuestExpenseAddDueDate).performClick();
        pick(dayFromNow(1));
        sheet.findViewById(R.id.buttonBottomSheetDialogAddGuestExpenseAddNewExpense).performClick();
        idle();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.textViewBottomSheetDialogGuestExpenseAmountError).getVisibility());
        assertTrue(sheet.isShowing());
        assertEquals(0, count(guest, R.id.recyclerViewFragmentGuestExpenses));
    }

    /**
     * The due date is kept as epoch milliseconds and shown as the picked day; Date.toString() text
     * with a zone that new Date(String) does not know ("JST") used to break the list.
     */
    @Test
    public void dueDateShowsThePickedDayInAnotherTimeZone() {
        // The default zone is kept so the finally block restores it for later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // Forty days is more than any month, so the picked day always falls in a later month
            // than today.
            Calendar day = dayFromNow(40);
            GuestMainActivity guest = Robolectric.buildActivity(GuestMainActivity.class).setup().get();
            tab(guest.bottomNavigationGuestMainActivity, R.id.navigation_guest_chores);
            addChore(guest, "Dishes", day);
            assertEquals(shown(day), text(row(guest, R.id.recyclerViewFragmentGuestChores, 0), R.id.textViewListItemGuestChoresDueDate));
            tab(guest.bottomNavigationGuestMainActivity, R.id.navigation_guest_expenses);
            addExpense(guest, "Rent", "30", day);
            assertEquals(shown(day), text(row(guest, R.id.recyclerViewFragmentGuestExpenses, 0), R.id.textViewListItemGuestExpensesDueDate));

            // The same check in no-apartment mode, after signing in.
            Seed.signIn(Seed.user("Ana Lima"));
            NoApartmentMainActivity screen = Robolectric.buildActivity(NoApartmentMainActivity.class).setup().get();
            idle();
            tab(screen.bottomNavigationGuestMainActivity, R.id.navigation_guest_chores);
            addChore(screen, "Trash", day);
            // Row 1, since this list already holds the Dishes row added in guest mode above.
            assertEquals(shown(day), text(row(screen, R.id.recyclerViewFragmentGuestChores, 1), R.id.textViewListItemGuestChoresDueDate));
            tab(screen.bottomNavigationGuestMainActivity, R.id.navigation_guest_expenses);
            addExpense(screen, "Power", "12", day);
            assertEquals(shown(day), text(row(screen, R.id.recyclerViewFragmentGuestExpenses, 1), R.id.textViewListItemGuestExpensesDueDate));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * In both modes: keys other than Back go on to the default handling, an open chore shown in a
     * row recycled from a completed one can still be ticked, and an amount beyond an int is refused.
     */
    @Test
    public void otherKeysPassRecycledOpenChoresTickAndHugeAmountsAreRefused() {
        GuestMainActivity guest = Robolectric.buildActivity(GuestMainActivity.class).setup().get();
        // The first new chore sits at position 0 in guest mode and at 10 on the no-apartment
        // screen, whose list still holds the ten guest chores.
        keysRowsAndAmounts(guest, 0);
        Seed.signIn(Seed.user("Ana Lima"));
        NoApartmentMainActivity screen = Robolectric.buildActivity(NoApartmentMainActivity.class).setup().get();
        idle();
        keysRowsAndAmounts(screen, 10);
    }

    private static void keysRowsAndAmounts(Activity screen, int first) {
        // A volume key is not consumed by the screen, so dispatchKeyEvent returns false.
        assertFalse(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        BottomNavigationView bar = screen.findViewById(R.id.bottomNavigationGuestMainActivity);
        tab(bar, R.id.navigation_guest_chores);
        // Ten chores, so scrolling to each in turn lets later rows be bound into reused views.
        for (int i = 0; i < 10; i++) addChore(screen, "Chore " + i, dayFromNow(1));
        RecyclerView list = screen.findViewById(R.id.recyclerViewFragmentGuestChores);
        // Only the first new chore is completed; every later row must still show an enabled box,
        // even in a view that last held the completed one.
        for (int position = first; position < first + 10; position++) {
            list.scrollToPosition(position);
            idle();
            CheckBox box = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.listItemGuestChoresCheckboxIsCompleted);
            // complete() looks up the checkbox by id inside the view it is given, so the box's
            // parent serves as the row.
            if (position == first) complete((View) box.getParent());
            else assertTrue("row " + position, box.isEnabled());
        }

        tab(bar, R.id.navigation_guest_expenses);
        screen.findViewById(R.id.floatingActionButtonAddGuestExpense).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.editTextBottomSheetDialogAddGuestExpenseExpenseName)).setText("Rent");
        ((EditText) sheet.findViewById(R.id.editTextBottomSheetDialogAddGuestExpenseExpenseAmount)).setText("3000000000");
        sheet.findViewById(R.id.buttonBottomSheetDialogAddGuestExpenseAddDueDate).performClick();
        pick(dayFromNow(1));
        sheet.findViewById(R.id.buttonBottomSheetDialogAddGuestExpenseAddNewExpense).performClick();
        idle();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.textViewBottomSheetDialogGuestExpenseAmountError).getVisibility());
        assertTrue(sheet.isShowing());
        assertEquals("$0", text(screen, R.id.textViewFragmentGuestExpensesTotalExpenses));
    }

    /** Two messages sent one after the other in the no-apartment conversation screen are both kept. */
    @Test
    public void noApartmentConversationKeepsTwoMessagesSentInOneSecond() {
        User ana = Seed.user("Ana Lima");
        User ben = Seed.user("Ben Costa");
        Seed.signIn(ana);
        NoApartmentMainActivity screen = Robolectric.buildActivity(NoApartmentMainActivity.class).setup().get();
        idle();
        // The conversation fragment is opened directly with Ben's id and the host screen's name.
        screen.openFragment(new NoApartmentChatWithPersonFragment(ben.userId, "NoApartmentMainActivity"));
        idle();
        EditText field = screen.findViewById(R.id.editTextChatMessageWithPersonMessageText);
        // Both messages are sent with no idle() between them, so the two sends happen back to
        // back; the list and Ben's copy must still hold two.
        for (String message : new String[] {"Is the room free?", "And from when?"}) {
            field.setText(message);
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        idle();
        assertEquals(2, count(screen, R.id.recyclerViewFragmentChatMessageWithPerson));
        assertEquals(2, value("chats/" + ben.userId + "/" + ana.userId).getChildrenCount());
    }

    /**
     * Keeps the current time of day and moves the date by the given number of days, rolling over
     * months and years.
     */
    private static Calendar dayFromNow(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    /** The day as the lists show it, dd-MM-yyyy. */
    private static String shown(Calendar day) {
        // Calendar months start at 0, hence the +1; day and month are padded to two digits and the
        // year to four, and Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d-%02d-%04d", day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR));
    }

    private static void tab(BottomNavigationView bar, int item) {
        // Selecting the item runs the navigation listener as a tap would; idle() lets the fragment
        // switch finish.
        bar.setSelectedItemId(item);
        idle();
    }

    private static void addChore(Activity screen, String name, Calendar day) {
        // Opens the add sheet, fills the name, picks the due date and presses add; the tab holding
        // the button must already be shown.
        screen.findViewById(R.id.floatingActionButtonGuestAddChore).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.editTextGuestBottomSheetDialogAddChoreChoreName)).setText(name);
        sheet.findViewById(R.id.buttonGuestBottomSheetDialogAddChoreAddDueDate).performClick();
        pick(day);
        sheet.findViewById(R.id.buttonGuestBottomSheetDialogAddChoreAddNewChore).performClick();
        idle();
    }

    private static void addExpense(Activity screen, String name, String amount, Calendar day) {
        // Same sequence as addChore, with the amount filled as given.
        screen.findViewById(R.id.floatingActionButtonAddGuestExpense).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.editTextBottomSheetDialogAddGuestExpenseExpenseName)).setText(name);
        ((EditText) sheet.findViewById(R.id.editTextBottomSheetDialogAddGuestExpenseExpenseAmount)).setText(amount);
        sheet.findViewById(R.id.buttonBottomSheetDialogAddGuestExpenseAddDueDate).performClick();
        pick(day);
        sheet.findViewById(R.id.buttonBottomSheetDialogAddGuestExpenseAddNewExpense).performClick();
        idle();
    }

    private static void pick(Calendar day) {
        // The latest dialog must be the date picker, so this runs right after a due-date button is
        // tapped; the positive button hands the date to the picker's listener.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Ticks the row's checkbox and answers Yes. */
    private static void complete(View row) {
        row.findViewById(R.id.listItemGuestChoresCheckboxIsCompleted).performClick();
        yes();
    }

    private static void delete(View row, int button) {
        row.findViewById(button).performClick();
        yes();
    }

    private static void yes() {
        // Used after both completing and deleting; the latest dialog must be the confirm
        // AlertDialog.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void menuItem(AppCompatActivity screen, int toolbar, int item) {
        ((Toolbar) screen.findViewById(toolbar)).getMenu().performIdentifierAction(item, 0);
    }

    /** The list's row at position, laid out as the screen shows it. */
    private static View row(Activity screen, int list, int position) {
        // Measuring and laying out at a fixed 1080 by 1920 size makes the RecyclerView bind
        // holders for the rows that fit; a position outside that area has no holder, and the
        // lookup returns null.
        RecyclerView recycler = screen.findViewById(list);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int count(Activity screen, int list) {
        // Counts the adapter's items, including rows that are not laid out.
        return ((RecyclerView) screen.findViewById(list)).getAdapter().getItemCount();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for a Button whose text matches exactly; returns the first one found, or
     * null.
     */
    private static View withText(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    private static DataSnapshot value(String path) {
        // The one-element array lets the anonymous listener hand the snapshot back; idle()
        // delivers the callback, and the result stays null if it never arrives or the read is
        // cancelled.
        DataSnapshot[] read = new DataSnapshot[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                read[0] = snapshot;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        idle();
        return read[0];
    }
}

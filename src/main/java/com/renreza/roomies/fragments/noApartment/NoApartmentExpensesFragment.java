/*
 * Lists locally stored expenses in a RecyclerView with their running total, and lets the user add
 * new ones through a bottom-sheet form. setupView wires the add button, builds the recycler and
 * loads data through getExpenses. getExpenses rereads every expense from the local database,
 * recomputes the total and rebuilds the adapter. The form fills the shared newLocalExpense field:
 * openDatePicker writes its dateDue, and the add button writes cost, name and creation date before
 * inserting it. Because openDatePicker writes into newLocalExpense and the due-date label field,
 * it relies on an add dialog having been opened first.
 */
package com.renreza.roomies.fragments.noApartment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.renreza.roomies.R;
import com.renreza.roomies.adapters.noApartment.AdapterNoApartmentExpenses;
import com.renreza.roomies.database.AppDatabase;
import com.renreza.roomies.database.expenses.LocalExpense;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NoApartmentExpensesFragment extends Fragment {
    FloatingActionButton floatingActionButtonAddGuestExpense;
    ConstraintLayout guestExpensesFragmentParentConstraintLayout;
    RecyclerView recyclerViewFragmentGuestExpenses;
    TextView textViewBottomSheetDialogAddGuestExpenseNoDueDateLabel;
    TextView textViewFragmentGuestExpensesTotalExpenses;
    /**
     * Filled by getExpenses and handed to each adapter that setupRecyclerView builds.
     */
    List<LocalExpense> listGuestExpenses;
    /**
     * Expense being built by the currently open add dialog; a fresh object is made on each press
     * of the add button, so a due date picked in an earlier dialog does not carry over.
     */
    LocalExpense newLocalExpense;
    AdapterNoApartmentExpenses adapterNoApartmentExpenses;

    /**
     * Sum of all stored costs in whole units, recomputed from zero on each getExpenses call.
     */
    int totalExpenses = 0;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_apartment_expenses, container, false);
        setupView(view);
        return view;
    }

    /**
     * Binds views, installs the add-expense handler and shows the current list and total. It is
     * called from onCreateView, so findViewById runs on the freshly inflated view, because
     * getView() is still null at that point.
     */
    public void setupView(View view) {
        guestExpensesFragmentParentConstraintLayout = view.findViewById(R.id.guestExpensesFragmentParentConstraintLayout);
        textViewFragmentGuestExpensesTotalExpenses = view.findViewById(R.id.textViewFragmentGuestExpensesTotalExpenses);
        // Placeholder until getExpenses, at the end of this method, replaces it with the real sum.
        textViewFragmentGuestExpensesTotalExpenses.setText("$0");

        recyclerViewFragmentGuestExpenses = view.findViewById(R.id.recyclerViewFragmentGuestExpenses);
        floatingActionButtonAddGuestExpense = view.findViewById(R.id.floatingActionButtonAddGuestExpense);

        // Each press builds a new dialog and a new expense object, so the handlers below capture
        // only that dialog's views.
        floatingActionButtonAddGuestExpense.setOnClickListener(v -> {
            newLocalExpense = new LocalExpense();
            BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(requireContext());
            bottomSheetDialog.setContentView(R.layout.bottom_sheet_dialog_no_apartment_add_expense);

            // Kept in a field because openDatePicker, outside this lambda, writes the chosen date
            // into it.
            textViewBottomSheetDialogAddGuestExpenseNoDueDateLabel = bottomSheetDialog.findViewById(R.id.textViewBottomSheetDialogAddGuestExpenseNoDueDateLabel);
            ImageButton imageButtonBottomSheetDialogAddGuestExpenseCloseDialog = bottomSheetDialog.findViewById(R.id.imageButtonBottomSheetDialogAddGuestExpenseCloseDialog);
            imageButtonBottomSheetDialogAddGuestExpenseCloseDialog.setOnClickListener(containerView -> bottomSheetDialog.dismiss());

            TextView textViewBottomSheetDialogGuestExpenseNameError = bottomSheetDialog.findViewById(R.id.textViewBottomSheetDialogGuestExpenseNameError);
            textViewBottomSheetDialogGuestExpenseNameError.setVisibility(View.GONE);

            TextView textViewBottomSheetDialogGuestExpenseAmountError = bottomSheetDialog.findViewById(R.id.textViewBottomSheetDialogGuestExpenseAmountError);
            textViewBottomSheetDialogGuestExpenseAmountError.setVisibility(View.GONE);

            EditText editTextBottomSheetDialogAddGuestExpenseExpenseName = bottomSheetDialog.findViewById(R.id.editTextBottomSheetDialogAddGuestExpenseExpenseName);
            // Any key event on the field hides its error and restores the normal background;
            // returning false lets the key still reach the EditText.
            editTextBottomSheetDialogAddGuestExpenseExpenseName.setOnKeyListener((view1, i, keyEvent) -> {
                textViewBottomSheetDialogGuestExpenseNameError.setVisibility(View.GONE);
                editTextBottomSheetDialogAddGuestExpenseExpenseName.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner));
                return false;
            });

            EditText editTextBottomSheetDialogAddGuestExpenseExpenseAmount = bottomSheetDialog.findViewById(R.id.editTextBottomSheetDialogAddGuestExpenseExpenseAmount);
            // Same reset for the amount field once the user types in it again.
            editTextBottomSheetDialogAddGuestExpenseExpenseAmount.setOnKeyListener((v1, keyCode, event) -> {
                textViewBottomSheetDialogGuestExpenseAmountError.setVisibility(View.GONE);
                editTextBottomSheetDialogAddGuestExpenseExpenseAmount.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner));
                return false;
            });

            Button buttonBottomSheetDialogAddGuestExpenseAddDueDate = bottomSheetDialog.findViewById(R.id.buttonBottomSheetDialogAddGuestExpenseAddDueDate);
            buttonBottomSheetDialogAddGuestExpenseAddDueDate.setOnClickListener(containerView -> openDatePicker());
            Button buttonBottomSheetDialogAddGuestExpenseAddNewExpense = bottomSheetDialog.findViewById(R.id.buttonBottomSheetDialogAddGuestExpenseAddNewExpense);
            buttonBottomSheetDialogAddGuestExpenseAddNewExpense.setOnClickListener(containerView -> {
                // All three checks run even after one fails, so every invalid field is marked at
                // once rather than only the first.
                boolean isValid = true;

                if (Utilities.isEmpty(editTextBottomSheetDialogAddGuestExpenseExpenseName.getText().toString())) {
                    isValid = false;
                    textViewBottomSheetDialogGuestExpenseNameError.setVisibility(View.VISIBLE);
                    editTextBottomSheetDialogAddGuestExpenseExpenseName.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner_error));
                }
                // A whole number of at most nine digits, so Integer.parseInt in getExpenses can read it.
                if (!editTextBottomSheetDialogAddGuestExpenseExpenseAmount.getText().toString().matches("\\d{1,9}")) {
                    isValid = false;
                    textViewBottomSheetDialogGuestExpenseAmountError.setVisibility(View.VISIBLE);
                    editTextBottomSheetDialogAddGuestExpenseExpenseAmount.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner_error));
                }
                // A due date is required and is set only by the date picker callback; no error
                // view is shown for it, so the dialog simply stays open.
                if (newLocalExpense.dateDue == null) {
                    isValid = false;
                }

                if (isValid) {
                    // The cost is stored exactly as typed. getExpenses later runs Integer.parseInt
                    // on it, which is why only whole-number text that fits in an int passes above.
                    newLocalExpense.expenseCost = editTextBottomSheetDialogAddGuestExpenseExpenseAmount.getText().toString();
                    newLocalExpense.expenseName = editTextBottomSheetDialogAddGuestExpenseExpenseName.getText().toString();
                    // Stored as Date.toString() text, while dateDue holds epoch milliseconds as a
                    // string, so the two fields use different formats.
                    newLocalExpense.dateCreated = new Date().toString();

                    SharedPreferenceUtilities.getApartmentId(getContext());
                    // The insert comes before getExpenses below, which rereads the table to show
                    // the new row and total.
                    AppDatabase.getDbInstance(getActivity().getApplicationContext()).localExpensesDao().insertLocalExpense(newLocalExpense);

                    bottomSheetDialog.dismiss();

                    getExpenses();
                    // Anchored to the fragment's root layout rather than the dismissed dialog, so
                    // the message shows on the list screen.
                    Snackbar.make(guestExpensesFragmentParentConstraintLayout, "Expense added successfully!", Snackbar.LENGTH_LONG)
                            .setBackgroundTint(getActivity().getResources().getColor(R.color.defaultPurple, getActivity().getResources().newTheme()))
                            .show();
                }
            });
            bottomSheetDialog.show();
        });

        setupRecyclerView();
        getExpenses();
    }

    /**
     * Rereads every stored expense, sums their costs and replaces the adapter wholesale rather
     * than updating the old one. Example: stored costs "12" and "30" give totalExpenses 42 and the
     * label "$42".
     */
    public void getExpenses() {
        listGuestExpenses = AppDatabase.getDbInstance(getActivity().getApplicationContext()).localExpensesDao().getAllLocalExpenses();

        // Reset before summing so that repeated calls do not add onto the previous total.
        totalExpenses = 0;
        for (LocalExpense localExpense : listGuestExpenses) {
            totalExpenses += Integer.parseInt(localExpense.expenseCost);
        }
        // An empty table leaves the total at 0, so the label reads "$0".
        textViewFragmentGuestExpensesTotalExpenses.setText("$" + totalExpenses);

        setupRecyclerView();
    }

    /**
     * Shows a date picker opened on today. Choosing a day sets newLocalExpense.dateDue and the
     * dialog's due-date label, so this must only run while an add dialog is open.
     */
    public void openDatePicker() {
        Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), R.style.DatePickerDialog, (view, year, monthOfYear, dayOfMonth) -> {
            // Reuses the Calendar that was set to now, so the time of day stays the current time;
            // only year, month and day change.
            c.set(year, monthOfYear, dayOfMonth);
            Date date = c.getTime();
            // Saved as epoch milliseconds in string form.
            newLocalExpense.dateDue = String.valueOf(date.getTime());
            // Calendar months are zero-based, so +1 gives the usual month number: monthOfYear 2
            // with dayOfMonth 5 ends in "/3/5".
            String selectedDate = year + "/" + (monthOfYear + 1) + "/" + dayOfMonth;
            textViewBottomSheetDialogAddGuestExpenseNoDueDateLabel.setText(selectedDate);
        }, mYear, mMonth, mDay);

        // Set min date preventing from selecting past dates
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

        datePickerDialog.show();
    }

    /**
     * Makes a new adapter over the current listGuestExpenses and resets the layout manager and
     * animator each time; it is called from setupView and again after every reload.
     */
    public void setupRecyclerView() {
        adapterNoApartmentExpenses = new AdapterNoApartmentExpenses(getActivity(), listGuestExpenses);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewFragmentGuestExpenses.setLayoutManager(linearLayoutManager);
        recyclerViewFragmentGuestExpenses.setItemAnimator(new DefaultItemAnimator());
        recyclerViewFragmentGuestExpenses.setAdapter(adapterNoApartmentExpenses);
    }
}

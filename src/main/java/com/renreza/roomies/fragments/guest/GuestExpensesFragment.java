/*
 * Keeps a local list of expenses for a user with no apartment and shows their total. onCreateView
 * calls setupView, which wires the floating button to an add-expense bottom sheet and then loads
 * the stored expenses. The sheet checks the name, amount and due date, and openDatePicker fills
 * the due date of the shared newLocalExpense field. After a valid save, getExpenses queries Room
 * again, sums every cost with Integer.parseInt into totalExpenses, writes "$" plus that sum to the
 * header, and rebuilds the RecyclerView adapter.
 */
package com.renreza.roomies.fragments.guest;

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
import com.renreza.roomies.adapters.guest.AdapterGuestExpenses;
import com.renreza.roomies.database.AppDatabase;
import com.renreza.roomies.database.expenses.LocalExpense;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GuestExpensesFragment extends Fragment {

    ConstraintLayout guestExpensesFragmentParentConstraintLayout;
    /**
     * Replaced by each getExpenses call with the full query result, then handed as it is to each
     * new adapter.
     */
    List<LocalExpense> listGuestExpenses;
    RecyclerView recyclerViewFragmentGuestExpenses;
    FloatingActionButton floatingActionButtonAddGuestExpense;
    AdapterGuestExpenses adapterGuestExpenses;
    /**
     * Expense being drafted in the open sheet. A new one is made on each floating-button tap, and
     * openDatePicker writes its due date.
     */
    LocalExpense newLocalExpense;
    TextView textViewFragmentGuestExpensesTotalExpenses;
    TextView textViewBottomSheetDialogAddGuestExpenseNoDueDateLabel;
    /**
     * Whole-number sum of every stored cost. getExpenses recomputes it from zero on each call.
     */
    int totalExpenses = 0;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guest_expenses, container, false);
        setupView(view);
        return  view;
    }

    /**
     * Runs once from onCreateView on the freshly inflated layout, then loads the expenses.
     */
    public void setupView(View view){

        guestExpensesFragmentParentConstraintLayout = view.findViewById(R.id.guestExpensesFragmentParentConstraintLayout);

        textViewFragmentGuestExpensesTotalExpenses = view.findViewById(R.id.textViewFragmentGuestExpensesTotalExpenses);
        // Placeholder shown until getExpenses writes the real sum.
        textViewFragmentGuestExpensesTotalExpenses.setText("$0");

        recyclerViewFragmentGuestExpenses = view.findViewById(R.id.recyclerViewFragmentGuestExpenses);

        floatingActionButtonAddGuestExpense = view.findViewById(R.id.floatingActionButtonAddGuestExpense);
        floatingActionButtonAddGuestExpense.setOnClickListener(clickFabAddGuestExpense -> {

            // A new expense on each tap keeps a due date picked in an earlier, dismissed sheet
            // from carrying over.
            newLocalExpense = new LocalExpense();

            BottomSheetDialog guestAddExpenseBottomSheetDialog = new BottomSheetDialog(requireContext());
            guestAddExpenseBottomSheetDialog.setContentView(R.layout.bottom_sheet_dialog_no_apartment_add_expense);

            textViewBottomSheetDialogAddGuestExpenseNoDueDateLabel = guestAddExpenseBottomSheetDialog.findViewById(R.id.textViewBottomSheetDialogAddGuestExpenseNoDueDateLabel);

            ImageButton imageButtonBottomSheetDialogAddGuestExpenseCloseDialog = guestAddExpenseBottomSheetDialog.findViewById(R.id.imageButtonBottomSheetDialogAddGuestExpenseCloseDialog);
            imageButtonBottomSheetDialogAddGuestExpenseCloseDialog.setOnClickListener(closeBottomSheet -> guestAddExpenseBottomSheetDialog.dismiss());

            TextView textViewBottomSheetDialogGuestExpenseNameError = guestAddExpenseBottomSheetDialog.findViewById(R.id.textViewBottomSheetDialogGuestExpenseNameError);
            // Each tap inflates a new sheet, so both error labels start hidden every time it
            // opens.
            textViewBottomSheetDialogGuestExpenseNameError.setVisibility(View.GONE);

            TextView textViewBottomSheetDialogGuestExpenseAmountError = guestAddExpenseBottomSheetDialog.findViewById(R.id.textViewBottomSheetDialogGuestExpenseAmountError);
            textViewBottomSheetDialogGuestExpenseAmountError.setVisibility(View.GONE);

            EditText editTextBottomSheetDialogAddGuestExpenseName = guestAddExpenseBottomSheetDialog.findViewById(R.id.editTextBottomSheetDialogAddGuestExpenseExpenseName);
            // Any key event clears the name error.
            editTextBottomSheetDialogAddGuestExpenseName.setOnKeyListener((v, keyCode, event) -> {
                textViewBottomSheetDialogGuestExpenseNameError.setVisibility(View.GONE);
                editTextBottomSheetDialogAddGuestExpenseName.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner));
                return false;
            });

            EditText editTextBottomSheetDialogAddGuestExpenseAmount = guestAddExpenseBottomSheetDialog.findViewById(R.id.editTextBottomSheetDialogAddGuestExpenseExpenseAmount);
            // Does the same as the name field, but for the amount error. Returning false still
            // lets the key reach the field.
            editTextBottomSheetDialogAddGuestExpenseAmount.setOnKeyListener((v, keyCode, event) -> {
                textViewBottomSheetDialogGuestExpenseAmountError.setVisibility(View.GONE);
                editTextBottomSheetDialogAddGuestExpenseAmount.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner));
                return false;
            });

            Button buttonBottomSheetDialogAddGuestExpenseAddDueDate = guestAddExpenseBottomSheetDialog.findViewById(R.id.buttonBottomSheetDialogAddGuestExpenseAddDueDate);
            // openDatePicker sets newLocalExpense.dateDue and puts the picked date into the
            // due-date label.
            buttonBottomSheetDialogAddGuestExpenseAddDueDate.setOnClickListener(clickAddDueDate -> openDatePicker());

            Button buttonBottomSheetDialogAddGuestExpenseAddNewExpense = guestAddExpenseBottomSheetDialog.findViewById(R.id.buttonBottomSheetDialogAddGuestExpenseAddNewExpense);
            buttonBottomSheetDialogAddGuestExpenseAddNewExpense.setOnClickListener(clickedAddNewExpenseButton -> {

                // All three checks run with no early return, so one tap can show the name and
                // amount errors together. A missing due date blocks the save but changes no view.
                boolean isValid = true;

                if(Utilities.isEmpty(editTextBottomSheetDialogAddGuestExpenseName.getText().toString())) {
                    textViewBottomSheetDialogGuestExpenseNameError.setVisibility(View.VISIBLE);
                    editTextBottomSheetDialogAddGuestExpenseName.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner_error));
                    isValid = false;
                }

                // The amount must be a whole number of at most nine digits, so Integer.parseInt in
                // getExpenses can read it back.
                if(!editTextBottomSheetDialogAddGuestExpenseAmount.getText().toString().matches("\\d{1,9}")) {
                    textViewBottomSheetDialogGuestExpenseAmountError.setVisibility(View.VISIBLE);
                    editTextBottomSheetDialogAddGuestExpenseAmount.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner_error));
                    isValid = false;
                }

                if(newLocalExpense.dateDue == null){
                    isValid = false;
                }

                if(isValid){

                    // The cost is stored as the typed text. getExpenses later runs
                    // Integer.parseInt on it, which is why only a whole number that fits in an int
                    // passes the check above.
                    newLocalExpense.expenseCost = editTextBottomSheetDialogAddGuestExpenseAmount.getText().toString();
                    newLocalExpense.expenseName = editTextBottomSheetDialogAddGuestExpenseName.getText().toString();
                    // dateCreated holds Date.toString() text, while dateDue holds epoch
                    // milliseconds as text.
                    newLocalExpense.dateCreated = new Date().toString();
                    SharedPreferenceUtilities.getApartmentId(getContext());
                    // The insert comes before getExpenses so the new cost is part of the total it
                    // computes.
                    AppDatabase.getDbInstance(getActivity().getApplicationContext()).localExpensesDao().insertLocalExpense(newLocalExpense);
                    guestAddExpenseBottomSheetDialog.dismiss();
                    // For example, stored costs "12" and "30" plus a new "8" make the header read
                    // "$50".
                    getExpenses();
                    Snackbar.make(guestExpensesFragmentParentConstraintLayout, "Expense added successfully!", Snackbar.LENGTH_LONG).setBackgroundTint(getActivity().getResources().getColor(R.color.defaultPurple, getActivity().getResources().newTheme())).show();
                }
    });

    guestAddExpenseBottomSheetDialog.show();
    });
        setupRecyclerView();
        // The first load, once the button is wired. getExpenses sets the header total and sets up
        // the list again with the rows it loaded.
        getExpenses();
    }

    /**
     * Queries every local expense, adds their costs into totalExpenses, shows the sum and rebuilds
     * the list. Both the save handler and setupView call it.
     */
    public void getExpenses() {
        listGuestExpenses = AppDatabase.getDbInstance(getActivity().getApplicationContext()).localExpensesDao().getAllLocalExpenses();
        // Reset to zero so that calling this again doesn't add the same rows twice.
        totalExpenses = 0;
        // Each row's cost text is parsed as a base-10 int; for instance "7" and "25" bring the
        // total to 32.
        for (int i = 0; i < listGuestExpenses.size(); i ++) {
            totalExpenses += Integer.parseInt(listGuestExpenses.get(i).expenseCost);
        }
        textViewFragmentGuestExpensesTotalExpenses.setText("$" + totalExpenses);
        setupRecyclerView();
    }

    /**
     * Opens a date dialog set to today. On confirm it writes into newLocalExpense, so it may only
     * run while a sheet's draft expense exists.
     */
    public void openDatePicker() {

        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), R.style.DatePickerDialog, (view, year, month, day) -> {
            // Only year, month and day change, so the stored milliseconds keep the time of day
            // that getInstance captured.
            calendar.set(year, month, day);
            newLocalExpense.dateDue = String.valueOf(calendar.getTimeInMillis());

            // The picker's month is zero-based, so month 0 is shown as 1, with no zero padding.
            String date = year + "/" + (month + 1) + "/" + day;
            textViewBottomSheetDialogAddGuestExpenseNoDueDateLabel.setText(date);
        }
                ,calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // The minimum is one second before now, so days before today can't be picked.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

        datePickerDialog.show();
    }

    /**
     * Builds a new adapter and layout manager on each call, passing in whatever listGuestExpenses
     * holds right then.
     */
    public void setupRecyclerView() {
        adapterGuestExpenses = new AdapterGuestExpenses(getActivity(), listGuestExpenses);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewFragmentGuestExpenses.setLayoutManager(linearLayoutManager);
        recyclerViewFragmentGuestExpenses.setItemAnimator(new DefaultItemAnimator());
        recyclerViewFragmentGuestExpenses.setAdapter(adapterGuestExpenses);
    }
}

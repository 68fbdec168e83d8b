/*
 * Shows an apartment's shared expenses with their running total, and adds new ones through a
 * bottom sheet. setupView wires the views and the add button, then setupRecyclerView and
 * getExpenses load the list from expenses/<apartmentId> in the Firebase Realtime Database. The add
 * sheet fills the shared newExpense field, with openDatePicker setting its due date. After a
 * successful write it calls getExpenses again, so the list and total are rebuilt from the database
 * rather than patched locally. The database callbacks check isAdded before touching the activity,
 * since they can arrive after the fragment is gone.
 */
package com.renreza.roomies.fragments.home;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renreza.roomies.R;
import com.renreza.roomies.activities.MainActivity;
import com.renreza.roomies.adapters.AdapterExpenses;
import com.renreza.roomies.models.Expense;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ExpensesFragment extends Fragment {

    /**
     * Rebuilt by each getExpenses result; the adapter is built over this same list, so clearing
     * and refilling it changes what the adapter sees.
     */
    ArrayList<Expense> listExpenses;
    /**
     * Sum of expenseCost over listExpenses, in whole units as shown after the dollar sign.
     */
    int totalExpenses = 0;

    /**
     * Expense being composed in the open add sheet; replaced on each add-button tap so a due date
     * picked in an earlier sheet is not carried over, and written by openDatePicker.
     */
    Expense newExpense;

    RecyclerView recyclerViewFragmentExpenses;
    TextView textViewFragmentExpensesTotalExpenses;
    FloatingActionButton floatingActionButtonAddExpense;

    AdapterExpenses adapterExpenses;

    /**
     * Due-date label of the most recently opened sheet, kept as a field so openDatePicker can
     * write the chosen date into it.
     */
    TextView textViewBottomSheetDialogAddExpenseNoDueDateLabel;
    ConstraintLayout expensesFragmentParentConstraintLayout;

    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReferenceExpenses;

    public ExpensesFragment() {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_expenses, container, false);
        setupView(view);
        return view;
    }

    public void setupView(View view) {
        ((MainActivity)requireActivity()).showProgressDialog();
        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReferenceExpenses = firebaseDatabase.getReference("expenses");
        expensesFragmentParentConstraintLayout = view.findViewById(R.id.expensesFragmentParentConstraintLayout);
        textViewFragmentExpensesTotalExpenses = (TextView) view.findViewById(R.id.textViewFragmentExpensesTotalExpenses);
        // Placeholder until getExpenses replaces it with a computed total.
        textViewFragmentExpensesTotalExpenses.setText("$0");
        recyclerViewFragmentExpenses = (RecyclerView) view.findViewById(R.id.recyclerViewFragmentExpenses);
        // Must exist before setupRecyclerView hands it to the adapter.
        listExpenses = new ArrayList<>();
        floatingActionButtonAddExpense = (FloatingActionButton) view.findViewById(R.id.floatingActionButtonAddExpense);
        // Each tap builds a fresh sheet with its own listeners; its views are looked up on the
        // sheet, not in the fragment layout.
        floatingActionButtonAddExpense.setOnClickListener(clickView -> {
            newExpense = new Expense();

            final BottomSheetDialog bottomSheetDialogAddExpense = new BottomSheetDialog(requireContext());
            bottomSheetDialogAddExpense.setContentView(R.layout.bottom_sheet_dialog_add_expense);
            textViewBottomSheetDialogAddExpenseNoDueDateLabel = (TextView) bottomSheetDialogAddExpense.findViewById(R.id.textViewBottomSheetDialogAddExpenseNoDueDateLabel);
            ImageButton imageButtonBottomSheetDialogAddExpenseCloseDialog = (ImageButton) bottomSheetDialogAddExpense.findViewById(R.id.imageButtonBottomSheetDialogAddExpenseCloseDialog);
            imageButtonBottomSheetDialogAddExpenseCloseDialog.setOnClickListener(v -> bottomSheetDialogAddExpense.dismiss());

            TextView textViewBottomSheetDialogAddExpenseNameError = (TextView) bottomSheetDialogAddExpense.findViewById(R.id.textViewBottomSheetDialogExpenseNameError);
            // Both error labels start hidden and only appear after an add attempt with that field
            // empty.
            textViewBottomSheetDialogAddExpenseNameError.setVisibility(View.GONE);
            TextView textViewBottomSheetDialogAddExpenseAmountError = (TextView) bottomSheetDialogAddExpense.findViewById(R.id.textViewBottomSheetDialogExpenseAmountError);
            textViewBottomSheetDialogAddExpenseAmountError.setVisibility(View.GONE);

            EditText editTextBottomSheetDialogAddExpenseExpenseName = (EditText) bottomSheetDialogAddExpense.findViewById(R.id.editTextBottomSheetDialogAddExpenseExpenseName);
            // Any key event clears the name error and restores the normal background; returning
            // false lets the EditText still handle the key.
            editTextBottomSheetDialogAddExpenseExpenseName.setOnKeyListener((keyView, i, keyEvent) -> {
                textViewBottomSheetDialogAddExpenseNameError.setVisibility(View.GONE);
                editTextBottomSheetDialogAddExpenseExpenseName.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner));
                return false;
            });
            EditText editTextBottomSheetDialogAddExpenseExpenseAmount = (EditText) bottomSheetDialogAddExpense.findViewById(R.id.editTextBottomSheetDialogAddExpenseExpenseAmount);
            // Same reset as for the name field, applied to the amount field and its error label.
            editTextBottomSheetDialogAddExpenseExpenseAmount.setOnKeyListener((keyView, i, keyEvent) -> {
                textViewBottomSheetDialogAddExpenseAmountError.setVisibility(View.GONE);
                editTextBottomSheetDialogAddExpenseExpenseAmount.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner));
                return false;
            });

            Button buttonBottomSheetDialogAddExpenseAddDueDate = (Button) bottomSheetDialogAddExpense.findViewById(R.id.buttonBottomSheetDialogAddExpenseAddDueDate);
            buttonBottomSheetDialogAddExpenseAddDueDate.setOnClickListener(v -> openDatePicker());

            Button buttonBottomSheetDialogAddExpenseAddNewExpense = (Button) bottomSheetDialogAddExpense.findViewById(R.id.buttonBottomSheetDialogAddExpenseAddNewExpense);
            buttonBottomSheetDialogAddExpenseAddNewExpense.setOnClickListener(v -> {
                // Both fields are checked without stopping at the first empty one, so each missing
                // field shows its own error.
                boolean wereInputsFilled = true;
                if (Utilities.isEmpty(editTextBottomSheetDialogAddExpenseExpenseName.getText().toString())) {
                    wereInputsFilled = false;
                    textViewBottomSheetDialogAddExpenseNameError.setVisibility(View.VISIBLE);
                    editTextBottomSheetDialogAddExpenseExpenseName.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner_error));
                }
                if (Utilities.isEmpty(editTextBottomSheetDialogAddExpenseExpenseAmount.getText().toString())) {
                    wereInputsFilled = false;
                    textViewBottomSheetDialogAddExpenseAmountError.setVisibility(View.VISIBLE);
                    editTextBottomSheetDialogAddExpenseExpenseAmount.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner_error));
                }

                // A missing due date shows no error; the click simply ends here until a date has
                // been picked.
                if (newExpense.dateDue != null && wereInputsFilled)
                {
                    ((MainActivity)requireActivity()).showProgressDialog();
                    newExpense.createdByUserId = SharedPreferenceUtilities.getUID(getContext());
                    newExpense.createdByUserName = SharedPreferenceUtilities.getFullName(getContext());
                    // Cost is stored as text; getExpenses later sums it with Integer.parseInt,
                    // which only accepts whole numbers.
                    newExpense.expenseCost = editTextBottomSheetDialogAddExpenseExpenseAmount.getText().toString();
                    newExpense.expenseName = editTextBottomSheetDialogAddExpenseExpenseName.getText().toString();
                    newExpense.dateCreated = new Date();

                    String apartmentId = SharedPreferenceUtilities.getApartmentId(getContext());
                    // push() generates the key on the device and keys sort by creation time, so
                    // orderByKey in getExpenses lists expenses in the order they were added.
                    newExpense.expenseId = databaseReferenceExpenses.child(apartmentId).push().getKey();
                    // Written to expenses/<apartmentId>/<expenseId>, the same node getExpenses
                    // reads. A failed write keeps the sheet open with a message.
                    databaseReferenceExpenses.child(apartmentId).child(newExpense.expenseId).setValue(newExpense)
                            .addOnSuccessListener(unused -> {
                                // The write can complete after the fragment is detached, when
                                // requireActivity would throw.
                                if (!isAdded()) return;
                                bottomSheetDialogAddExpense.dismiss();
                                // Reloads the whole node so the new entry and the total both come
                                // from the database.
                                getExpenses();
                                ((MainActivity)requireActivity()).hideProgressDialog();
                                Snackbar.make(expensesFragmentParentConstraintLayout, "Expense added successfully!", Snackbar.LENGTH_LONG).setBackgroundTint(getActivity().getResources().getColor(R.color.defaultPurple, getActivity().getResources().newTheme())).show();
                            })
                            .addOnFailureListener(e -> {
                                if (!isAdded()) return;
                                ((MainActivity)requireActivity()).hideProgressDialog();
                                Toast.makeText(getContext(), "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
                            });
                }
            });

            bottomSheetDialogAddExpense.show();
        });

        setupRecyclerView();
        getExpenses();
    }

    public void getExpenses()
    {
        ((MainActivity)requireActivity()).showProgressDialog();
        // Single read of expenses/<apartmentId> ordered by push key; it does not keep listening,
        // so the list only changes when this method runs again.
        databaseReferenceExpenses.child(SharedPreferenceUtilities.getApartmentId(getContext())).orderByKey().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!isAdded()) return;
                // Clearing first keeps a repeated call from duplicating entries or counting costs
                // twice.
                listExpenses.clear();
                totalExpenses = 0;
                ((MainActivity)requireActivity()).hideProgressDialog();

                // Only a node with data updates the label and adapter; with no children the views
                // keep what they showed before.
                if (snapshot.exists()) {
                    for (DataSnapshot expense : snapshot.getChildren()) {
                        Expense expenseModel = expense.getValue(Expense.class);
                        listExpenses.add(expenseModel);
                        // Example: costs "20" and "35" give totalExpenses 55 and the label "$55".
                        totalExpenses += Integer.parseInt(expenseModel.expenseCost);
                    }

                    textViewFragmentExpensesTotalExpenses.setText("$" + totalExpenses);
                    setupRecyclerView();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                if (!isAdded()) return;
                ((MainActivity)requireActivity()).hideProgressDialog();
                Toast.makeText(getContext(), "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sets newExpense.dateDue and the open sheet's label; newExpense must already exist, which the
     * add button ensures before this can be reached.
     */
    public void openDatePicker() {
        Calendar calendar = Calendar.getInstance();
        // The picker opens on today's date, taken from the same Calendar that the callback later
        // sets.
        DatePickerDialog datePickerEvents = new DatePickerDialog(getContext(), R.style.DatePickerDialog, (datePicker, year, month, dayOfMonth) -> {
            // set changes only year, month and day, keeping the current time of day.
            calendar.set(year, month, dayOfMonth);
            newExpense.dateDue = calendar.getTime();
            // Calendar months are zero-based, so month index 2 is shown as 3.
            String dateString = year + "/" + (month + 1) + "/" + dayOfMonth;
            textViewBottomSheetDialogAddExpenseNoDueDateLabel.setText(dateString);
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

        // Subtracting a second keeps today selectable while blocking earlier days.
        datePickerEvents.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        datePickerEvents.show();
    }

    /**
     * Creates a new adapter over listExpenses on each call instead of notifying the old one; it
     * runs once at setup and after each load that finds data.
     */
    public void setupRecyclerView() {
        adapterExpenses = new AdapterExpenses(getActivity(), listExpenses);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewFragmentExpenses.setLayoutManager(linearLayoutManager);
        recyclerViewFragmentExpenses.setItemAnimator(new DefaultItemAnimator());
        recyclerViewFragmentExpenses.setAdapter(adapterExpenses);
    }
}

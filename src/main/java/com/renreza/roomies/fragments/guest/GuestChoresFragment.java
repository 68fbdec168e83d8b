/*
 * Keeps a local list of chores for a user with no apartment and shows it in a RecyclerView.
 * onCreateView calls setupView, which wires the floating button to an add-chore bottom sheet and
 * then loads every stored chore from the app's Room database. The sheet and openDatePicker share
 * the newChore field: the button handler makes a new chore on each tap, and openDatePicker writes
 * the chosen due date into it. After a valid save, the chore is inserted and getChores reloads the
 * list, which sets the empty label and builds a new adapter.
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
import android.widget.LinearLayout;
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
import com.renreza.roomies.adapters.guest.AdapterGuestChores;
import com.renreza.roomies.database.AppDatabase;
import com.renreza.roomies.database.chores.LocalChore;
import com.renreza.roomies.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GuestChoresFragment extends Fragment {

    ConstraintLayout guestChoresFragmentParentConstraintLayout;
    FloatingActionButton floatingActionButtonGuestAddChore;
    TextView textViewFragmentGuestChoresNoChoresLabel;
    TextView textViewGuestBottomSheetDialogAddChoreNoDueDateLabel;
    TextView textViewGuestBottomSheetDialogChoreNameError;
    /**
     * Chore being drafted in the open sheet. It is null until the floating button is first tapped,
     * and the date picker's callback dereferences it.
     */
    LocalChore newChore;
    RecyclerView recyclerViewFragmentGuestChores;
    AdapterGuestChores adapterGuestChores;
    /**
     * Filled by each getChores call with the full query result, then passed to each new adapter as
     * it is.
     */
    List<LocalChore> listChores;

    @Override

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guest_chores, container, false);
        setupView(view);
        return view;
    }

    /**
     * Runs once from onCreateView, so every lookup here is on the freshly inflated layout before
     * onCreateView returns it. It ends with the first load of the chores.
     */
    public void setupView(View view) {

        listChores = new ArrayList<>();
        recyclerViewFragmentGuestChores = view.findViewById(R.id.recyclerViewFragmentGuestChores);
        textViewFragmentGuestChoresNoChoresLabel = view.findViewById(R.id.textViewFragmentGuestChoresNoChoresLabel);
        // Starts visible; getChores hides it once the query returns at least one chore.
        textViewFragmentGuestChoresNoChoresLabel.setVisibility(View.VISIBLE);

        guestChoresFragmentParentConstraintLayout = view.findViewById(R.id.guestChoresFragmentParentConstraintLayout);

        floatingActionButtonGuestAddChore = view.findViewById(R.id.floatingActionButtonGuestAddChore);
        floatingActionButtonGuestAddChore.setOnClickListener(clickedFab -> {

            // A new chore on each tap keeps a due date picked in an earlier, dismissed sheet from
            // carrying over to the next one.
            newChore = new LocalChore();
            BottomSheetDialog bottomSheet = new BottomSheetDialog(requireContext());
            bottomSheet.setContentView(R.layout.bottom_sheet_dialog_no_apartment_add_chore);

            EditText editTextGuestBottomSheetDialogAddChoreChoreName = bottomSheet.findViewById(R.id.editTextGuestBottomSheetDialogAddChoreChoreName);
            // Typing after a failed save hides the error and restores the normal background.
            // Returning false passes the key on to the EditText, so the character is still
            // entered. The error view is looked up just below, before any key can arrive.
            editTextGuestBottomSheetDialogAddChoreChoreName.setOnKeyListener((v, keyCode, event) -> {
                textViewGuestBottomSheetDialogChoreNameError.setVisibility(View.GONE);
                editTextGuestBottomSheetDialogAddChoreChoreName.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner));
                return false;
            });

            textViewGuestBottomSheetDialogChoreNameError = bottomSheet.findViewById(R.id.textViewGuestBottomSheetDialogChoreNameError);
            textViewGuestBottomSheetDialogChoreNameError.setVisibility(View.GONE);

            textViewGuestBottomSheetDialogAddChoreNoDueDateLabel = bottomSheet.findViewById(R.id.textViewGuestBottomSheetDialogAddChoreNoDueDateLabel);
            LinearLayout linearLayoutGuestBottomSheetDialogDueDate = bottomSheet.findViewById(R.id.linearLayoutGuestBottomSheetDialogDueDate);

            Button buttonGuestBottomSheetDialogAddChoreAddDueDate = bottomSheet.findViewById(R.id.buttonGuestBottomSheetDialogAddChoreAddDueDate);
            // openDatePicker sets newChore.dateDue and puts the picked date into the due-date
            // label.
            buttonGuestBottomSheetDialogAddChoreAddDueDate.setOnClickListener(addDueDate -> openDatePicker());

            ImageButton imageButtonGuestBottomSheetDialogAddChoreCloseDialog = bottomSheet.findViewById(R.id.imageButtonGuestBottomSheetDialogAddChoreCloseDialog);
            imageButtonGuestBottomSheetDialogAddChoreCloseDialog.setOnClickListener(closeDialogButton -> bottomSheet.dismiss());

            Button buttonGuestBottomSheetDialogAddChoreAddNewChore = bottomSheet.findViewById(R.id.buttonGuestBottomSheetDialogAddChoreAddNewChore);
            buttonGuestBottomSheetDialogAddChoreAddNewChore.setOnClickListener(clickedDialogAddNewChoreButton -> {

                // No check returns early, so one tap tests both the name and the due date. Only
                // the name shows an error; a missing due date blocks the save without changing any
                // view.
                boolean isValid = true;

                if(Utilities.isEmpty(editTextGuestBottomSheetDialogAddChoreChoreName.getText().toString())) {
                    textViewGuestBottomSheetDialogChoreNameError.setVisibility(View.VISIBLE);
                    editTextGuestBottomSheetDialogAddChoreChoreName.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner_error));
                    isValid = false;
                }

                if(newChore.dateDue == null) {
                    isValid = false;
                }

                if(isValid){
                    newChore.choreName = editTextGuestBottomSheetDialogAddChoreChoreName.getText().toString();
                    // dateCreated holds Date.toString() text, while dateDue holds epoch
                    // milliseconds as text, so the two fields must be read back in different ways.
                    newChore.dateCreated = new Date().toString();
                    newChore.isCompleted = false;
                    // The insert comes before getChores so the reload already sees the new row.
                    AppDatabase.getDbInstance(requireActivity().getApplicationContext()).localChoresDao().insertLocalChore(newChore);
                    bottomSheet.dismiss();
                    getChores();
                    // The tint color is resolved against a newly created Theme from the activity's
                    // resources.
                    Snackbar.make(guestChoresFragmentParentConstraintLayout, "Chore added successfully!", Snackbar.LENGTH_LONG).setBackgroundTint(requireActivity().getResources().getColor(R.color.defaultPurple, requireActivity().getResources().newTheme())).show();
                }
            });
            bottomSheet.show();
        });


       getChores();
    }

    public void getChores(){
        // Replaces listChores with a new query result instead of updating the old list, which is
        // why setupRecyclerView builds a new adapter afterward.
        listChores = AppDatabase.getDbInstance(requireActivity().getApplicationContext()).localChoresDao().getAllLocalChores();

        // One stored chore is enough to hide the label; an empty result shows it again.
        if(listChores.size() > 0) {
            textViewFragmentGuestChoresNoChoresLabel.setVisibility(View.GONE);
        } else {
            textViewFragmentGuestChoresNoChoresLabel.setVisibility(View.VISIBLE);
        }

        setupRecyclerView();
    }

    /**
     * Opens a date dialog set to today. On confirm it writes into newChore, so it may only run
     * while a sheet's draft chore exists.
     */
    public void openDatePicker() {

        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), R.style.DatePickerDialog, (view, year, month, day) -> {
            // Calendar.set changes only year, month and day, so the stored milliseconds keep the
            // time of day that getInstance captured.
            calendar.set(year, month, day);
            newChore.dateDue = String.valueOf(calendar.getTimeInMillis());

            // The picker's month is zero-based, so month 11 is shown as 12. The parts are not
            // zero-padded.
            String date = year + "/" + (month + 1) + "/" + day;
            textViewGuestBottomSheetDialogAddChoreNoDueDateLabel.setText(date);
        }
                ,calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // The minimum is one second before now, so days before today can't be picked.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

        datePickerDialog.show();
    }

    /**
     * Builds a new adapter and layout manager on every call, so each reload redraws the whole list
     * from listChores.
     */
    public void setupRecyclerView(){
        adapterGuestChores = new AdapterGuestChores(getActivity(), listChores);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewFragmentGuestChores.setLayoutManager(linearLayoutManager);
        recyclerViewFragmentGuestChores.setItemAnimator(new DefaultItemAnimator());
        recyclerViewFragmentGuestChores.setAdapter(adapterGuestChores);
    }
}

/*
 * Keeps a list of chores in the local database reached through AppDatabase. setupView, called from
 * onCreateView, wires the views and the add button, then calls getChores. getChores reloads every
 * chore through the DAO, shows or hides the empty label, and rebuilds the adapter through
 * setupRecyclerView. The add button opens a bottom sheet that fills the shared field newChore:
 * openDatePicker sets its dateDue, and the sheet's add button checks the name and due date,
 * inserts the chore and refreshes the list. newChore is created when the sheet opens, before
 * openDatePicker can be reached.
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
import com.google.firebase.database.FirebaseDatabase;
import com.renreza.roomies.R;
import com.renreza.roomies.adapters.noApartment.AdapterNoApartmentChores;
import com.renreza.roomies.database.AppDatabase;
import com.renreza.roomies.database.chores.LocalChore;
import com.renreza.roomies.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NoApartmentChoresFragment extends Fragment {
    TextView textViewGuestBottomSheetDialogAddChoreNoDueDateLabel, textViewFragmentGuestChoresNoChoresLabel,
            textViewGuestBottomSheetDialogChoreNameError;
    RecyclerView recyclerViewFragmentGuestChores;
    FloatingActionButton floatingActionButtonGuestAddChore;
    ConstraintLayout guestChoresFragmentParentConstraintLayout;
    AdapterNoApartmentChores adapterNoApartmentChores;
    FirebaseDatabase firebaseDatabase;
    /**
     * Replaced on every getChores call rather than changed in place; each reload gets its own
     * adapter.
     */
    List<LocalChore> listChores;
    /**
     * Shared between the sheet's add handler and the date picker's callback, so both fill the same
     * chore.
     */
    LocalChore newChore;

    public NoApartmentChoresFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_no_apartment_chores, container, false);

        this.setupView(rootView);

        return rootView;
    }

    public void setupView(View rootView) {
        firebaseDatabase = FirebaseDatabase.getInstance();
        listChores = new ArrayList<>();
        recyclerViewFragmentGuestChores = (RecyclerView) rootView.findViewById(R.id.recyclerViewFragmentGuestChores);
        textViewFragmentGuestChoresNoChoresLabel = (TextView) rootView.findViewById(R.id.textViewFragmentGuestChoresNoChoresLabel);
        // Shown until getChores finds at least one chore.
        textViewFragmentGuestChoresNoChoresLabel.setVisibility(View.VISIBLE);
        guestChoresFragmentParentConstraintLayout = (ConstraintLayout) rootView.findViewById(R.id.guestChoresFragmentParentConstraintLayout);
        floatingActionButtonGuestAddChore = (FloatingActionButton) rootView.findViewById(R.id.floatingActionButtonGuestAddChore);
        floatingActionButtonGuestAddChore.setOnClickListener(view -> {
            // Clear any old values of the new chore (in case it was opened once, but exited without actually adding a new chore)
            newChore = new LocalChore();
            BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
            dialog.setContentView(R.layout.bottom_sheet_dialog_no_apartment_add_chore);

            EditText editTextGuestBottomSheetDialogAddChoreChoreName = (EditText) dialog.findViewById(R.id.editTextGuestBottomSheetDialogAddChoreChoreName);
            // Any key on the name field hides the error and restores the normal background.
            // Returning false lets the key still reach the field. The error view is assigned just
            // below, before the sheet is shown, so it is set whenever this runs.
            editTextGuestBottomSheetDialogAddChoreChoreName.setOnKeyListener((view1, i, keyEvent) -> {
                textViewGuestBottomSheetDialogChoreNameError.setVisibility(View.GONE);
                editTextGuestBottomSheetDialogAddChoreChoreName.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner));

                return false;
            });

            textViewGuestBottomSheetDialogChoreNameError = (TextView) dialog.findViewById(R.id.textViewGuestBottomSheetDialogChoreNameError);
            textViewGuestBottomSheetDialogChoreNameError.setVisibility(View.GONE);

            textViewGuestBottomSheetDialogAddChoreNoDueDateLabel = (TextView) dialog.findViewById(R.id.textViewGuestBottomSheetDialogAddChoreNoDueDateLabel);
            LinearLayout linearLayoutGuestBottomSheetDialogDueDate = (LinearLayout) dialog.findViewById(R.id.linearLayoutGuestBottomSheetDialogDueDate);

            Button buttonGuestBottomSheetDialogAddChoreAddDueDate = (Button) dialog.findViewById(R.id.buttonGuestBottomSheetDialogAddChoreAddDueDate);
            // The picker writes its date into the newChore created for this sheet.
            buttonGuestBottomSheetDialogAddChoreAddDueDate.setOnClickListener(view12 -> openDatePicker());


            ImageButton imageButtonGuestBottomSheetDialogAddChoreCloseDialog = (ImageButton) dialog.findViewById(R.id.imageButtonGuestBottomSheetDialogAddChoreCloseDialog);
            imageButtonGuestBottomSheetDialogAddChoreCloseDialog.setOnClickListener(view14 -> dialog.dismiss());

            Button buttonGuestBottomSheetDialogAddChoreAddNewChore = (Button) dialog.findViewById(R.id.buttonGuestBottomSheetDialogAddChoreAddNewChore);
            buttonGuestBottomSheetDialogAddChoreAddNewChore.setOnClickListener(view13 -> {
                // Both checks always run, so the name error shows even when the date is also
                // missing. A missing due date only blocks the add; no error view is changed for
                // it.
                boolean isValid = true;
                if (Utilities.isEmpty(editTextGuestBottomSheetDialogAddChoreChoreName.getText().toString())) {
                    isValid = false;
                    textViewGuestBottomSheetDialogChoreNameError.setVisibility(View.VISIBLE);
                    editTextGuestBottomSheetDialogAddChoreChoreName.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner_error));
                }

                if (newChore.dateDue == null) {
                    isValid = false;
                }

                if (isValid) {
                    newChore.choreName = editTextGuestBottomSheetDialogAddChoreChoreName.getText().toString();
                    // dateCreated is stored as Date.toString() text, dateDue as epoch milliseconds.
                    newChore.dateCreated = new Date().toString();
                    newChore.isCompleted = false;
                    // The insert happens before getChores below, so the reload can include the new
                    // chore.
                    AppDatabase.getDbInstance(getActivity().getApplicationContext())
                            .localChoresDao().insertLocalChore(newChore);

                    dialog.dismiss();
                    // Refresh the list of Chores
                    getChores();


                    // Anchored to the fragment's layout because the sheet has already been
                    // dismissed.
                    Snackbar.make(guestChoresFragmentParentConstraintLayout, "Chore added successfully!",
                            Snackbar.LENGTH_LONG).setBackgroundTint(getActivity().getResources().getColor(R.color.defaultPurple,
                            getActivity().getResources().newTheme())).show();
                }
            });


            dialog.show();
        });

        this.getChores();
    }

    public void getChores() {
        // Reads all chores on the calling thread, which is the UI thread both from setupView and
        // from the add handler.
        listChores = AppDatabase.getDbInstance(getActivity().getApplicationContext())
                .localChoresDao().getAllLocalChores();

        if (listChores.size() > 0) {
            textViewFragmentGuestChoresNoChoresLabel.setVisibility(View.GONE);
        } else {
            textViewFragmentGuestChoresNoChoresLabel.setVisibility(View.VISIBLE);
        }

        this.setupRecyclerView();
    }

    public void openDatePicker() {
        // The calendar starts at now, so the picker opens on today. set keeps the current time of
        // day, so dateDue is the picked day at the present clock time.
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), R.style.DatePickerDialog,
                (view, year, month, dayOfMonth) -> {
                    calendar.set(year, month, dayOfMonth);
                    // Stored as epoch milliseconds in text form.
                    newChore.dateDue = String.valueOf(calendar.getTimeInMillis());

                    // The month is 0-based, so picking year Y, month index 2, day 5 shows "Y/3/5".
                    String dueDate = year + "/" + (month + 1) + "/" + dayOfMonth;
                    textViewGuestBottomSheetDialogAddChoreNoDueDateLabel.setText(dueDate);
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // Days before today cannot be picked.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        datePickerDialog.show();
    }

    public void setupRecyclerView() {
        // A new adapter over the freshly loaded list, since getChores replaces listChores instead
        // of changing it in place.
        adapterNoApartmentChores = new AdapterNoApartmentChores(getActivity(), listChores);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerViewFragmentGuestChores.setLayoutManager(layoutManager);
        recyclerViewFragmentGuestChores.setItemAnimator(new DefaultItemAnimator());
        recyclerViewFragmentGuestChores.setAdapter(adapterNoApartmentChores);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}

/*
 * Shows the chores of the apartment stored in shared preferences as a list, and lets the user add
 * a chore through a bottom sheet. The list comes from the Realtime Database node
 * "chores/<apartmentId>". setupView wires the views and the add button, then calls getChores,
 * which reads that node once and rebuilds the adapter through setupRecyclerView. The open sheet
 * shares state with the fragment through fields: openDatePicker writes the due date into newChore,
 * and a roommate picker sets selectedRoommate and assigneeSelected. The picker queries "users" by
 * apartmentId and loads the roommate's photo from Storage. Submitting checks name, assignee and
 * due date, writes the chore under a pushed key, and reloads the list on success.
 */
package com.renreza.roomies.fragments.home;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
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
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.renreza.roomies.R;
import com.renreza.roomies.activities.MainActivity;
import com.renreza.roomies.adapters.AdapterChores;
import com.renreza.roomies.models.Chore;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The progress dialog lives on the host activity, so every call here casts requireActivity() to
 * MainActivity, and the fragment has to be attached to one.
 */
public class ChoresFragment extends Fragment {

    FloatingActionButton floatingActionButtonAddChore;
    RecyclerView recyclerViewFragmentChores;
    TextView textViewFragmentChoresNoChoresLabel;

    // Bottom sheet dialog variables
    TextView textViewBottomSheetDialogChoreNameError;
    /**
     * These sheet views point into the sheet opened most recently, because each tap of the add
     * button assigns them again.
     */
    TextView textViewBottomSheetDialogAddChoreAssigneeName;
    TextView textViewBottomSheetDialogAddChoreNoDueDateLabel;
    /**
     * Gets the downloaded profile photo of the roommate picked in the open sheet.
     */
    CircleImageView circleImageViewBottomSheetDialogAssignee;
    /**
     * Gives the success snackbar its anchor.
     */
    ConstraintLayout choresFragmentParentConstraintLayout;

    // Firebase
    FirebaseDatabase firebaseDatabase;
    /**
     * Points at "chores". Each apartment's chores sit under a child named by the apartment id.
     */
    DatabaseReference databaseChoresReference;
    /**
     * Points at the "users" node, which the roommate picker filters by apartmentId.
     */
    DatabaseReference databaseRoommatesReference;
    DatabaseReference databaseUsersReference;

    // Lists
    ArrayList<Chore> listChores;
    ArrayList<User> listRoommates;
    ArrayList<Bitmap> listRoommateImages;
    /**
     * Replaced on every tap of the add button. The date picker and the submit handler both write
     * into it, so it must be non-null while a sheet is open.
     */
    Chore newChore;
    /**
     * Set only by the roommate picker and never reset when a new sheet opens, so it can still hold
     * an earlier pick. assigneeSelected decides whether that pick counts.
     */
    User selectedRoommate;

    // Adapters
    AdapterChores adapterChores;

    // Other variables
    boolean assigneeSelected;

    // Constructor
    public ChoresFragment() { }

    /**
     * setupView runs here, before the view is returned, so the first chores load starts as soon as
     * the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chores,container,false);
        setupView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Shows progress first. getChores at the end shows it again, and its callback hides it once
     * the list is built.
     */
    public void setupView(View view) {
        // Display progress
        ((MainActivity)requireActivity()).showProgressDialog();

        // Initialize variables
        assigneeSelected = false;

        // Initialize firebase
        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseChoresReference = firebaseDatabase.getReference("chores");
        databaseRoommatesReference = firebaseDatabase.getReference("users");

        // Lists
        listChores = new ArrayList<>();
        listRoommates = new ArrayList<>();
        listRoommateImages = new ArrayList<>();
        // An empty User gives the submit handler a non-null object to read before any roommate has
        // been picked.
        selectedRoommate = new User();

        // Recycler views
        recyclerViewFragmentChores = view.findViewById(R.id.recyclerViewFragmentChores);

        // Text views
        textViewFragmentChoresNoChoresLabel = view.findViewById(R.id.textViewFragmentChoresNoChoresLabel);
        // Stays visible until the first load decides whether any chores exist.
        textViewFragmentChoresNoChoresLabel.setVisibility(View.VISIBLE);

        // Constraint layouts
        choresFragmentParentConstraintLayout = view.findViewById(R.id.choresFragmentParentConstraintLayout);

        // Floating action buttons
        floatingActionButtonAddChore = view.findViewById(R.id.floatingActionButtonAddChore);
        // Each tap starts a fresh Chore and a fresh sheet with no assignee. The date picker writes
        // into newChore, so it is only reachable from a sheet created here.
        floatingActionButtonAddChore.setOnClickListener(floatingActionButtonAddChoreView -> {
            newChore = new Chore();
            assigneeSelected = false;

            // Create and display bottom sheet dialog
            BottomSheetDialog bottomSheetDialogAddNewChore = new BottomSheetDialog(requireContext());
            bottomSheetDialogAddNewChore.setContentView(R.layout.bottom_sheet_dialog_add_chore);

            // Bottom sheet dialog Edit Texts
            EditText editTextBottomSheetDialogAddChoresChoreName = bottomSheetDialogAddNewChore.findViewById(R.id.editTextBottomSheetDialogAddChoreChoreName);
            // Clears the name error styling on a key press. It returns false so the EditText still
            // handles the key itself.
            editTextBottomSheetDialogAddChoresChoreName.setOnKeyListener((editTextView, keyCode, keyEvent) -> {
                // Uses the error view field that is assigned a few lines below. This works because
                // the listener only runs after the sheet has been built.
                textViewBottomSheetDialogChoreNameError.setVisibility(View.GONE);
                editTextBottomSheetDialogAddChoresChoreName.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner));
                return false;
            });

            // Bottom sheet dialog Circle Image Views
            circleImageViewBottomSheetDialogAssignee = bottomSheetDialogAddNewChore.findViewById(R.id.circleImageViewBottomSheetDialogAssignee);

            // Bottom sheet dialog Text Views
            textViewBottomSheetDialogAddChoreAssigneeName = bottomSheetDialogAddNewChore.findViewById(R.id.textViewBottomSheetDialogAddChoreAssigneeName);
            textViewBottomSheetDialogChoreNameError = bottomSheetDialogAddNewChore.findViewById(R.id.textViewBottomSheetDialogChoreNameError);
            // The error stays hidden until a submit finds an empty name.
            textViewBottomSheetDialogChoreNameError.setVisibility(View.GONE);
            textViewBottomSheetDialogAddChoreNoDueDateLabel = bottomSheetDialogAddNewChore.findViewById(R.id.textViewBottomSheetDialogAddChoreNoDueDateLabel);

            // Bottom sheet dialog Linear layouts
            LinearLayout linearLayoutBottomSheetDialogAssignee = bottomSheetDialogAddNewChore.findViewById(R.id.linearLayoutBottomSheetDialogAssignee);
            // The sheet opens with no assignee: the add-assignee row is shown and the
            // assigned-roommate row is hidden.
            linearLayoutBottomSheetDialogAssignee.setVisibility(View.VISIBLE);
            ConstraintLayout constraintLayoutBottomSheetDialogAssigneeSet = bottomSheetDialogAddNewChore.findViewById(R.id.constraintLayoutBottomSheetDialogAssigneeSet);
            constraintLayoutBottomSheetDialogAssigneeSet.setVisibility(View.GONE);

            // Bottom sheet dialog Image buttons
            ImageButton imageButtonBottomSheetDialogAddChoreRemoveAssignee = bottomSheetDialogAddNewChore.findViewById(R.id.imageButtonBottomSheetDialogAddChoreRemoveAssignee);
            // Removing the assignee clears the flag and swaps the rows back. selectedRoommate
            // keeps its value, but submit is refused while the flag is false.
            imageButtonBottomSheetDialogAddChoreRemoveAssignee.setOnClickListener(imageButtonBottomSheetDialogAddChoreRemoveAssigneeView -> {
                assigneeSelected = false;
                constraintLayoutBottomSheetDialogAssigneeSet.setVisibility(View.GONE);
                linearLayoutBottomSheetDialogAssignee.setVisibility(View.VISIBLE);
                ConstraintSet constraintSet = new ConstraintSet();
                ConstraintLayout constraintLayout = bottomSheetDialogAddNewChore.findViewById(R.id.constraintLayoutBottomSheetDialogAddChore);
                constraintSet.clone(constraintLayout);
                // The due-date row's top is moved onto whichever assignee row is visible, with a
                // 24dp gap, so the row follows the swap.
                constraintSet.clear(R.id.linearLayoutBottomSheetDialogDueDate, ConstraintSet.TOP);
                constraintSet.connect(R.id.linearLayoutBottomSheetDialogDueDate, ConstraintSet.TOP, R.id.linearLayoutBottomSheetDialogAssignee, ConstraintSet.BOTTOM, Utilities.dpToPx(24,getContext()));
                constraintSet.applyTo(constraintLayout);
            });
            LinearLayout linearLayoutBottomSheetDialogDueDate = bottomSheetDialogAddNewChore.findViewById(R.id.linearLayoutBottomSheetDialogDueDate);

            // Bottom sheet dialog Buttons
            Button buttonBottomSheetDialogAddChoreAddAssignee = bottomSheetDialogAddNewChore.findViewById(R.id.buttonBottomSheetDialogAddChoreAddAssignee);
            buttonBottomSheetDialogAddChoreAddAssignee.setOnClickListener(buttonBottomSheetDialogAddChoreAddAssigneeView -> {
                // Runs a one-time query for the users whose apartmentId equals the stored one,
                // that is, the roommates who can be assigned.
                databaseRoommatesReference
                        .orderByChild("apartmentId")
                        .equalTo(SharedPreferenceUtilities.getApartmentId(getContext()))
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                // Cleared on each result, so opening the picker again does not
                                // stack old entries.
                                listRoommates.clear();

                                ((MainActivity)requireActivity()).hideProgressDialog();

                                // With no matching users, no picker appears and the sheet stays as
                                // it was.
                                if (snapshot.exists()) {
                                    for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                                        // Get user
                                        User user = dataSnapshot.getValue(User.class);

                                        // Add roommate to the list
                                        listRoommates.add(user);
                                    }

                                    if (listRoommates.size() > 0) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),R.style.DatePickerDialog);
                                        builder.setTitle("Select roommate");

                                        // Get all full names
                                        List<String> roommateFullNames = new ArrayList<>();
                                        // Names are built in the same order as listRoommates, so a
                                        // row index in the dialog is also an index into
                                        // listRoommates.
                                        for (User user : listRoommates) {
                                            roommateFullNames.add(user.fullName);
                                        }

                                        // Index 0 is checked from the start, so a row is checked
                                        // when Select is pressed and the position read below maps
                                        // to a roommate.
                                        builder.setSingleChoiceItems(
                                                roommateFullNames.toArray(new String[roommateFullNames.size()]),
                                                0,
                                                null)
                                                .setPositiveButton("Select", (dialog, which) -> {
                                                    dialog.dismiss();
                                                    ((MainActivity)requireActivity()).showProgressDialog();

                                                    int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                                                    // Get selected user
                                                    selectedRoommate = listRoommates.get(selectedPosition);

                                                    // Declared outside the try and then assigned inside
                                                    // it, so it is not effectively final. The lambda
                                                    // therefore captures the path copy made below
                                                    // instead.
                                                    File localFile = null;

                                                    // If no temp file can be made, progress is hidden
                                                    // and the method returns before assigneeSelected is
                                                    // set. selectedRoommate already holds the pick at
                                                    // that point.
                                                    try {
                                                        localFile = File.createTempFile("profilePhotoRoommate", "jpg");
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                        ((MainActivity)requireActivity()).hideProgressDialog();
                                                        return;
                                                    }

                                                    // Get storage reference
                                                    StorageReference storageReference = FirebaseStorage.getInstance()
                                                            .getReference().child("userPhotos/" +
                                                                    selectedRoommate.userId +
                                                                    "/profilePicture.jpg");

                                                    // Get path of the file
                                                    String finalLocalFilePath = localFile.getPath();

                                                    // Get file from the storage using the path
                                                    storageReference.getFile(localFile)
                                                            .addOnSuccessListener(taskSnapshot -> {
                                                                // Get file
                                                                File file = new File(finalLocalFilePath);

                                                                // The photo only replaces the image when the
                                                                // download left a file. Progress is hidden on both
                                                                // success and failure.
                                                                if (file.exists()) {
                                                                    // Get bitmap from file
                                                                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                                                                    // Set image view image
                                                                    circleImageViewBottomSheetDialogAssignee.setImageBitmap(bitmap);
                                                                }

                                                                ((MainActivity)requireActivity()).hideProgressDialog();
                                                            })
                                                            .addOnFailureListener(e -> {
                                                                ((MainActivity)requireActivity()).hideProgressDialog();
                                                            });

                                                    // Assignee is selected
                                                    assigneeSelected = true;

                                                    // The name and rows update at once, without waiting
                                                    // for the photo download to finish.
                                                    textViewBottomSheetDialogAddChoreAssigneeName.setText(selectedRoommate.fullName);

                                                    // This mirrors the remove handler: the assigned row
                                                    // is shown and the due-date row is anchored 24dp
                                                    // below it.
                                                    linearLayoutBottomSheetDialogAssignee.setVisibility(View.GONE);
                                                    constraintLayoutBottomSheetDialogAssigneeSet.setVisibility(View.VISIBLE);
                                                    ConstraintSet constraintSet = new ConstraintSet();
                                                    ConstraintLayout constraintLayout = bottomSheetDialogAddNewChore.findViewById(R.id.constraintLayoutBottomSheetDialogAddChore);
                                                    constraintSet.clone(constraintLayout);
                                                    constraintSet.clear(R.id.linearLayoutBottomSheetDialogDueDate, ConstraintSet.TOP);
                                                    constraintSet.connect(R.id.linearLayoutBottomSheetDialogDueDate, ConstraintSet.TOP, R.id.constraintLayoutBottomSheetDialogAssigneeSet, ConstraintSet.BOTTOM, Utilities.dpToPx(24,getContext()));
                                                    constraintSet.applyTo(constraintLayout);
                                                })
                                                .setNegativeButton("Cancel", (dialog, which) -> {
                                                    // Cancel clears the flag, so submitting is blocked
                                                    // until a roommate is picked again.
                                                    dialog.dismiss();
                                                    assigneeSelected = false;
                                                })
                                                .show();
                                    }
                                }
                            }

                            // A failed or denied query only hides progress, and no picker is
                            // shown.
                            @Override
                            public void onCancelled(DatabaseError error) {
                                ((MainActivity)requireActivity()).hideProgressDialog();
                            }
            });
            });

            // Bottom sheet dialog Buttons
            Button buttonBottomSheetDialogAddChoreAddDueDate = bottomSheetDialogAddNewChore.findViewById(R.id.buttonBottomSheetDialogAddChoreAddDueDate);
            buttonBottomSheetDialogAddChoreAddDueDate.setOnClickListener(buttonBottomSheetDialogAddChoreAddDueDateView -> {
                // openDatePicker writes into the newChore created by this tap.
                openDatePicker();
            });

            // Bottom sheet dialog Image Buttons
            ImageButton imageButtonBottomSheetDialogAddChoreCloseDialog = bottomSheetDialogAddNewChore.findViewById(R.id.imageButtonBottomSheetDialogAddChoreCloseDialog);
            // Closing drops the draft. The next tap of the add button creates a new one.
            imageButtonBottomSheetDialogAddChoreCloseDialog.setOnClickListener(imageButtonBottomSheetDialogAddChoreCloseDialogView -> {
                bottomSheetDialogAddNewChore.dismiss();
            });
            Button buttonBottomSheetDialogAddChoreAddNewChore = bottomSheetDialogAddNewChore.findViewById(R.id.buttonBottomSheetDialogAddChoreAddNewChore);
            // Every check runs even after one has failed. Only an empty name gets visible
            // feedback; a missing assignee or due date just leaves the sheet open.
            buttonBottomSheetDialogAddChoreAddNewChore.setOnClickListener(buttonBottomSheetDialogAddChoreAddNewChoreView -> {
                boolean formIsValid = true;

                // Check chore name
                if (Utilities.isEmpty(editTextBottomSheetDialogAddChoresChoreName.getText().toString())) {
                    textViewBottomSheetDialogChoreNameError.setVisibility(View.VISIBLE);
                    editTextBottomSheetDialogAddChoresChoreName.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner_error));
                    formIsValid = false;
                }

                // The assignee is copied before validation. This is harmless, because newChore is
                // only written to the database when the form is valid.
                newChore.assignedToUserId = selectedRoommate.userId;
                newChore.assignedToUserName = selectedRoommate.fullName;

                if (!assigneeSelected) {
                    formIsValid = false;
                }

                // Refuses a selection whose user has an empty id, even when the flag is set.
                if (Utilities.isEmpty(newChore.assignedToUserId)) {
                    formIsValid = false;
                }

                // dateDue is only set by the date picker, so a user who never picks a date cannot
                // submit.
                if (newChore.dateDue == null) {
                    formIsValid = false;
                }

                // Check if form is valid
                if (formIsValid) {
                    // Show progress dialog
                    ((MainActivity)requireActivity()).showProgressDialog();

                    // Extract data
                    newChore.choreName = editTextBottomSheetDialogAddChoresChoreName.getText().toString();
                    // The creator's id and name come from shared preferences, not from the
                    // database.
                    newChore.createdByUserId = SharedPreferenceUtilities.getUID(getContext());
                    newChore.createdByUserName = SharedPreferenceUtilities.getFullName(getContext());
                    newChore.dateCreated = new Date();
                    newChore.isCompleted = false;

                    // Add chore to the database
                    String apartmentId = SharedPreferenceUtilities.getApartmentId(getContext());
                    // push() makes a new key under the apartment. That key is also stored as
                    // choreId, so each record carries its own key.
                    String newChoreId = databaseChoresReference.child(apartmentId).push().getKey();
                    newChore.choreId = newChoreId;
                    // The listeners are scoped to the activity, so they are dropped when the
                    // activity stops. Only a successful write closes the sheet; a failed one keeps
                    // it open with a message.
                    databaseChoresReference.child(apartmentId).child(newChoreId).setValue(newChore).addOnSuccessListener(getActivity(), unused -> {

                        // The sheet is dismissed only after the write has succeeded.
                        bottomSheetDialogAddNewChore.dismiss();

                        ((MainActivity)requireActivity()).hideProgressDialog();

                        // The whole list is reloaded from the database instead of adding the new
                        // chore to the adapter directly.
                        getChores();

                        Snackbar.make(
                                choresFragmentParentConstraintLayout,
                                "Chore added successfully!",
                                Snackbar.LENGTH_LONG).setBackgroundTint(getActivity().getResources().getColor(R.color.defaultPurple, getActivity().getResources().newTheme())).show();
                    }).addOnFailureListener(getActivity(), e -> {
                        ((MainActivity)requireActivity()).hideProgressDialog();
                        // On failure the sheet stays open with its input, so the user can submit
                        // again.
                        Toast.makeText(getContext(), "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
                    });
                }
            });

            // Shown only after every listener is attached, so no control is live before it is
            // wired.
            bottomSheetDialogAddNewChore.show();
        });

        // First load, run once per view creation.
        getChores();
    }

    /**
     * Loads all chores of the stored apartment once, ordered by key, which for push keys follows
     * creation order. It replaces listChores and rebuilds the adapter. On cancellation the
     * progress dialog is hidden and a message shown.
     */
    public void getChores() {
        // Display progress dialog
        ((MainActivity)requireActivity()).showProgressDialog();

        // Request update
        databaseChoresReference
                .child(SharedPreferenceUtilities.getApartmentId(getContext()))
                .orderByKey()
                .addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Clearing before refilling means each reload replaces the list instead of
                // appending to it.
                listChores.clear();

                if (snapshot.exists()) {
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                        // Get chore
                        Chore chore = dataSnapshot.getValue(Chore.class);

                        // Add chore to the list
                        listChores.add(chore);
                    }

                    // The label tracks whether the node has any children; an empty apartment shows
                    // it again.
                    textViewFragmentChoresNoChoresLabel.setVisibility(View.GONE);
                } else {
                    textViewFragmentChoresNoChoresLabel.setVisibility(View.VISIBLE);
                }

                // A new adapter is built over the refilled list every time.
                setupRecyclerView();

                // Hide progress
                ((MainActivity)requireActivity()).hideProgressDialog();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                ((MainActivity)requireActivity()).hideProgressDialog();
                // Progress is hidden and a toast shown; listChores and the adapter keep their
                // previous contents.
                Toast.makeText(getContext(), "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens a date picker starting on today's date. The chosen date goes into newChore.dateDue and
     * is shown on the sheet's due-date label.
     */
    public void openDatePicker() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), R.style.DatePickerDialog, (view, year1, month1, dayOfMonth1) -> {
            // Only the date fields change, so dateDue keeps the current clock time from
            // getInstance().
            calendar.set(year1, month1, dayOfMonth1);
            newChore.dateDue = calendar.getTime();

            // The picker's month starts at 0, so 1 is added: month1 = 2, dayOfMonth1 = 5 produces
            // ".../3/5".
            String date = year1 + "/" + (month1 + 1) + "/" + dayOfMonth1;

            textViewBottomSheetDialogAddChoreNoDueDateLabel.setText(date);
        }, year, month, dayOfMonth);

        //disable old dates
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

        datePickerDialog.show();
    }

    /**
     * Each call builds a new adapter and layout manager over listChores and attaches them,
     * replacing whatever the list showed before.
     */
    public void setupRecyclerView() {
        // Setup adapter
        adapterChores = new AdapterChores(
                getActivity(),
                listChores
        );

        // Setup layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

        // Setup recycler view
        recyclerViewFragmentChores.setLayoutManager(linearLayoutManager);
        recyclerViewFragmentChores.setItemAnimator(new DefaultItemAnimator());
        recyclerViewFragmentChores.setAdapter(adapterChores);
    }
}

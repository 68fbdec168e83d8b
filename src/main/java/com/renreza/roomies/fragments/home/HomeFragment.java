/*
 * Builds the home dashboard for the user's apartment: the roommates list, a short list of
 * complaints, counts of complaints, chores and expenses, and the apartment name. It also lets a
 * user file a complaint against a roommate, and lets the apartment's responsible user rename the
 * apartment. onResume calls setupView on every resume. setupView shows the activity's progress
 * dialog, reads the current user's record once and saves its apartment ID in shared preferences
 * before starting the five loaders, because each loader builds its Firebase query from that stored
 * ID. The loaders fill field-held ArrayLists that the two RecyclerView adapters wrap, and they
 * switch the empty-state labels. The complaint bottom sheet keeps the chosen roommate and the
 * assignee flag in fields until the complaint is saved.
 */
package com.renreza.roomies.fragments.home;

import android.app.AlertDialog;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.renreza.roomies.R;
import com.renreza.roomies.activities.MainActivity;
import com.renreza.roomies.adapters.AdapterComplaints;
import com.renreza.roomies.adapters.AdapterRoommates;
import com.renreza.roomies.models.Apartment;
import com.renreza.roomies.models.Complaint;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.Constants;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeFragment extends Fragment {

    // Firebase database:
    FirebaseDatabase firebaseDatabase;
    /**
     * Root references into the Realtime Database nodes users, chores, expenses, complaints and
     * apartments. The per-apartment nodes are addressed as node/<apartmentId>, and
     * databaseReferenceCurrentUser points at users/<uid>.
     */
    DatabaseReference databaseRoommatesReference, databaseUsersReference, databaseChoresReference, databaseExpensesReference, databaseComplaintsReference, databaseApartmentsReference, databaseReferenceCurrentUser;

    // Other variables:
    Complaint newComplaint;
    /**
     * listRoommates backs the roommates RecyclerView. listRoommatesComplaints is refilled each
     * time the assignee picker opens. Both hold apartment members other than the current user.
     */
    ArrayList<User> listRoommates, listRoommatesComplaints;
    /**
     * Backs the complaints RecyclerView and holds at most three entries, because the query in
     * getComplaints uses limitToLast(3).
     */
    ArrayList<Complaint> listComplaints;
    ArrayList<Bitmap> listImages;
    AdapterRoommates adapterRoommates;
    AdapterComplaints adapterComplaints;
    /**
     * currentUser comes from the single read in setupView. selectedRoommate is the user picked in
     * the assignee chooser, and its userId, fullName and numberOfComplaintsAgainstMe feed the new
     * complaint and the counter update.
     */
    User currentUser, selectedRoommate;
    /**
     * assigneeSelected and selectedRoommate outlive a single complaint dialog. The flag is reset in
     * setupView, when a new complaint dialog opens and by the remove or cancel actions.
     */
    boolean assigneeSelected;

    //Views:
    TextView textViewFragmentHomeApartmentName, textViewFragmentHomeNumberOfComplaints, fragmentHomeNoRoommatesYetTextView, textViewFragmentHomeNumberOfChores, textViewFragmentHomeNumberOfExpenses, addComplaintBottomSheetDialogAssigneeNameTextView, textViewFragmentHomeNoComplaintsLabel;
    ConstraintLayout fragmentHomeParentConstraintLayout, constraintLayoutFragmentHomeReportComplaints, constraintLayoutFragmentHomeReportChores, constraintLayoutFragmentHomeReportExpenses;
    RecyclerView recyclerViewFragmentHomeRoommates, recyclerViewFragmentHomeComplaints;
    ImageButton buttonFragmentHomeEditApartmentName;
    Button buttonFragmentHomeViewAllComplaints, buttonFragmentHomeAddNewComplaint, bottomSheetDialogChangeApartmentNameSaveButton, bottomSheetDialogChangeApartmentNameCancelButton;
    EditText bottomSheetDialogChangeApartmentNameEditText;
    BottomSheetDialog changeApartmentNameDialog;
    /**
     * Kept as a field because the profile-picture download finishes after the chooser dialog
     * closes, and its success callback sets the image on this view.
     */
    CircleImageView circleImageViewBottomSheetDialogAssignee;


    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Only inflates the layout, with attachToRoot false because the fragment manager adds the
     * view. Views are looked up and wired later, in setupView from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Resets all lists and the assignee state, then re-finds every view and re-registers every
     * click listener, so calling it on each resume leaves the screen in a fresh state. It must run
     * after the view exists, because it calls findViewById on the view passed in.
     */
    public void setupView(View view) {
        // Show the progress dialog:
        ((MainActivity) requireActivity()).showProgressDialog();

        listRoommates = new ArrayList<>();
        listRoommatesComplaints = new ArrayList<>();
        listComplaints = new ArrayList<>();
        listImages = new ArrayList<>();
        assigneeSelected = false;
        selectedRoommate = new User();

        // Initialise Firebase database fields:
        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseRoommatesReference = firebaseDatabase.getReference("users");
        // The user node is keyed by the UID stored in shared preferences, not by the value in any
        // live auth object.
        databaseReferenceCurrentUser = firebaseDatabase.getReference("users").child(SharedPreferenceUtilities.getUID(getContext()));

        // A one-time read, not a persistent listener. The loaders are started from inside it
        // because they read the apartment ID from shared preferences, and that ID is written on
        // the line just before them.
        databaseReferenceCurrentUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The reply can arrive after the fragment has been detached. Then getContext would
                // return null and requireActivity would throw, so the callback returns early.
                if (!isAdded()) return;
                currentUser = snapshot.getValue(User.class);

                // Save apartment ID in shared preferences for later use:
                SharedPreferenceUtilities.setApartmentId(currentUser.apartmentId, getContext());

                // Five independent one-time queries. Their callbacks may finish in any order, and
                // each one updates only its own views.
                getRoommates();
                getComplaints();
                getApartmentDetails();
                getNumberOfChores();
                getNumberOfExpenses();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        fragmentHomeParentConstraintLayout = view.findViewById(R.id.fragmentHomeParentConstraintLayout);

        // These are assigned after the current-user read is registered. Firebase delivers that
        // read's callback asynchronously on the main thread, so these fields are set before
        // getRoommates and the other loaders use them.
        databaseUsersReference = FirebaseDatabase.getInstance().getReference("users");
        databaseChoresReference = FirebaseDatabase.getInstance().getReference("chores");
        databaseExpensesReference = FirebaseDatabase.getInstance().getReference("expenses");
        databaseComplaintsReference = FirebaseDatabase.getInstance().getReference("complaints");
        databaseApartmentsReference = FirebaseDatabase.getInstance().getReference("apartments");

        fragmentHomeNoRoommatesYetTextView = view.findViewById(R.id.fragmentHomeNoRoommatesYetTextView);
        // The no-roommates label starts visible, and getRoommates hides it once at least one other
        // apartment member is found.
        fragmentHomeNoRoommatesYetTextView.setVisibility(View.VISIBLE);

        textViewFragmentHomeApartmentName = view.findViewById(R.id.textViewFragmentHomeApartmentName);
        // Shows the cached apartment name straight away. getApartmentDetails later replaces it
        // with the stored value and refreshes the cache.
        textViewFragmentHomeApartmentName.setText(SharedPreferenceUtilities.getApartmentName(getContext()));

        textViewFragmentHomeNumberOfComplaints = view.findViewById(R.id.textViewFragmentHomeNumberOfComplaints);

        textViewFragmentHomeNumberOfChores = view.findViewById(R.id.textViewFragmentHomeNumberOfChores);

        textViewFragmentHomeNumberOfExpenses = view.findViewById(R.id.textViewFragmentHomeNumberOfExpenses);

        textViewFragmentHomeNoComplaintsLabel = view.findViewById(R.id.textViewFragmentHomeNoComplaintsLabel);
        textViewFragmentHomeNoComplaintsLabel.setVisibility(View.VISIBLE);

        recyclerViewFragmentHomeRoommates = view.findViewById(R.id.recyclerViewFragmentHomeRoommates);

        recyclerViewFragmentHomeComplaints = view.findViewById(R.id.recyclerViewFragmentHomeComplaints);

        buttonFragmentHomeEditApartmentName = view.findViewById(R.id.buttonFragmentHomeEditApartmentName);
        // Hidden by default. getApartmentDetails shows it only when the apartment's
        // responsibleUserId equals the current UID.
        buttonFragmentHomeEditApartmentName.setVisibility(View.GONE);
        // Builds a new rename sheet on each tap. setCancelable(false) stops outside taps and back
        // presses from closing it, so the sheet closes only through the cancel button, the close
        // button or a successful save.
        buttonFragmentHomeEditApartmentName.setOnClickListener(v -> {
            changeApartmentNameDialog = new BottomSheetDialog(requireContext());
            changeApartmentNameDialog.setCancelable(false);
            changeApartmentNameDialog.setContentView(R.layout.bottom_sheet_dialog_change_apartment_name);

            bottomSheetDialogChangeApartmentNameEditText = changeApartmentNameDialog.findViewById(R.id.bottomSheetDialogChangeApartmentNameEditText);

            bottomSheetDialogChangeApartmentNameSaveButton = changeApartmentNameDialog.findViewById(R.id.bottomSheetDialogChangeApartmentNameSaveButton);
            bottomSheetDialogChangeApartmentNameSaveButton.setOnClickListener(view1 -> {
                String newApartmentName = bottomSheetDialogChangeApartmentNameEditText.getText().toString();

                // A name that Utilities.isEmpty rejects is ignored without any message, and the
                // sheet stays open.
                if (!Utilities.isEmpty(newApartmentName)) {
                    // Writes only the name child of apartments/<apartmentId>. On success the sheet
                    // closes and getApartmentDetails re-reads the record, which updates both the
                    // label and the cached name in shared preferences.
                    databaseApartmentsReference.child(SharedPreferenceUtilities.getApartmentId(getContext())).child(Constants.KEY_APARTMENT_NAME).setValue(newApartmentName).addOnSuccessListener(unused -> {
                        changeApartmentNameDialog.dismiss();
                        getApartmentDetails();
                        Snackbar successSnackbar = Snackbar.make(fragmentHomeParentConstraintLayout, "Apartment name successfully changed!", Snackbar.LENGTH_LONG);
                        successSnackbar.setBackgroundTint(getResources().getColor(R.color.defaultPurple, getResources().newTheme()));
                        successSnackbar.show();
                    });
                }
            });
            bottomSheetDialogChangeApartmentNameCancelButton = changeApartmentNameDialog.findViewById(R.id.bottomSheetDialogChangeApartmentNameCancelButton);
            bottomSheetDialogChangeApartmentNameCancelButton.setOnClickListener(view12 -> changeApartmentNameDialog.dismiss());
            ImageButton imageButtonBottomSheetDialogChangeApartmentNameCloseDialog = changeApartmentNameDialog.findViewById(R.id.imageButtonBottomSheetDialogChangeApartmentNameCloseDialog);
            imageButtonBottomSheetDialogChangeApartmentNameCloseDialog.setOnClickListener(view13 -> changeApartmentNameDialog.dismiss());
            changeApartmentNameDialog.show();
        });

        constraintLayoutFragmentHomeReportComplaints = view.findViewById(R.id.constraintLayoutFragmentHomeReportComplaints);
        // The complaints tile and the View all button both lead to viewAllComplaints. The chores
        // and expenses tiles switch tabs through the activity's bottom navigation.
        constraintLayoutFragmentHomeReportComplaints.setOnClickListener(view14 -> viewAllComplaints());

        constraintLayoutFragmentHomeReportChores = view.findViewById(R.id.constraintLayoutFragmentHomeReportChores);
        constraintLayoutFragmentHomeReportChores.setOnClickListener(view15 -> viewAllChores());

        constraintLayoutFragmentHomeReportExpenses = view.findViewById(R.id.constraintLayoutFragmentHomeReportExpenses);
        constraintLayoutFragmentHomeReportExpenses.setOnClickListener(view16 -> viewAllExpenses());

        buttonFragmentHomeViewAllComplaints = view.findViewById(R.id.buttonFragmentHomeViewAllComplaints);
        // Stays hidden until getComplaints finds at least one complaint for the apartment.
        buttonFragmentHomeViewAllComplaints.setVisibility(View.GONE);
        buttonFragmentHomeViewAllComplaints.setOnClickListener(v -> viewAllComplaints());

        buttonFragmentHomeAddNewComplaint = view.findViewById(R.id.buttonFragmentHomeAddNewComplaint);
        // Each tap starts a new Complaint object and a new sheet and clears assigneeSelected.
        // selectedRoommate keeps its previous value, but the save handler ignores it while the
        // flag is false.
        buttonFragmentHomeAddNewComplaint.setOnClickListener(view17 -> {
            newComplaint = new Complaint();
            assigneeSelected = false;
            BottomSheetDialog addComplaintBottomSheetDialog = new BottomSheetDialog(requireContext());
            addComplaintBottomSheetDialog.setContentView(R.layout.bottom_sheet_dialog_add_complaint);

            ImageButton imageButtonBottomSheetDialogAddComplaintCloseDialog = addComplaintBottomSheetDialog.findViewById(R.id.imageButtonBottomSheetDialogAddComplaintCloseDialog);
            imageButtonBottomSheetDialogAddComplaintCloseDialog.setOnClickListener(view1 -> addComplaintBottomSheetDialog.dismiss());

            EditText editTextBottomSheetDialogAddComplaintComplaintName = addComplaintBottomSheetDialog.findViewById(R.id.editTextBottomSheetDialogAddComplaintComplaintName);
            TextView textViewBottomSheetDialogComplaintNameError = addComplaintBottomSheetDialog.findViewById(R.id.textViewBottomSheetDialogComplaintNameError);
            textViewBottomSheetDialogComplaintNameError.setVisibility(View.GONE);
            EditText editTextBottomSheetDialogAddComplaintComplaintDescription = addComplaintBottomSheetDialog.findViewById(R.id.editTextBottomSheetDialogAddComplaintComplaintDescription);
            TextView textViewBottomSheetDialogComplaintDescriptionError = addComplaintBottomSheetDialog.findViewById(R.id.textViewBottomSheetDialogComplaintDescriptionError);
            textViewBottomSheetDialogComplaintDescriptionError.setVisibility(View.GONE);

            // Any key event on a field hides its error text and restores the normal background.
            // Returning false lets the EditText still handle the key itself.
            editTextBottomSheetDialogAddComplaintComplaintDescription.setOnKeyListener((view11, i, keyEvent) -> {
                textViewBottomSheetDialogComplaintDescriptionError.setVisibility(View.GONE);
                editTextBottomSheetDialogAddComplaintComplaintDescription.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner));
                return false;
            });

            editTextBottomSheetDialogAddComplaintComplaintName.setOnKeyListener((view12, i, keyEvent) -> {
                textViewBottomSheetDialogComplaintNameError.setVisibility(View.GONE);
                editTextBottomSheetDialogAddComplaintComplaintName.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner));
                return false;
            });

            circleImageViewBottomSheetDialogAssignee = addComplaintBottomSheetDialog.findViewById(R.id.circleImageViewBottomSheetDialogAssigneeAddComplaint);
            addComplaintBottomSheetDialogAssigneeNameTextView = addComplaintBottomSheetDialog.findViewById(R.id.addComplaintBottomSheetDialogAssigneeNameTextView);

            LinearLayout linearLayoutBottomSheetDialogAssignee = addComplaintBottomSheetDialog.findViewById(R.id.linearLayoutBottomSheetDialogAssigneeAddComplaint);
            // The sheet opens in the no-assignee state: the add-assignee row is shown and the
            // assigned-roommate row is hidden.
            linearLayoutBottomSheetDialogAssignee.setVisibility(View.VISIBLE);

            ConstraintLayout constraintLayoutBottomSheetDialogAssigneeSet = addComplaintBottomSheetDialog.findViewById(R.id.constraintLayoutBottomSheetDialogAssigneeSetAddComplaint);
            constraintLayoutBottomSheetDialogAssigneeSet.setVisibility(View.GONE);

            ImageButton imageButtonBottomSheetDialogAddComplaintRemoveAssignee = addComplaintBottomSheetDialog.findViewById(R.id.imageButtonBottomSheetDialogAddComplaintRemoveAssignee);
            // Removing the assignee clears the flag, swaps the two rows back, and re-anchors the
            // due-date row under the add-assignee row with a 24 dp gap.
            imageButtonBottomSheetDialogAddComplaintRemoveAssignee.setOnClickListener(view110 -> {
                assigneeSelected = false;
                constraintLayoutBottomSheetDialogAssigneeSet.setVisibility(View.GONE);
                linearLayoutBottomSheetDialogAssignee.setVisibility(View.VISIBLE);

                // Move the due date LinearLayout back up to the previous position:
                ConstraintSet constraintSet = new ConstraintSet();
                ConstraintLayout constraintLayout = addComplaintBottomSheetDialog.findViewById(R.id.constraintLayoutBottomSheetDialogAddComplaint);
                constraintSet.clone(constraintLayout);
                // The old top constraint is cleared before the new one is connected, so the
                // due-date row is anchored to one view only.
                constraintSet.clear(R.id.linearLayoutBottomSheetDialogDueDate, ConstraintSet.TOP);
                constraintSet.connect(R.id.linearLayoutBottomSheetDialogDueDate, ConstraintSet.TOP, R.id.linearLayoutBottomSheetDialogAssigneeAddComplaint, ConstraintSet.BOTTOM, Utilities.dpToPx(24, getContext()));
                constraintSet.applyTo(constraintLayout);
            });

            Button buttonBottomSheetDialogAddComplaintAddAssignee = addComplaintBottomSheetDialog.findViewById(R.id.buttonBottomSheetDialogAddComplaintAddAssignee);
            // Queries the users whose apartmentId matches the stored one, on each tap, so the
            // picker reflects current membership. The current user is filtered out by comparing
            // userId with the stored UID.
            buttonBottomSheetDialogAddComplaintAddAssignee.setOnClickListener(view13 -> {
                // Check and get the number of roommates:
                databaseRoommatesReference.orderByChild("apartmentId").equalTo(SharedPreferenceUtilities.getApartmentId(getContext())).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        listRoommatesComplaints.clear();
                        // If the query returns no users at all, not even the current user, no
                        // dialog is shown.
                        if (snapshot.exists()) {
                            User user;

                            for (DataSnapshot userSnapshot : snapshot.getChildren()) {
                                user = userSnapshot.getValue(User.class);

                                if (!user.userId.equals(SharedPreferenceUtilities.getUID(getContext()))) {
                                    listRoommatesComplaints.add(user);
                                }
                            }

                            // Check number of roommates:
                            if (listRoommatesComplaints.size() > 0) {
                                // Show alert dialog to choose roommate:
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DatePickerDialog);
                                builder.setTitle("Select roommate");
                                String[] items;

                                List<String> itemList = new ArrayList<>();

                                for (User roommate : listRoommatesComplaints) {
                                    itemList.add(roommate.fullName);
                                }

                                items = itemList.toArray(new String[itemList.size()]);

                                // The first name is preselected and no item listener is set. The
                                // choice is read from the ListView when Select is pressed. For
                                // example, with roommates [A, B] where B is tapped, the checked
                                // position is 1 and selectedRoommate becomes B.
                                builder.setSingleChoiceItems(items, 0, null).setPositiveButton("Select", (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                    AlertDialog dialog = (AlertDialog) dialogInterface;
                                    int selectedPosition = dialog.getListView().getCheckedItemPosition();
                                    // A negative checked position, which means nothing is checked,
                                    // falls back to the first roommate.
                                    if (selectedPosition < 0) {
                                        selectedPosition = 0;
                                    }
                                    selectedRoommate = listRoommatesComplaints.get(selectedPosition);

                                    // Get the image from Firebase storage:
                                    File localProfilePicture = null;
                                    try {
                                        // If the temporary file cannot be created, the handler
                                        // returns before assigneeSelected is set, so no assignee
                                        // is recorded for this choice.
                                        localProfilePicture = File.createTempFile("profilePhotoRoommate", "jpg");
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    String localProfilePicturePath = localProfilePicture.getPath();
                                    // Downloads userPhotos/<userId>/profilePicture.jpg into the
                                    // temporary file. On success the file is decoded and shown in
                                    // the assignee avatar. On failure the avatar keeps whatever
                                    // image it already had.
                                    FirebaseStorage.getInstance().getReference().child("userPhotos/" + selectedRoommate.userId + "/profilePicture.jpg").getFile(localProfilePicture).addOnSuccessListener(taskSnapshot -> {
                                        File imageFile = new File(localProfilePicturePath);
                                        if (imageFile.exists()) {
                                            Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                                            circleImageViewBottomSheetDialogAssignee.setImageBitmap(myBitmap);
                                        }
                                    }).addOnFailureListener(e -> {

                                    });

                                    // The flag and the assigned row are set straight away, without
                                    // waiting for the photo download.
                                    assigneeSelected = true;

                                    addComplaintBottomSheetDialogAssigneeNameTextView.setText(selectedRoommate.fullName);

                                    linearLayoutBottomSheetDialogAssignee.setVisibility(View.GONE);
                                    constraintLayoutBottomSheetDialogAssigneeSet.setVisibility(View.VISIBLE);

                                    // Move the due date linear layout down to make space for the layout
                                    ConstraintSet constraintSet = new ConstraintSet();
                                    ConstraintLayout constraintLayout = addComplaintBottomSheetDialog.findViewById(R.id.constraintLayoutBottomSheetDialogAddComplaint);
                                    constraintSet.clone(constraintLayout);
                                    constraintSet.clear(R.id.linearLayoutBottomSheetDialogDueDate, ConstraintSet.TOP);
                                    constraintSet.connect(R.id.linearLayoutBottomSheetDialogDueDate, ConstraintSet.TOP, R.id.constraintLayoutBottomSheetDialogAssigneeSetAddComplaint, ConstraintSet.BOTTOM, Utilities.dpToPx(24, getContext()));
                                    constraintSet.applyTo(constraintLayout);
                                });

                                builder.setNegativeButton("Cancel", (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                    assigneeSelected = false;
                                });
                                builder.show();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DatePickerDialog);
                                builder.setMessage("You can't file a complaint against yourself.");
                                builder.setTitle("Sorry, no roommates found");

                                builder.setPositiveButton("OK", (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                });

                                builder.show();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            });

            Button buttonBottomSheetDialogAddComplaintAddNewComplaint = addComplaintBottomSheetDialog.findViewById(R.id.buttonBottomSheetDialogAddComplaintAddNewComplaint);
            // Both field checks always run, so each empty field shows its own error. For example,
            // with an assignee chosen, an empty name and a filled description, only the name error
            // appears and nothing is saved.
            buttonBottomSheetDialogAddComplaintAddNewComplaint.setOnClickListener(view18 -> {
                // A complaint needs an assignee, a name and a description:
                boolean validStatus = assigneeSelected;

                // Get all the values of the inputs:
                String complaintName = editTextBottomSheetDialogAddComplaintComplaintName.getText().toString();
                String complaintDescription = editTextBottomSheetDialogAddComplaintComplaintDescription.getText().toString();

                if (Utilities.isEmpty(complaintName)) {
                    textViewBottomSheetDialogComplaintNameError.setVisibility(View.VISIBLE);
                    editTextBottomSheetDialogAddComplaintComplaintName.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner_error));
                    validStatus = false;
                }

                if (Utilities.isEmpty(complaintDescription)) {
                    textViewBottomSheetDialogComplaintDescriptionError.setVisibility(View.VISIBLE);
                    editTextBottomSheetDialogAddComplaintComplaintDescription.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner_error));
                    validStatus = false;
                }

                if (validStatus) {
                    // The creator's ID and name come from shared preferences, and the target's ID
                    // and name come from selectedRoommate as picked in the chooser.
                    newComplaint.createdByUserId = SharedPreferenceUtilities.getUID(getContext());
                    newComplaint.createdByUserName = SharedPreferenceUtilities.getFullName(getContext());
                    newComplaint.dateCreated = new Date();

                    newComplaint.complaintAgainstUserId = selectedRoommate.userId;
                    newComplaint.complaintAgainstUserName = selectedRoommate.fullName;
                    newComplaint.complaintName = complaintName;
                    newComplaint.complaintDescription = complaintDescription;

                    String apartmentId = SharedPreferenceUtilities.getApartmentId(getContext());
                    // push().getKey() makes a unique key on the device without writing anything.
                    // The same key is stored inside the complaint and used as its child name under
                    // complaints/<apartmentId>.
                    newComplaint.complaintId = databaseComplaintsReference.child(apartmentId).push().getKey();

                    // Update the complaint counters of the submitting user and the user complained about:
                    databaseUsersReference.child(SharedPreferenceUtilities.getUID(getContext())).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            User user = snapshot.getValue(User.class);
                            int numberOfComplaintsSubmitted = user.numberOfComplaintsSubmitted;
                            numberOfComplaintsSubmitted++;

                            databaseUsersReference.child(SharedPreferenceUtilities.getUID(getContext())).child("numberOfComplaintsSubmitted").setValue(numberOfComplaintsSubmitted).addOnSuccessListener(unused -> databaseUsersReference.child(selectedRoommate.userId).child("numberOfComplaintsAgainstMe").setValue(selectedRoommate.numberOfComplaintsAgainstMe + 1).addOnSuccessListener(unused1 -> {
                            }));
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });

                    // Save the complaint in the Firebase database:
                    databaseComplaintsReference.child(apartmentId).child(newComplaint.complaintId).setValue(newComplaint).addOnCompleteListener(task -> {
                        getComplaints();
                        addComplaintBottomSheetDialog.dismiss();
                    });
                }
            });

            addComplaintBottomSheetDialog.show();
        });

        // Attaches adapters over the lists, which setupView has just reset to empty, so both
        // RecyclerViews have an adapter before any data arrives.
        setupRecyclerViewComplaints();
        setupRecyclerViewRoommates();
    }

    /**
     * Runs two queries on complaints/<apartmentId>. One fills the list with at most three entries,
     * and the other counts every complaint. With 5 stored complaints, the list shows 3 rows and
     * the counter shows 5.
     */
    public void getComplaints() {
        // The list is cleared here and again inside the callback. The second clear keeps
        // overlapping calls, such as a save during a resume, from adding the same rows twice.
        listComplaints.clear();

        // Get the latest 3 complaints only:
        databaseComplaintsReference.child(SharedPreferenceUtilities.getApartmentId(getContext())).orderByChild("dateCreated").limitToLast(3).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                listComplaints.clear();
                if (snapshot.exists()) {
                    Complaint complaint;
                    for (DataSnapshot snap : snapshot.getChildren()) {
                        complaint = snap.getValue(Complaint.class);
                        listComplaints.add(complaint);
                    }
                    textViewFragmentHomeNoComplaintsLabel.setVisibility(View.GONE);
                    buttonFragmentHomeViewAllComplaints.setVisibility(View.VISIBLE);
                    // Builds a new adapter over the same list and then notifies it. The second
                    // step is redundant with the first but harmless.
                    setupRecyclerViewComplaints();
                    adapterComplaints.notifyDataSetChanged();
                } else {
                    // When the apartment has no complaints, the counter is set to 0 here as well
                    // as in the count query, and the list is left empty.
                    textViewFragmentHomeNumberOfComplaints.setText("0");
                    buttonFragmentHomeViewAllComplaints.setVisibility(View.GONE);
                    textViewFragmentHomeNoComplaintsLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // Count all the complaints:
        databaseComplaintsReference.child(SharedPreferenceUtilities.getApartmentId(getContext())).orderByChild("dateCreated").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    textViewFragmentHomeNumberOfComplaints.setText(String.valueOf(snapshot.getChildrenCount()));
                } else {
                    textViewFragmentHomeNumberOfComplaints.setText("0");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Loads every user whose apartmentId matches and keeps everyone except the current user. The
     * no-roommates label stays visible when the only match is the current user.
     */
    public void getRoommates() {
        databaseUsersReference.orderByChild("apartmentId").equalTo(SharedPreferenceUtilities.getApartmentId(getContext())).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!isAdded()) return;
                listRoommates.clear();
                if (snapshot.exists()) {
                    User user;
                    for (DataSnapshot snap : snapshot.getChildren()) {
                        user = snap.getValue(User.class);

                        // Don't add the current user as a roommate to the list:
                        if (!user.userId.equals(SharedPreferenceUtilities.getUID(getContext()))) {
                            listRoommates.add(user);
                        }
                    }
                    if (listRoommates.size() == 0) {
                        fragmentHomeNoRoommatesYetTextView.setVisibility(View.VISIBLE);
                    } else {
                        fragmentHomeNoRoommatesYetTextView.setVisibility(View.GONE);
                    }
                    // Rebuilds the roommates adapter over the refreshed list so the RecyclerView
                    // shows the new rows.
                    setupRecyclerViewRoommates();
                } else {
                    fragmentHomeNoRoommatesYetTextView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Reads apartments/<apartmentId> once. It caches the name and the responsible user's ID in
     * shared preferences, updates the label, and decides whether the rename button is visible.
     */
    public void getApartmentDetails() {
        databaseApartmentsReference.child(SharedPreferenceUtilities.getApartmentId(getContext())).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!isAdded()) return;
                // Get the apartment:
                Apartment apartment = snapshot.getValue(Apartment.class);

                // If the record is missing, the label keeps the cached name and the rename button
                // keeps its current visibility.
                if (apartment != null) {
                    // Set the shared preferences:
                    SharedPreferenceUtilities.setApartmentName(apartment.apartmentName, getContext());
                    SharedPreferenceUtilities.setApartmentResponsibleUserId(apartment.responsibleUserId, getContext());

                    // Set the right apartment name:
                    textViewFragmentHomeApartmentName.setText(apartment.apartmentName);

                    // Check if the edit apartment name button should be shown:
                    if (apartment.responsibleUserId.equals(SharedPreferenceUtilities.getUID(getContext()))) {
                        buttonFragmentHomeEditApartmentName.setVisibility(View.VISIBLE);
                    } else {
                        buttonFragmentHomeEditApartmentName.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Counts the direct children of chores/<apartmentId> and shows 0 when the node does not exist.
     */
    public void getNumberOfChores() {
        databaseChoresReference.child(SharedPreferenceUtilities.getApartmentId(getContext())).orderByKey().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    textViewFragmentHomeNumberOfChores.setText(String.valueOf(snapshot.getChildrenCount()));
                } else {
                    textViewFragmentHomeNumberOfChores.setText("0");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Counts the direct children of expenses/<apartmentId> and shows 0 when the node does not
     * exist. This callback is where the progress dialog opened in setupView gets hidden.
     */
    public void getNumberOfExpenses() {
        databaseExpensesReference.child(SharedPreferenceUtilities.getApartmentId(getContext())).orderByKey().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!isAdded()) return;
                if (snapshot.exists()) {
                    textViewFragmentHomeNumberOfExpenses.setText(String.valueOf(snapshot.getChildrenCount()));
                } else {
                    textViewFragmentHomeNumberOfExpenses.setText("0");
                }
                ((MainActivity) requireActivity()).hideProgressDialog();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Sets the toolbar title first, then asks MainActivity to switch to its full complaints
     * screen.
     */
    public void viewAllComplaints() {
        ((MainActivity) requireActivity()).setToolbarTitle("Complaints");
        ((MainActivity) requireActivity()).viewAllComplaints();
    }

    /**
     * Selecting the expenses item on the activity's bottom navigation lets the activity's own
     * item-selection handling switch screens.
     */
    public void viewAllExpenses() {
        ((MainActivity) requireActivity()).bottomNavigationMainActivity.setSelectedItemId(R.id.navigation_expenses);
        ((MainActivity) requireActivity()).bottomNavigationMainActivity.setSelected(true);
    }

    /**
     * Works the same way as viewAllExpenses, but selects the chores item.
     */
    public void viewAllChores() {
        ((MainActivity) requireActivity()).bottomNavigationMainActivity.setSelectedItemId(R.id.navigation_chores);
        ((MainActivity) requireActivity()).bottomNavigationMainActivity.setSelected(true);
    }

    /**
     * Each call makes a new AdapterComplaints over the same listComplaints instance, along with a
     * new layout manager and item animator.
     */
    public void setupRecyclerViewComplaints() {
        adapterComplaints = new AdapterComplaints(getActivity(), listComplaints);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewFragmentHomeComplaints.setLayoutManager(linearLayoutManager);
        recyclerViewFragmentHomeComplaints.setItemAnimator(new DefaultItemAnimator());
        recyclerViewFragmentHomeComplaints.setAdapter(adapterComplaints);
    }

    /**
     * Each call makes a new AdapterRoommates over the same listRoommates instance, so later
     * changes to the list show up after a notify or another setup call.
     */
    public void setupRecyclerViewRoommates() {
        adapterRoommates = new AdapterRoommates(getActivity(), listRoommates);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewFragmentHomeRoommates.setLayoutManager(linearLayoutManager);
        recyclerViewFragmentHomeRoommates.setItemAnimator(new DefaultItemAnimator());
        recyclerViewFragmentHomeRoommates.setAdapter(adapterRoommates);
    }

    /**
     * Runs the whole setup and all the Firebase reads on every resume, for example when returning
     * from another screen. Lists, the assignee state and the progress dialog therefore restart
     * each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupView(requireView());
    }
}

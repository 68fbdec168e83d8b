/*
 * Shows one room of an apartment: its name, up to three of its latest notes, and the other users
 * assigned to the same room, all read from the Firebase Realtime Database nodes "rooms",
 * "roomNotes" and "users". onCreateView inflates the layout and calls setupView, which finds the
 * views, wires the rename-room and add-note bottom sheets, and starts three one-time reads whose
 * callbacks fill shared lists and rebuild the adapters. onResume calls setupView again, so every
 * resume repeats the whole setup and refetch. Apartment id, room id, user id and names come from
 * SharedPreferenceUtilities, which also caches the room name between reads.
 */
package com.renreza.roomies.fragments.home;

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
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renreza.roomies.R;
import com.renreza.roomies.activities.MainActivity;
import com.renreza.roomies.adapters.AdapterRoomNotes;
import com.renreza.roomies.adapters.AdapterRoommates;
import com.renreza.roomies.models.Room;
import com.renreza.roomies.models.RoomNote;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.Constants;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.util.ArrayList;
import java.util.Date;

/**
 * Every handler casts requireActivity() to MainActivity for its progress dialog, toolbar and
 * navigation, so hosting this fragment in any other activity throws ClassCastException at the
 * first such call.
 */
public class RoomFragment extends Fragment {

    // View components
    ConstraintLayout roomFragmentParentConstraintLayout;
    /**
     * Empty-state labels; both start visible in setupView and are hidden only by a fetch that
     * finds data.
     */
    TextView textViewFragmentRoomRoomName,textViewFragmentRoomNoNotesLabel;
    TextView fragmentRoomNoRoommatesYetTextView;
    Button buttonFragmentRoomViewAllNotes, buttonFragmentRoomAddNewNote;
    RecyclerView recyclerViewFragmentRoomNotes, recyclerViewFragmentRoomRoommates;

    /**
     * Rename button and the rename sheet's widgets; the dialog and its widget fields are
     * reassigned on every click of the button, so they always refer to the latest sheet.
     */
    ImageButton buttonFragmentRoomEditRoom;
    BottomSheetDialog changeRoomNameDialog;
    EditText bottomSheetDialogChangeRoomNameEditText;
    Button bottomSheetDialogChangeRoomNameSaveButton, bottomSheetDialogChangeRoomNameCancelButton;


    // List data
    ArrayList<RoomNote> listRoomNotes;
    /**
     * Backing lists handed to the adapters; setupView replaces them with new instances, and each
     * fetch clears and refills them before building a new adapter over them.
     */
    ArrayList<User> listRoommates;
    // Adapters
    AdapterRoomNotes adapterRoomNotes;
    /**
     * Rebuilt after every fetch rather than notified, so each adapter always wraps the current
     * list instance.
     */
    AdapterRoommates adapterRoommates;
    // Other
    RoomNote newNote;

    // Database references

    DatabaseReference roomNotesDatabaseReference;
    /**
     * Paths used below are rooms/{apartmentId}/{roomId},
     * roomNotes/{apartmentId}/{roomId}/{noteId}, and users filtered by their apartmentId child.
     */
    DatabaseReference roomDatabaseReference;
    DatabaseReference roommatesDatabaseReference;

    /**
     * Adds nothing beyond the superclass; all view setup runs from onCreateView.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_room, container, false);
        // Fragment lifecycle runs onResume right after the view is created, so on first display
        // setupView runs here and then again from onResume.
        setupView(rootView);
        return rootView;
    }

    /**
     * Re-running this rebuilds lists, database references, click listeners and view lookups from
     * scratch, then reloads the room name if not cached, the roommates and the notes.
     */
    public void setupView(View rootView){

        ((MainActivity) requireActivity()).showProgressDialog();

        // Fresh lists here mean adapters from a previous call keep the old lists until the new
        // fetch callbacks install new adapters.
        listRoomNotes = new ArrayList<>();
        listRoommates = new ArrayList<>();

        roomDatabaseReference = FirebaseDatabase.getInstance().getReference("rooms");
        roomNotesDatabaseReference = FirebaseDatabase.getInstance().getReference("roomNotes");
        roommatesDatabaseReference = FirebaseDatabase.getInstance().getReference("users");


        roomFragmentParentConstraintLayout = rootView.findViewById(R.id.roomFragmentParentConstraintLayout);

        buttonFragmentRoomEditRoom = rootView.findViewById(R.id.buttonFragmentRoomEditRoomName);
        // A new non-cancelable sheet is built per click, so back presses and outside touches do
        // not close it; only Cancel, the close icon or a successful save dismiss it.
        buttonFragmentRoomEditRoom.setOnClickListener(v->{
            changeRoomNameDialog = new BottomSheetDialog(requireContext());
            changeRoomNameDialog.setContentView(R.layout.bottom_sheet_dialog_change_room_name);
            changeRoomNameDialog.setCancelable(false);

            bottomSheetDialogChangeRoomNameEditText = changeRoomNameDialog.findViewById(R.id.bottomSheetDialogChangeRoomNameEditText);
            bottomSheetDialogChangeRoomNameSaveButton = changeRoomNameDialog.findViewById(R.id.bottomSheetDialogChangeRoomNameSaveButton);
            bottomSheetDialogChangeRoomNameSaveButton.setOnClickListener(v1->{
                String newRoomName = bottomSheetDialogChangeRoomNameEditText.getText().toString();

                // When Utilities.isEmpty reports the name empty the click does nothing and shows
                // no error.
                if(!Utilities.isEmpty(newRoomName)){
                    ((MainActivity) requireActivity()).showProgressDialog();
                    // Writes only the child named by Constants.KEY_ROOM_NAME under
                    // rooms/{apartmentId}/{roomId}, leaving the room's other fields untouched.
                    roomDatabaseReference.child(SharedPreferenceUtilities.getApartmentId(getContext()))
                            .child(SharedPreferenceUtilities.getRoomId(getContext()))
                            .child(Constants.KEY_ROOM_NAME)
                            .setValue(newRoomName)
                            .addOnSuccessListener(unused -> {
                                ((MainActivity) requireActivity()).hideProgressDialog();
                                // On success the sheet closes, the new name is cached, and
                                // getRoomInfo rereads the room from the server to set the title
                                // text.
                                changeRoomNameDialog.dismiss();
                                SharedPreferenceUtilities.setRoomName(newRoomName, getContext());
                                getRoomInfo();
                                Snackbar mySnackbar = Snackbar.make(roomFragmentParentConstraintLayout,
                                        "Room name successfully changed!", Snackbar.LENGTH_LONG);
                                // Tints the confirmation snackbar with the app's purple, resolved
                                // against a fresh theme from the fragment's resources.
                                mySnackbar.setBackgroundTint(getResources().getColor(R.color.defaultPurple, getResources().newTheme()));
                                mySnackbar.show();
                            })
                            .addOnFailureListener(e -> {
                                ((MainActivity) requireActivity()).hideProgressDialog();
                                // The sheet stays open on failure, so the typed name remains
                                // available for another try.
                                Toast.makeText(getContext(), "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
                            });
                }
            });
            bottomSheetDialogChangeRoomNameCancelButton =  changeRoomNameDialog.findViewById(R.id.bottomSheetDialogChangeRoomNameCancelButton);
            bottomSheetDialogChangeRoomNameCancelButton.setOnClickListener(v1->{
                changeRoomNameDialog.dismiss();
            });
            ImageButton imageButtonBottomSheetDialogChangeRoomNameCloseDialog = changeRoomNameDialog.findViewById(R.id.imageButtonBottomSheetDialogChangeRoomNameCloseDialog);
            imageButtonBottomSheetDialogChangeRoomNameCloseDialog.setOnClickListener(v1->{
                changeRoomNameDialog.dismiss();
            });
            changeRoomNameDialog.show();
        });

        textViewFragmentRoomRoomName = rootView.findViewById(R.id.textViewFragmentRoomRoomName);
        fragmentRoomNoRoommatesYetTextView = rootView.findViewById(R.id.fragmentRoomNoRoommatesYetTextView);
        // Visible until getRoommates finds at least one other user in this room.
        fragmentRoomNoRoommatesYetTextView.setVisibility(View.VISIBLE);

        textViewFragmentRoomNoNotesLabel = rootView.findViewById(R.id.textViewFragmentRoomNoNotesLabel);
        textViewFragmentRoomNoNotesLabel.setVisibility(View.VISIBLE);

        recyclerViewFragmentRoomNotes = rootView.findViewById(R.id.recyclerViewFragmentRoomNotes);
        recyclerViewFragmentRoomRoommates = rootView.findViewById(R.id.recyclerViewFragmentRoomRoommates);

        buttonFragmentRoomAddNewNote = rootView.findViewById(R.id.buttonFragmentRoomAddNewNote);
        buttonFragmentRoomAddNewNote.setOnClickListener(v->{

            // A fresh note object per opened sheet, so fields set by an earlier submission never
            // carry over.
            newNote = new RoomNote();

            BottomSheetDialog addRoomNoteDialog = new BottomSheetDialog(requireContext());
            addRoomNoteDialog.setContentView(R.layout.bottom_sheet_dialog_add_room_note);

            ImageButton imageButtonBottomSheetDialogAddRoomNoteCloseDialog = addRoomNoteDialog.findViewById(R.id.imageButtonBottomSheetDialogAddRoomNoteCloseDialog);
            imageButtonBottomSheetDialogAddRoomNoteCloseDialog.setOnClickListener(v1->{
                addRoomNoteDialog.dismiss();
            });
            EditText editTextBottomSheetDialogAddRoomNoteRoomNoteName = addRoomNoteDialog.findViewById(R.id.editTextBottomSheetDialogAddRoomNoteRoomNoteName);
            TextView textViewBottomSheetDialogRoomNoteNameError = addRoomNoteDialog.findViewById(R.id.textViewBottomSheetDialogRoomNoteNameError);
            // Both error labels start hidden and appear only after a failed submit.
            textViewBottomSheetDialogRoomNoteNameError.setVisibility(View.GONE);
            EditText editTextBottomSheetDialogAddRoomNoteRoomNoteDescription = addRoomNoteDialog.findViewById(R.id.editTextBottomSheetDialogAddRoomNoteRoomNoteDescription);
            TextView textViewBottomSheetDialogRoomNoteDescriptionError = addRoomNoteDialog.findViewById(R.id.textViewBottomSheetDialogRoomNoteDescriptionError);
            textViewBottomSheetDialogRoomNoteDescriptionError.setVisibility(View.GONE);

            // Typing into a field clears its error state
            editTextBottomSheetDialogAddRoomNoteRoomNoteDescription.setOnKeyListener((v1, keyCode, event) -> {
                textViewBottomSheetDialogRoomNoteDescriptionError.setVisibility(View.GONE);
                // Any key event on the field resets its error styling; returning false lets the
                // key still reach the EditText so the typed character is kept.
                editTextBottomSheetDialogAddRoomNoteRoomNoteDescription.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner));
                return false;
            });
            editTextBottomSheetDialogAddRoomNoteRoomNoteName.setOnKeyListener((v1, keyCode, event) -> {
                textViewBottomSheetDialogRoomNoteNameError.setVisibility(View.GONE);
                editTextBottomSheetDialogAddRoomNoteRoomNoteName.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner));
                return false;
            });

            Button buttonBottomSheetDialogAddRoomNoteAddNewNote = addRoomNoteDialog.findViewById(R.id.buttonBottomSheetDialogAddRoomNoteAddNewNote);
            buttonBottomSheetDialogAddRoomNoteAddNewNote.setOnClickListener(v1->{
                String noteName = editTextBottomSheetDialogAddRoomNoteRoomNoteName.getText().toString();
                String noteDescription = editTextBottomSheetDialogAddRoomNoteRoomNoteDescription.getText().toString();

                // Both fields are checked independently, so an empty name and an empty description
                // show both errors at once; for example a name of "Rent" with an empty description
                // marks only the description and writes nothing.
                boolean isAllValid = true;

                if(Utilities.isEmpty(noteName)){
                    isAllValid = false;
                    textViewBottomSheetDialogRoomNoteNameError.setVisibility(View.VISIBLE);
                    editTextBottomSheetDialogAddRoomNoteRoomNoteName.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner_error));
                }
                if(Utilities.isEmpty(noteDescription)){
                    isAllValid = false;
                    textViewBottomSheetDialogRoomNoteDescriptionError.setVisibility(View.VISIBLE);
                    editTextBottomSheetDialogAddRoomNoteRoomNoteDescription.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner_error));
                }

                if(isAllValid){

                    ((MainActivity) requireActivity()).showProgressDialog();
                    // Every note path is keyed first by apartment, then by room.
                    String apartmentId = SharedPreferenceUtilities.getApartmentId(getContext());

                    newNote.dateCreated = new Date();
                    newNote.createdByUserId = SharedPreferenceUtilities.getUID(getContext());
                    newNote.createdByUserName = SharedPreferenceUtilities.getFullName(getContext());
                    newNote.noteDescription = noteDescription;
                    newNote.noteName = noteName;
                    newNote.roomId = SharedPreferenceUtilities.getRoomId(getContext());
                    // push().getKey() creates a unique, time-ordered key on the client without
                    // writing anything; it becomes both noteId and the child path, and its
                    // ordering is what lets limitToLast(3) in getRoomNotes return the newest
                    // notes.
                    newNote.noteId =  roomNotesDatabaseReference.child(apartmentId).child(newNote.roomId).push().getKey();
                    // addOnCompleteListener fires on success and failure alike, so the sheet
                    // closes and the notes reload either way, with no error message on a failed
                    // write.
                    roomNotesDatabaseReference.child(apartmentId).child(newNote.roomId).child(newNote.noteId)
                            .setValue(newNote)
                            .addOnCompleteListener(task -> {
                                ((MainActivity) requireActivity()).hideProgressDialog();
                                getRoomNotes();
                                addRoomNoteDialog.dismiss();
                            });
                }
            });
            addRoomNoteDialog.show();

        });

        buttonFragmentRoomViewAllNotes = rootView.findViewById(R.id.buttonFragmentRoomViewAllNotes);
        // Only sets the toolbar title and hands navigation to MainActivity.viewAllRoomNotes.
        buttonFragmentRoomViewAllNotes.setOnClickListener(v->{
            ((MainActivity) requireActivity()).setToolbarTitle("Notes");
            ((MainActivity) requireActivity()).viewAllRoomNotes();
        });


        // A cached room name is shown directly; only when the cache returns null is the room read
        // from "rooms", which then fills the cache.
        if((SharedPreferenceUtilities.getRoomName(getContext()) == null)){
            getRoomInfo();
        }else{
            textViewFragmentRoomRoomName.setText(SharedPreferenceUtilities.getRoomName(getContext()));
        }

        // Both reads start without waiting on each other, so their callbacks may arrive in either
        // order; each updates only its own list, label and RecyclerView.
        getRoommates();
        getRoomNotes();
    }

    /**
     * One-time read of rooms/{apartmentId}/{roomId}; it is called when the name is not cached and
     * after a successful rename.
     */
    public void getRoomInfo(){
        ((MainActivity) requireActivity()).showProgressDialog();
        roomDatabaseReference.child(SharedPreferenceUtilities.getApartmentId(getContext()))
                .child(SharedPreferenceUtilities.getRoomId(getContext()))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // A missing room node yields null, in which case neither the cache nor the
                        // title changes.
                        Room room = snapshot.getValue(Room.class);
                        ((MainActivity) requireActivity()).hideProgressDialog();
                        if(room != null){
                            SharedPreferenceUtilities.setRoomName(room.roomName,getContext());
                            textViewFragmentRoomRoomName.setText(room.roomName);
                        }

                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        ((MainActivity) requireActivity()).hideProgressDialog();
                        Toast.makeText(getContext(), "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * One-time read of this room's notes, limited to the last three by key, which are the three
     * most recently pushed.
     */
    public void getRoomNotes(){

        ((MainActivity) requireActivity()).showProgressDialog();
        // Only the three most recent notes are shown here
        roomNotesDatabaseReference.child(SharedPreferenceUtilities.getApartmentId(getContext()))
                .child(SharedPreferenceUtilities.getRoomId(getContext()))
                .limitToLast(3).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Clearing first keeps repeated calls from appending duplicates to the
                        // shared list.
                        listRoomNotes.clear();
                        ((MainActivity) requireActivity()).hideProgressDialog();
                        // With no notes the label shows and the adapter is still rebuilt, so the
                        // RecyclerView drops any notes it displayed before.
                        if(snapshot.exists()){
                            for (DataSnapshot item: snapshot.getChildren()) {
                                RoomNote note = item.getValue(RoomNote.class);
                                listRoomNotes.add(note);
                            }
                            textViewFragmentRoomNoNotesLabel.setVisibility(View.GONE);
                        }else {
                            textViewFragmentRoomNoNotesLabel.setVisibility(View.VISIBLE);
                        }
                        // Runs in both branches, so the view always reflects the list just loaded.
                        setupRecyclerViewRoomNotes();
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        ((MainActivity) requireActivity()).hideProgressDialog();
                        Toast.makeText(getContext(), "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Queries all users whose apartmentId matches the current one, then filters on the client by
     * room id and excludes the current user; for example with users A (self, room 1), B (room 1)
     * and C (room 2) in the apartment, only B is kept.
     */
    public void getRoommates(){

        ((MainActivity) requireActivity()).showProgressDialog();
        roommatesDatabaseReference.orderByChild("apartmentId")
                .equalTo(SharedPreferenceUtilities.getApartmentId(getContext()))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        listRoommates.clear();
                        ((MainActivity) requireActivity()).hideProgressDialog();
                        if(snapshot.exists()){
                            // Keep the other users of the same room, excluding the current user
                            for (DataSnapshot item: snapshot.getChildren()) {
                                User roomMate = item.getValue(User.class);
                                // Only users that are not the current user and that share its room
                                // id are added.
                                if(!roomMate.userId.equals((SharedPreferenceUtilities.getUID(getContext())))){
                                    if(roomMate.roomId.equals(SharedPreferenceUtilities.getRoomId(getContext()))){
                                        listRoommates.add(roomMate);
                                    }
                                }
                            }

                            // Decided from the filtered count, because the query also returns the
                            // current user, so the snapshot can exist while the list is empty.
                            if(listRoommates.size() == 0) fragmentRoomNoRoommatesYetTextView.setVisibility(View.VISIBLE);
                            else fragmentRoomNoRoommatesYetTextView.setVisibility(View.GONE);


                            // The adapter is rebuilt only when the query returned users; in the
                            // else branch the RecyclerView keeps whatever adapter it had.
                            setupRecyclerViewRoommates();
                        }else {
                            fragmentRoomNoRoommatesYetTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        ((MainActivity) requireActivity()).hideProgressDialog();
                        Toast.makeText(getContext(), "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * A new adapter and layout manager are attached after each notes fetch, wrapping the shared
     * listRoomNotes.
     */
    public void setupRecyclerViewRoomNotes(){

        adapterRoomNotes = new AdapterRoomNotes(getActivity(),listRoomNotes);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerViewFragmentRoomNotes.setLayoutManager(layoutManager);
        recyclerViewFragmentRoomNotes.setItemAnimator(new DefaultItemAnimator());
        recyclerViewFragmentRoomNotes.setAdapter(adapterRoomNotes);

    }

    /**
     * Same pattern as for the notes, over listRoommates, called only from getRoommates when its
     * query returns users.
     */
    public void setupRecyclerViewRoommates(){

        adapterRoommates = new AdapterRoommates(getActivity(),listRoommates);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerViewFragmentRoomRoommates.setLayoutManager(layoutManager);
        recyclerViewFragmentRoomRoommates.setItemAnimator(new DefaultItemAnimator());
        recyclerViewFragmentRoomRoommates.setAdapter(adapterRoommates);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reruns the full setup on the existing view each time the fragment resumes, for example
        // after returning from the all-notes screen, so names, roommates and notes are reloaded.
        setupView(requireView());
    }
}

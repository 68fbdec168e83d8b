/*
 * Lists the notes of the user's room, read once from roomNotes/<apartmentId>/<roomId> in the
 * Firebase Realtime Database, with a label shown when there are none. setupView resets the list
 * and views and starts getNotes, whose callback refills the list and rebuilds the adapter through
 * setupRecyclerView. onResume runs setupView again, so notes are refetched each time the fragment
 * returns to the foreground, and on first display both onCreateView and onResume trigger a load.
 */
package com.renreza.roomies.fragments.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renreza.roomies.R;
import com.renreza.roomies.activities.MainActivity;
import com.renreza.roomies.adapters.AdapterRoomNotes;
import com.renreza.roomies.models.RoomNote;
import com.renreza.roomies.util.SharedPreferenceUtilities;

import java.util.ArrayList;

public class NotesAllFragment extends Fragment {

    /**
     * Replaced by a new list on every setupView call and cleared before each refill.
     */
    ArrayList<RoomNote> listNotes;

    RecyclerView recyclerViewFragmentNotesAll;

    AdapterRoomNotes adapterRoomNotes;

    TextView textViewFragmentNotesAllNoNotesLabel;

    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReferenceNotes;

    public NotesAllFragment() {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_room_notes_all, container, false);
        setupView(view);
        return view;
    }

    public void setupView(View view) {
        ((MainActivity)requireActivity()).showProgressDialog();
        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReferenceNotes = firebaseDatabase.getReference("roomNotes");
        // A fresh list here leaves any earlier adapter on the old list until setupRecyclerView
        // runs again.
        listNotes = new ArrayList<>();
        recyclerViewFragmentNotesAll = (RecyclerView) view.findViewById(R.id.recyclerViewFragmentNotesAll);
        textViewFragmentNotesAllNoNotesLabel = (TextView) view.findViewById(R.id.textViewFragmentNotesAllNoNotesLabel);
        // Visible until a load finds notes.
        textViewFragmentNotesAllNoNotesLabel.setVisibility(View.VISIBLE);

        // Binds the empty list first so the RecyclerView has an adapter before data arrives.
        setupRecyclerView();
        getNotes();
        ((MainActivity)requireActivity()).hideProgressDialog();
    }

    public void getNotes()
    {
        ((MainActivity)requireActivity()).showProgressDialog();
        // Single read, not a live listener; notes added elsewhere appear only on the next resume.
        databaseReferenceNotes.child(SharedPreferenceUtilities.getApartmentId(getContext())).child(SharedPreferenceUtilities.getRoomId(getContext())).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The callback can arrive after detachment, when requireActivity would throw.
                if (!isAdded()) return;
                listNotes.clear();
                ((MainActivity)requireActivity()).hideProgressDialog();

                if (snapshot.exists()) {
                    for (DataSnapshot note : snapshot.getChildren()) {
                        RoomNote noteModel = note.getValue(RoomNote.class);
                        listNotes.add(noteModel);
                    }

                    textViewFragmentNotesAllNoNotesLabel.setVisibility(View.GONE);
                }
                else
                {
                    textViewFragmentNotesAllNoNotesLabel.setVisibility(View.VISIBLE);
                }

                // Runs for both outcomes so the adapter always reflects the freshly cleared or
                // refilled list.
                setupRecyclerView();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    public void setupRecyclerView() {
        adapterRoomNotes = new AdapterRoomNotes(getActivity(), listNotes);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewFragmentNotesAll.setLayoutManager(linearLayoutManager);
        recyclerViewFragmentNotesAll.setItemAnimator(new DefaultItemAnimator());
        recyclerViewFragmentNotesAll.setAdapter(adapterRoomNotes);
    }

    @Override
    public void onResume() {
        super.onResume();
        // requireView succeeds here because onCreateView has already returned the view.
        setupView(requireView());
    }
}

/*
 * Shows the apartment's complaints, read once from "complaints/<apartmentId>" and ordered by
 * dateCreated, in a list with an empty-state label. setupView attaches an adapter over the empty
 * list before getComplaints starts the query, because the callback notifies that adapter before
 * refilling the list. When the result has children, getComplaints refills listComplaints and
 * builds a new adapter over it.
 */
package com.renreza.roomies.fragments.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import com.renreza.roomies.adapters.AdapterComplaints;
import com.renreza.roomies.models.Complaint;
import com.renreza.roomies.util.SharedPreferenceUtilities;

import java.util.ArrayList;

public class ComplaintsAllFragment extends Fragment {

    RecyclerView recyclerViewFragmentComplaintsAll;
    TextView textViewFragmentComplaintsAllNoComplaintsLabel;

    // Firebase
    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReferenceComplaints;

    // Lists
    ArrayList<Complaint> listComplaints;

    // Adapters
    AdapterComplaints adapterComplaints;

    // Constructor
    public ComplaintsAllFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_complaints_all, container, false);
        // Setup and the first query start here, before the view is returned.
        setupView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The progress dialog is hidden at the end of this method right after the query has been
     * started, not when it returns. getComplaints shows it again on its own.
     */
    public void setupView(View view) {
        // Display progress
        ((MainActivity)requireActivity()).showProgressDialog();

        // Initialize firebase database
        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReferenceComplaints = firebaseDatabase.getReference("complaints");

        // Initialize lists
        listComplaints = new ArrayList<>();

        // Recycler Views
        recyclerViewFragmentComplaintsAll = view.findViewById(R.id.recyclerViewFragmentComplaintsAll);

        // Text Views
        textViewFragmentComplaintsAllNoComplaintsLabel = view.findViewById(R.id.textViewFragmentComplaintsAllNoComplaintsLabel);
        // Visible until a result with children arrives.
        textViewFragmentComplaintsAllNoComplaintsLabel.setVisibility(View.VISIBLE);

        // The adapter must exist before getComplaints, because onDataChange calls
        // notifyDataSetChanged on it.
        setupRecyclerView();
        getComplaints();

        // Hide progress
        ((MainActivity)requireActivity()).hideProgressDialog();
    }

    public void getComplaints() {
        ((MainActivity)requireActivity()).showProgressDialog();

        // The list is cleared when the request is made, not when the result arrives.
        listComplaints.clear();

        // Request update
        databaseReferenceComplaints
                .child(SharedPreferenceUtilities.getApartmentId(getContext()))
                .orderByChild("dateCreated")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // Skips the result if the fragment is no longer attached, since
                        // requireActivity() would throw in that case.
                        if (!isAdded()) return;
                        // Notifies the adapter while the list is still empty from the clear above.
                        adapterComplaints.notifyDataSetChanged();
                        if (snapshot.exists()) {
                            for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                                // Get complaint
                                Complaint complaint = dataSnapshot.getValue(Complaint.class);

                                // Add complaint to the list
                                listComplaints.add(complaint);
                            }

                            // Hides the empty label and rebuilds the adapter only when complaints
                            // exist.
                            textViewFragmentComplaintsAllNoComplaintsLabel.setVisibility(View.GONE);

                            setupRecyclerView();

                            // Hide progress
                            ((MainActivity)requireActivity()).hideProgressDialog();
                        } else {
                            // With no complaints, the list stays empty and the label is shown.
                            textViewFragmentComplaintsAllNoComplaintsLabel.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                });
    }

    /**
     * Builds a new adapter and layout manager over listComplaints on each call. It runs once at
     * setup and again after each non-empty result.
     */
    public void setupRecyclerView() {
        // Setup adapter
        adapterComplaints = new AdapterComplaints(
                getActivity(),
                listComplaints
        );

        // Setup Layout Manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

        // Setup Recycler View
        recyclerViewFragmentComplaintsAll.setLayoutManager(linearLayoutManager);
        recyclerViewFragmentComplaintsAll.setItemAnimator(new DefaultItemAnimator());
        recyclerViewFragmentComplaintsAll.setAdapter(adapterComplaints);
    }
}

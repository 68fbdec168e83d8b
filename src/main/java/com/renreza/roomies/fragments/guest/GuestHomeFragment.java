/*
 * Shows how many chores and expenses are stored locally for a user with no apartment. onCreateView
 * only inflates the layout. onResume then runs setupView, which looks up the views, gets Firebase
 * Realtime Database handles, and reads both counts from the Room database into two text views.
 * Because this runs on every resume, the counts are read again each time the fragment returns to
 * the foreground.
 */
package com.renreza.roomies.fragments.guest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renreza.roomies.R;
import com.renreza.roomies.database.AppDatabase;

public class GuestHomeFragment extends Fragment {

    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseUsersReference;
    ConstraintLayout constraintLayoutFragmentGuestHomeReportChores;
    ConstraintLayout constraintLayoutFragmentGuestHomeReportExpenses;
    TextView textViewFragmentGuestHomeNumberOfChores;
    TextView textViewFragmentGuestHomeNumberOfExpenses;
    ConstraintLayout fragmentHomeParentConstraintLayout;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guest_home, container, false);
    }

    /**
     * Called from onResume, not from onCreateView, so the lookups and the count queries run again
     * on each resume.
     */
    public void setupView(View view) {
        firebaseDatabase = FirebaseDatabase.getInstance();
        fragmentHomeParentConstraintLayout = view.findViewById(R.id.fragmentGuestHomeParentConstraintLayout);
        databaseUsersReference = FirebaseDatabase.getInstance().getReference("users");
        textViewFragmentGuestHomeNumberOfChores = view.findViewById(R.id.textViewFragmentGuestHomeNumberOfChores);
        textViewFragmentGuestHomeNumberOfExpenses = view.findViewById(R.id.textViewFragmentGuestHomeNumberOfExpenses);

        getNumberOfChores();
        getNumberOfExpenses();
    }

    public void getNumberOfChores() {
        AppDatabase dbInstance = AppDatabase.getDbInstance(getContext());
        // The DAO gives back the count directly, so no list of chores is loaded just to count it.
        int numberOfChores = dbInstance.localChoresDao().getNumberOfChores();
        // String.valueOf matters here: setText given a bare int would treat the number as a string
        // resource ID.
        textViewFragmentGuestHomeNumberOfChores.setText(String.valueOf(numberOfChores));
    }

    public void getNumberOfExpenses() {
        AppDatabase dbInstance = AppDatabase.getDbInstance(getContext());
        int numberOfExpenses = dbInstance.localExpensesDao().getNumberOfExpenses();
        textViewFragmentGuestHomeNumberOfExpenses.setText(String.valueOf(numberOfExpenses));
    }

    @Override
    public void onResume() {
        super.onResume();
        // requireView returns the view that onCreateView inflated, which exists once the fragment
        // has reached onResume.
        setupView(requireView());
    }
}

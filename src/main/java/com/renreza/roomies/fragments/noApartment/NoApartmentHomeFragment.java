/*
 * Shows counts of locally stored chores and expenses and switches to their tabs when the matching
 * panel is tapped. The layout is only inflated in onCreateView. onResume runs setupView each time
 * the screen resumes, which rebinds views and listeners and rereads both counts from the local
 * database. The two report panels change tabs through the bottom navigation of the hosting
 * NoApartmentMainActivity, so this fragment only works inside that activity.
 */
package com.renreza.roomies.fragments.noApartment;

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
import com.renreza.roomies.activities.NoApartmentMainActivity;
import com.renreza.roomies.database.AppDatabase;

public class NoApartmentHomeFragment extends Fragment {
    TextView textViewFragmentGuestHomeNumberOfChores;
    TextView textViewFragmentGuestHomeNumberOfExpenses;
    ConstraintLayout fragmentHomeParentConstraintLayout;
    ConstraintLayout constraintLayoutFragmentGuestHomeReportChores;
    ConstraintLayout constraintLayoutFragmentGuestHomeReportExpenses;

    DatabaseReference databaseUsersReference;

    FirebaseDatabase firebaseDatabase;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_apartment_home, container, false);
    }

    /**
     * Called from onResume instead of onViewCreated, so the counts refresh whenever the user comes
     * back, for example after adding an expense on the expenses tab.
     */
    public void setupView(View view) {
        firebaseDatabase = FirebaseDatabase.getInstance();

        fragmentHomeParentConstraintLayout = view.findViewById(R.id.fragmentGuestHomeParentConstraintLayout);
        databaseUsersReference = FirebaseDatabase.getInstance().getReference("users");

        textViewFragmentGuestHomeNumberOfChores = view.findViewById(R.id.textViewFragmentGuestHomeNumberOfChores);
        textViewFragmentGuestHomeNumberOfExpenses = view.findViewById(R.id.textViewFragmentGuestHomeNumberOfExpenses);

        constraintLayoutFragmentGuestHomeReportChores = view.findViewById(R.id.constraintLayoutFragmentGuestHomeReportChores);
        constraintLayoutFragmentGuestHomeReportChores.setOnClickListener(v -> viewAllChores());

        constraintLayoutFragmentGuestHomeReportExpenses = view.findViewById(R.id.constraintLayoutFragmentGuestHomeReportExpenses);
        constraintLayoutFragmentGuestHomeReportExpenses.setOnClickListener(v -> viewAllExpenses());

        getNumberOfChores();
        getNumberOfExpenses();
    }

    public void getNumberOfChores() {
        int numberOfChores;

        // The DAO count is shown as plain text; an empty table displays "0".
        numberOfChores = AppDatabase.getDbInstance(getContext()).localChoresDao().getNumberOfChores();

        textViewFragmentGuestHomeNumberOfChores.setText(String.valueOf(numberOfChores));
    }

    public void getNumberOfExpenses() {
        int numberOfExpenses;

        numberOfExpenses = AppDatabase.getDbInstance(getContext()).localExpensesDao().getNumberOfExpenses();

        textViewFragmentGuestHomeNumberOfExpenses.setText(String.valueOf(numberOfExpenses));
    }

    /**
     * Setting the selected item makes the bottom navigation run its own selection handling, as if
     * the user had tapped that tab. The cast throws if the host is not NoApartmentMainActivity,
     * and requireActivity throws if the fragment is detached.
     */
    public void viewAllExpenses() {
        ((NoApartmentMainActivity) requireActivity()).bottomNavigationGuestMainActivity.setSelectedItemId(R.id.navigation_guest_expenses);
        ((NoApartmentMainActivity) requireActivity()).bottomNavigationGuestMainActivity.setSelected(true);
    }

    /**
     * Same tab switch as viewAllExpenses, for the chores item.
     */
    public void viewAllChores() {
        ((NoApartmentMainActivity) requireActivity()).bottomNavigationGuestMainActivity.setSelectedItemId(R.id.navigation_guest_chores);
        ((NoApartmentMainActivity) requireActivity()).bottomNavigationGuestMainActivity.setSelected(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // requireView is non-null here because onCreateView has already returned a view before
        // onResume runs.
        setupView(requireView());
    }
}

/*
 * Shows the join requests stored under the current apartment in a list, or a label when there are
 * none. setupView runs from onCreate and again from onResume. Each call rebinds the toolbar, hides
 * both views, and starts a one-time read of joinRequests under the stored apartment id.
 * setupRecyclerView builds a fresh AdapterJoinRequests over listJoinRequests: once right away with
 * the new empty list, and again when the read answers. A progress overlay, guarded by
 * isProgressShowing, covers the screen until the read answers or fails.
 */
package com.renreza.roomies.activities.userProfile.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renreza.roomies.R;
import com.renreza.roomies.adapters.AdapterJoinRequests;
import com.renreza.roomies.models.JoinRequest;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.util.ArrayList;
import java.util.Objects;

public class ViewJoinRequestsActivity extends AppCompatActivity {

    Context mContext;
    Toolbar toolbar;
    Menu toolbarMenu;
    TextView viewJoinRequestsNoJoinRequestsYetTextView;
    RecyclerView viewJoinRequestsJoinRequestsRecyclerView;
    AdapterJoinRequests adapterJoinRequests;
    /**
     * Replaced with a new list on each setupView call; the adapter is built directly over it.
     */
    ArrayList<JoinRequest> listJoinRequests;
    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReferenceJoinRequests;
    ViewGroup progressView;
    /**
     * On first start both onCreate and onResume call setupView, so this flag keeps the second call
     * from adding a second overlay.
     */
    protected boolean isProgressShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_join_requests);

        mContext = this;
        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");

        setupView();
    }

    public void setupView() {
        toolbar = findViewById(R.id.viewJoinRequestsToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(v -> {
            onBackPressed();
        });
        setToolbarTitle("Join Requests");
        toolbarMenu = toolbar.getMenu();
        toolbarMenu.clear();

        viewJoinRequestsJoinRequestsRecyclerView = findViewById(R.id.viewJoinRequestsJoinRequestsRecyclerView);
        // Both the list and the empty label stay hidden until the read decides which one to show.
        viewJoinRequestsJoinRequestsRecyclerView.setVisibility(View.GONE);
        viewJoinRequestsNoJoinRequestsYetTextView = (TextView) findViewById(R.id.viewJoinRequestsNoJoinRequestsYetTextView);
        viewJoinRequestsNoJoinRequestsYetTextView.setVisibility(View.GONE);

        listJoinRequests = new ArrayList<>();

        viewJoinRequestsJoinRequestsRecyclerView = findViewById(R.id.viewJoinRequestsJoinRequestsRecyclerView);
        showProgressDialog();
        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReferenceJoinRequests = firebaseDatabase.getReference("joinRequests").child(SharedPreferenceUtilities.getApartmentId(mContext));
        databaseReferenceJoinRequests.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Each child under the apartment's node becomes one JoinRequest, in snapshot
                // order.
                listJoinRequests.clear();
                for (DataSnapshot joinRequestSnapshot : snapshot.getChildren()) {
                    JoinRequest joinRequest = joinRequestSnapshot.getValue(JoinRequest.class);
                    listJoinRequests.add(joinRequest);
                }

                // For example, three children fill the list with three entries, so the recycler is
                // shown and the label hidden.
                if (listJoinRequests.size() > 0) { // If the list is not empty
                    viewJoinRequestsNoJoinRequestsYetTextView.setVisibility(View.GONE);
                    viewJoinRequestsJoinRequestsRecyclerView.setVisibility(View.VISIBLE);
                } else { // If the list is empty
                    viewJoinRequestsNoJoinRequestsYetTextView.setVisibility(View.VISIBLE);
                    viewJoinRequestsJoinRequestsRecyclerView.setVisibility(View.GONE);
                }

                // A new adapter is set so that the recycler binds the list as it is now filled.
                setupRecyclerView();
                hideProgressDialog();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Failed to read value
                hideProgressDialog();
            }
        });

        // Runs before the read answers, so the recycler first gets an adapter over the still-empty
        // list.
        setupRecyclerView();
    }

    public void setupRecyclerView() {
        adapterJoinRequests = new AdapterJoinRequests(this, listJoinRequests);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        viewJoinRequestsJoinRequestsRecyclerView.setLayoutManager(layoutManager);
        viewJoinRequestsJoinRequestsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        viewJoinRequestsJoinRequestsRecyclerView.setAdapter(adapterJoinRequests);
    }

    public void setToolbarTitle(String title) {
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rerunning setupView on each resume reloads the requests, so returning to this screen
        // shows the current data.
        setupView();
    }

    @Override
    public void finish() {
        super.finish();
        // Every exit uses the slide animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void showProgressDialog() {
        if (!isProgressShowing) {
            isProgressShowing = true;
            LayoutInflater layoutInflater = getLayoutInflater();
            // The inflated overlay is kept in progressView so that hideProgressDialog removes that
            // exact view.
            progressView = (ViewGroup) layoutInflater.inflate(R.layout.progressbar_layout, null);

            ((ViewGroup) findViewById(android.R.id.content).getRootView()).addView(progressView);
        }
    }

    public void hideProgressDialog() {
        ((ViewGroup) findViewById(android.R.id.content).getRootView()).removeView(progressView);
        // Clearing the flag allows the next read to show a new overlay.
        isProgressShowing = false;
    }
}

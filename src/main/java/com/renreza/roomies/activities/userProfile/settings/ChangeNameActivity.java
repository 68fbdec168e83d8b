/*
 * Covers the screen with an overlay while the user's record loads, then lets the user edit and
 * save the name. setupView registers a one-shot read on databaseReferenceUser and wires the
 * buttons, and the save handler writes through the same reference. The overlay helpers share
 * isProgressShowing and progressView, so a second show while one is already up adds nothing.
 */
package com.renreza.roomies.activities.userProfile.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renreza.roomies.R;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.util.Objects;

/**
 * Reads the user's record once to prefill the name field, then writes the edited name back to its
 * fullName child and to the preferences that new items take the name from.
 */
public class ChangeNameActivity extends AppCompatActivity {

    Context mContext;

    Toolbar toolbar;
    Menu toolbarMenu;

    EditText changeNameNameEditText;
    Button changeNameSaveButton, changeNameCancelButton;

    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReferenceUser;

    /**
     * A placeholder until the read returns. onDataChange replaces it with the stored record, so
     * its fields mean nothing before then.
     */
    User currentUser;

    protected boolean isProgressShowing = false;
    ViewGroup progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_name);

        // Initialize context
        mContext = this;

        // Change status bar color
        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");

        // Setup activity view
        setupView();
    }

    void setupView() {
        // Setup toolbar view
        toolbar = findViewById(R.id.changeNameToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        setToolbarTitle("Change Name");
        toolbarMenu = toolbar.getMenu();
        toolbarMenu.clear();

        currentUser = new User();

        // Shown before the read starts. Both the data and the cancel callbacks hide it, so it
        // comes down whether or not the read succeeds.
        showProgressDialog();

        // Get name from user
        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReferenceUser = firebaseDatabase.getReference("users").child(SharedPreferenceUtilities.getUID(mContext));
        databaseReferenceUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                hideProgressDialog();
                currentUser = snapshot.getValue(User.class);
                changeNameNameEditText.setText(currentUser.fullName);
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // On failure the overlay is removed but the field is left as it was, with no name
                // filled in.
                hideProgressDialog();
            }
        });

        changeNameNameEditText = findViewById(R.id.changeNameNameEditText);

        changeNameSaveButton = findViewById(R.id.changeNameSaveButton);
        changeNameSaveButton.setOnClickListener(view -> {
            showProgressDialog();
            String nameString = changeNameNameEditText.getText().toString();
            // Only the fullName child is written, so the record's other fields are left as they
            // are. On success the preferences take the name too, as login stores it, and the
            // overlay is hidden and the screen closed.
            databaseReferenceUser.child("fullName").setValue(nameString).addOnSuccessListener(unused -> {
                SharedPreferenceUtilities.setFullName(nameString, mContext);
                hideProgressDialog();
                Toast.makeText(mContext, "Successfully updated name!", Toast.LENGTH_SHORT).show();
                finish();
            });
        });

        changeNameCancelButton = findViewById(R.id.changeNameCancelButton);
        // Cancel writes nothing; the overridden finish below supplies the slide transition.
        changeNameCancelButton.setOnClickListener(view -> finish());
    }

    public void setToolbarTitle(String title) {
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    // Override exit open activity animation.
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void showProgressDialog() {
        // Keeps a save tap that comes while an overlay is already up from stacking a second one.
        if(!isProgressShowing){
            isProgressShowing = true;
            progressView = (ViewGroup) getLayoutInflater().inflate(R.layout.progressbar_layout, null);
            ((ViewGroup) this.findViewById(android.R.id.content).getRootView()).addView(progressView);
        }
    }

    public void hideProgressDialog() {
        ((ViewGroup) this.findViewById(android.R.id.content).getRootView()).removeView(progressView);
        // Resetting here lets the save handler show a new overlay after the one from the load has
        // been removed.
        isProgressShowing = false;
    }

}

/*
 * Edits the signed-in user's bio. setupView reads the user record at users/<uid> once and fills
 * the edit text with its profileDescription. Save writes the edited text back to that one field
 * and closes the screen on success, while Cancel closes without writing. A full-window progress
 * overlay covers both the read and the write.
 */
package com.renreza.roomies.activities.userProfile.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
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

public class ChangeBioActivity extends AppCompatActivity {
    Context mContext;
    Toolbar toolbar;
    Menu toolbarMenu;
    EditText changeBioBioEditText;
    Button changeBioCancelButton, changeBioSaveButton;

    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReferenceUser;
    User currentUser;

    protected boolean isProgressShowing = false;
    ViewGroup progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_bio);

        mContext = ChangeBioActivity.this;
        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");

        setupView();
    }

    void setupView(){
        toolbar = findViewById(R.id.changeBioToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        setToolbarTitle("Change Bio");
        toolbarMenu = toolbar.getMenu();
        toolbarMenu.clear();

        // Replaced by the loaded record in the read callback below.
        currentUser = new User();

        showProgressDialog();
        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReferenceUser = firebaseDatabase.getReference("users").child(SharedPreferenceUtilities.getUID(mContext));
        // The listener is registered before changeBioBioEditText is bound further down, but
        // Firebase delivers the callback on the main thread after setupView returns, so the field
        // is set by then.
        databaseReferenceUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                currentUser = snapshot.getValue(User.class);
                changeBioBioEditText.setText(currentUser.profileDescription);
                hideProgressDialog();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                hideProgressDialog();
            }
        });

        changeBioBioEditText = findViewById(R.id.changeBioBioEditText);

        changeBioSaveButton = findViewById(R.id.changeBioSaveButton);
        changeBioSaveButton.setOnClickListener(v -> {
            // The text is saved as typed; an empty field writes an empty string.
            String newBio = changeBioBioEditText.getText().toString();
            showProgressDialog();
            // Writes only the profileDescription child and leaves the rest of the user record
            // untouched. The screen closes only after the write succeeds; a failure shows an error.
            databaseReferenceUser.child("profileDescription").setValue(newBio).addOnSuccessListener(v1 -> {
                hideProgressDialog();
                Toast.makeText(mContext, "Successfully updated bio!", Toast.LENGTH_SHORT).show();
                finish();
            }).addOnFailureListener(e -> {
                hideProgressDialog();
                Toast.makeText(mContext, "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
            });
        });
        changeBioCancelButton = findViewById(R.id.changeBioCancelButton);
        // Cancel closes without writing anything.
        changeBioCancelButton.setOnClickListener(v -> finish());
    }

    public void setToolbarTitle(String title){
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    @Override
    public void finish() {
        // Each finish, after saving or cancelling, plays the slide-back transition.
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void showProgressDialog(){
        // The flag keeps repeated show calls from stacking overlays.
        if(!isProgressShowing){
            isProgressShowing = true;
            ViewGroup view = (ViewGroup) findViewById(android.R.id.content).getRootView();
            progressView = (ViewGroup) getLayoutInflater().inflate(R.layout.progressbar_layout, null);
            view.addView(progressView);
        }
    }

    /**
     * Removes the overlay that showProgressDialog attached and lets the next show call add a new
     * one.
     */
    public void hideProgressDialog(){
        ViewGroup view = (ViewGroup) findViewById(android.R.id.content).getRootView();
        view.removeView(progressView);
        isProgressShowing = false;
    }
}

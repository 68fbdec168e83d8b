/*
 * Shows the signed-in user's profile. onCreate binds the views through setUpView, then getUserData
 * reads the user record keyed by the UID kept in shared preferences. When that read returns,
 * setUserProfileData fills the text views, the profile photo is downloaded from storage into a
 * temp file and decoded into the circle image, and the previousApartments child is read into the
 * list behind the recycler view. One full-window progress overlay, toggled by showProgressDialog
 * and hideProgressDialog, is shared by all these asynchronous steps. The settings menu item opens
 * ProfileSettingsActivity, and onResume reloads the data whenever the screen is shown again.
 */
package com.renreza.roomies.activities.userProfile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.renreza.roomies.R;
import com.renreza.roomies.activities.userProfile.ProfileSettingsActivity;
import com.renreza.roomies.adapters.AdapterPreviousApartments;
import com.renreza.roomies.models.PreviousApartment;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public class UserProfileActivity extends AppCompatActivity {
    Toolbar toolbar;
    Menu toolbarMenu;
    Context mContext;
    RecyclerView recyclerViewUserProfileDetailsPreviousApartments;
    TextView userProfileName, userProfileDescription, userProfileNumberOfChoresCompletedTextView, userProfileNumberOfComplaintsSubmittedTextView,
             userProfileNumberOfComplaintsAgainstMeTextView, userProfileNumberOfComplaintsResolvedTextView, userProfileNumberOfPreviousApartmentsTitleTextView,
             userProfileAddress;
    CircleImageView userProfilePicture;

    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReferenceUser;
    User currentUser;

    /**
     * Set while the overlay in progressView is attached, so repeated show calls add it only once.
     */
    protected boolean isProgressShowing = false;
    ViewGroup progressView;
    /**
     * Created in setUpView and refilled in place by getUserData; every adapter built by
     * setupRecyclerView wraps this same list.
     */
    ArrayList<PreviousApartment> previousApartments;
    AdapterPreviousApartments adapterPreviousApartments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        mContext = UserProfileActivity.this;
        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");
        // Replaced by the record read in getUserData.
        currentUser = new User();

        // setUpView must run first because it binds the text views and creates previousApartments,
        // and the callbacks in getUserData use both.
        setUpView();
        getUserData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate and also runs on return from ProfileSettingsActivity, so edits
        // made there are reloaded. getUserData only starts asynchronous reads, so the hide call
        // below removes the overlay at once and the callbacks show it again while their work runs.
        showProgressDialog();
        getUserData();
        // Re-enables the settings item that onOptionsItemSelected disabled before opening the
        // settings screen.
        findViewById(R.id.action_profile_settings).setEnabled(true);
        hideProgressDialog();
    }

    public void setToolbarTitle(String title){
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    public void getUserData(){
        showProgressDialog();
        firebaseDatabase = FirebaseDatabase.getInstance();
        // The path is users/<uid>, e.g. users/abc123 for a stored UID of abc123.
        databaseReferenceUser = firebaseDatabase.getReference("users").child(SharedPreferenceUtilities.getUID(getApplicationContext()));
        databaseReferenceUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Deserializes the whole record into User; the photo path below takes its userId
                // from this object.
                currentUser = snapshot.getValue(User.class);
                showProgressDialog();
                setUserProfileData();

                File localFile = null;
                try {
                    // The temp file receives the downloaded bytes, and its path is kept so the
                    // success callback can reopen it.
                    localFile = File.createTempFile("profilePhotoRoommate", "jpg");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String localFileName = localFile.getPath();
                StorageReference storageReference = FirebaseStorage.getInstance().getReference();
                // The photo lives at userPhotos/<userId>/profilePicture.jpg. On failure, for
                // example when no photo was uploaded, the circle image keeps its layout default
                // and only the overlay is removed.
                storageReference.child("userPhotos/" + currentUser.userId + "/profilePicture.jpg").getFile(localFile).addOnSuccessListener(taskSnapshot -> {
                    showProgressDialog();
                    File file = new File(localFileName);
                    if (file.exists()) {
                        Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        userProfilePicture.setImageBitmap(myBitmap);
                    }
                    hideProgressDialog();
                }).addOnFailureListener(e -> {
                    hideProgressDialog();
                });

                showProgressDialog();
                // This read of the previousApartments child runs alongside the photo download, and
                // whichever callback calls hideProgressDialog first removes the shared overlay.
                databaseReferenceUser.child("previousApartments").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Clearing first keeps repeated loads from duplicating rows, since
                        // onResume reruns this read. If the child does not exist, the list is left
                        // empty and no adapter is notified here.
                        previousApartments.clear();

                        if (dataSnapshot.exists()) {
                            for (DataSnapshot data : dataSnapshot.getChildren()) {
                                PreviousApartment previousApartment = data.getValue(PreviousApartment.class);

                                previousApartments.add(previousApartment);
                            }
                            adapterPreviousApartments.notifyDataSetChanged();
                            // setupRecyclerView attaches a new adapter over the same refilled
                            // list, so the loaded rows are shown.
                            setupRecyclerView();
                        }
                        hideProgressDialog();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        hideProgressDialog();
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                hideProgressDialog();
            }
        });
    }

    public void setUpView(){
        toolbar = findViewById(R.id.userProfileToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        // getSupportActionBar returns the toolbar only after the setSupportActionBar call above,
        // so the title is set after it.
        setToolbarTitle("My Profile");
        toolbarMenu = toolbar.getMenu();
        // Clearing before inflating makes sure the toolbar menu holds a single copy of the items.
        toolbarMenu.clear();
        getMenuInflater().inflate(R.menu.user_profile_toolbar_menu_items, toolbarMenu);

        previousApartments = new ArrayList<>();

        recyclerViewUserProfileDetailsPreviousApartments = findViewById(R.id.recyclerViewUserProfileDetailsPreviousApartments);
        userProfilePicture = findViewById(R.id.userProfilePicture);
        userProfileName = findViewById(R.id.userProfileName);
        userProfileDescription = findViewById(R.id.userProfileDescription);
        userProfileAddress = findViewById(R.id.userProfileAddress);
        userProfileNumberOfChoresCompletedTextView = findViewById(R.id.userProfileNumberOfChoresCompletedTextView);
        userProfileNumberOfComplaintsSubmittedTextView = findViewById(R.id.userProfileNumberOfComplaintsSubmittedTextView);
        userProfileNumberOfComplaintsAgainstMeTextView = findViewById(R.id.userProfileNumberOfComplaintsAgainstMeTextView);
        userProfileNumberOfComplaintsResolvedTextView = findViewById(R.id.userProfileNumberOfComplaintsResolvedTextView);
        userProfileNumberOfPreviousApartmentsTitleTextView = findViewById(R.id.userProfileNumberOfPreviousApartmentsTitleTextView);

        findViewById(R.id.action_profile_settings).setEnabled(true);

        // Attaches an adapter over the still empty list so the recycler view has one before any
        // data arrives.
        setupRecyclerView();
    }

    /**
     * Reads currentUser, so it is only called after getUserData has replaced it with the loaded
     * record. Counters become text through String.valueOf; e.g. numberOfPreviousApartments 3 gives
     * the title "Number of previous apartments: 3". That count comes from the stored counter, not
     * from the size of the loaded list.
     */
    public void setUserProfileData(){
        userProfileName.setText(currentUser.fullName);
        userProfileDescription.setText(currentUser.profileDescription);
        userProfileAddress.setText(currentUser.currentAddress);
        userProfileNumberOfChoresCompletedTextView.setText(String.valueOf(currentUser.numberOfChoresCompleted));
        userProfileNumberOfComplaintsSubmittedTextView.setText(String.valueOf(currentUser.numberOfComplaintsSubmitted));
        userProfileNumberOfComplaintsAgainstMeTextView.setText(String.valueOf(currentUser.numberOfComplaintsAgainstMe));
        userProfileNumberOfComplaintsResolvedTextView.setText(String.valueOf(currentUser.numberOfComplaintsResolved));
        userProfileNumberOfPreviousApartmentsTitleTextView.setText("Number of previous apartments: " + String.valueOf(currentUser.numberOfPreviousApartments));
    }

    public void setupRecyclerView(){
        // Each call builds a new adapter over previousApartments and replaces the one attached to
        // the recycler view.
        adapterPreviousApartments = new AdapterPreviousApartments(UserProfileActivity.this, previousApartments);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerViewUserProfileDetailsPreviousApartments.setLayoutManager(layoutManager);
        recyclerViewUserProfileDetailsPreviousApartments.setItemAnimator(new DefaultItemAnimator());
        recyclerViewUserProfileDetailsPreviousApartments.setAdapter(adapterPreviousApartments);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the same menu resource to the options menu; returning true lets it be displayed.
        getMenuInflater().inflate(R.menu.user_profile_toolbar_menu_items, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_profile_settings) {
            // Disabling the item before starting ProfileSettingsActivity keeps a quick second tap
            // from opening it twice; onResume enables it again.
            findViewById(R.id.action_profile_settings).setEnabled(false);
            Intent i = new Intent(UserProfileActivity.this, ProfileSettingsActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        return super.onOptionsItemSelected(item);
    }

    public void showProgressDialog(){
        if(!isProgressShowing){
            isProgressShowing = true;
            // The overlay goes on the window's root view rather than the content view, so it
            // covers the toolbar as well.
            ViewGroup view = (ViewGroup) findViewById(android.R.id.content).getRootView();
            progressView = (ViewGroup) getLayoutInflater().inflate(R.layout.progressbar_layout, null);
            view.addView(progressView);
        }
    }

    /**
     * Removes the current overlay and clears the flag however many show calls came before, so the
     * next show call inflates a fresh overlay.
     */
    public void hideProgressDialog(){
        ViewGroup view = (ViewGroup) findViewById(android.R.id.content).getRootView();
        view.removeView(progressView);
        isProgressShowing = false;
    }
}

/*
 * Settings hub whose buttons each open a dedicated screen with a slide-in animation; log out first
 * asks for confirmation. setupView runs from onCreate and again from every onResume. Each run
 * rebinds the views and listeners, rereads the user record, and then sets which buttons show.
 * Facebook sign-in hides the email and password buttons. A user who is not in an apartment sees
 * only the create button among the apartment actions. A user in an apartment triggers a second
 * read of that apartment, and the owner-only buttons show only when its responsibleUserId matches
 * the stored UID. finish is overridden so leaving plays the reverse slide.
 */
package com.renreza.roomies.activities.userProfile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renreza.roomies.R;
import com.renreza.roomies.activities.SplashScreen;
import com.renreza.roomies.activities.userProfile.settings.ChangeApartmentImageActivity;
import com.renreza.roomies.activities.userProfile.settings.ChangeBioActivity;
import com.renreza.roomies.activities.userProfile.settings.ChangeEmailActivity;
import com.renreza.roomies.activities.userProfile.settings.ChangeNameActivity;
import com.renreza.roomies.activities.userProfile.settings.ChangePasswordActivity;
import com.renreza.roomies.activities.userProfile.settings.ChangeProfileImageActivity;
import com.renreza.roomies.activities.userProfile.settings.DeleteAccountActivity;
import com.renreza.roomies.activities.userProfile.settings.DeleteApartmentActivity;
import com.renreza.roomies.activities.userProfile.settings.KickRoommateActivity;
import com.renreza.roomies.activities.userProfile.settings.LeaveApartmentActivity;
import com.renreza.roomies.activities.userProfile.settings.ListApartmentForSubletActivity;
import com.renreza.roomies.activities.userProfile.settings.NoApartmentCreateNewApartmentActivity;
import com.renreza.roomies.activities.userProfile.settings.SwitchRoomActivity;
import com.renreza.roomies.activities.userProfile.settings.TransferApartmentOwnershipActivity;
import com.renreza.roomies.activities.userProfile.settings.ViewJoinRequestsActivity;
import com.renreza.roomies.models.Apartment;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.Constants;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.util.Objects;

public class ProfileSettingsActivity extends AppCompatActivity {

    // Define Views
    Button userProfileSettingsCreateApartmentButton, userProfileSettingsChangeProfileImageButton, userProfileSettingsChangeNameButton;
    Button userProfileSettingsChangeBioButton, userProfileSettingsDeleteApartmentButton, userProfileSettingsKickRoommateButton;
    Button userProfileSettingsSwitchRoomButton, userProfileSettingsLeaveApartmentButton, userProfileSettingsChangeEmailButton;
    Button userProfileSettingsChangePasswordButton, userProfileSettingsDeleteAccountButton, userProfileSettingsLogOutButton;

    Button userProfileSettingsListApartmentForSubletButton, userProfileSettingsViewJoinRequestsButton;
    Button userProfileSettingsTransferApartmentOwnershipButton, userProfileSettingsChangeApartmentPhotoButton;

    Toolbar toolbar;
    Menu toolbarMenu;

    Context mContext;
    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReferenceUser, databaseReferenceApartment;
    User currentUser;
    Apartment currentApartment;
    /**
     * Guards showProgressDialog so only one overlay is ever attached. hideProgressDialog resets
     * it.
     */
    protected boolean isProgressShowing = false;
    ViewGroup progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_settings);

        mContext = this;

        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");

        // Both models start as blank objects, so the fields are non-null before the database reads
        // replace them.
        currentApartment = new Apartment();
        currentUser = new User();

        // onResume also calls setupView, so on first launch it runs twice: once here and once when
        // the activity resumes.
        setupView();
    }

    /**
     * The views outlive each call, so visibility set by an earlier run carries over into the next
     * one. That is why the callbacks below set each apartment button explicitly to VISIBLE or GONE
     * rather than relying on the layout defaults. Each call also starts a new one-time read of the
     * user.
     */
    public void setupView() {
        // Setup Toolbar
        toolbar = findViewById(R.id.profileSettingsToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener((v) -> {
            // The back arrow runs the normal back handling, which finishes the activity and so
            // plays the reverse slide from the overridden finish.
            onBackPressed();
        });

        setToolbarTitle("Settings");
        
        toolbarMenu = toolbar.getMenu();
        // Empties the toolbar menu, so only the back arrow and the title appear.
        toolbarMenu.clear();

        // Setup Main Body
        userProfileSettingsCreateApartmentButton = findViewById(R.id.userProfileSettingsCreateApartmentButton);
        // Starts hidden. The user read makes it visible only when currentStatus is not
        // "inApartment".
        userProfileSettingsCreateApartmentButton.setVisibility(View.GONE);
        userProfileSettingsCreateApartmentButton.setOnClickListener(v -> {
            startActivity(new Intent(this, NoApartmentCreateNewApartmentActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        userProfileSettingsChangeProfileImageButton = findViewById(R.id.userProfileSettingsChangeProfileImageButton);
        userProfileSettingsChangeProfileImageButton.setOnClickListener(v -> {
            startActivity(new Intent(this, ChangeProfileImageActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        userProfileSettingsChangeNameButton = findViewById(R.id.userProfileSettingsChangeNameButton);
        userProfileSettingsChangeNameButton.setOnClickListener(v -> {
            startActivity(new Intent(this, ChangeNameActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        userProfileSettingsChangeBioButton = findViewById(R.id.userProfileSettingsChangeBioButton);
        userProfileSettingsChangeBioButton.setOnClickListener(v -> {
            startActivity(new Intent(this, ChangeBioActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        userProfileSettingsDeleteApartmentButton = findViewById(R.id.userProfileSettingsDeleteApartmentButton);
        userProfileSettingsDeleteApartmentButton.setOnClickListener(v -> {
            startActivity(new Intent(this, DeleteApartmentActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        userProfileSettingsKickRoommateButton = findViewById(R.id.userProfileSettingsKickRoommateButton);
        userProfileSettingsKickRoommateButton.setOnClickListener(v -> {
            startActivity(new Intent(this, KickRoommateActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        userProfileSettingsSwitchRoomButton = findViewById(R.id.userProfileSettingsSwitchRoomButton);
        userProfileSettingsSwitchRoomButton.setOnClickListener(v -> {
            startActivity(new Intent(this, SwitchRoomActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        userProfileSettingsLeaveApartmentButton = findViewById(R.id.userProfileSettingsLeaveApartmentButton);
        userProfileSettingsLeaveApartmentButton.setOnClickListener(v -> {
            startActivity(new Intent(this, LeaveApartmentActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        userProfileSettingsChangeEmailButton = findViewById(R.id.userProfileSettingsChangeEmailButton);
        userProfileSettingsChangeEmailButton.setOnClickListener(v -> {
            startActivity(new Intent(this, ChangeEmailActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        userProfileSettingsChangePasswordButton = findViewById(R.id.userProfileSettingsChangePasswordButton);
        userProfileSettingsChangePasswordButton.setOnClickListener(v -> {
            startActivity(new Intent(this, ChangePasswordActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        userProfileSettingsDeleteAccountButton = findViewById(R.id.userProfileSettingsDeleteAccountButton);
        userProfileSettingsDeleteAccountButton.setOnClickListener(v -> {
            startActivity(new Intent(this, DeleteAccountActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        userProfileSettingsLogOutButton = findViewById(R.id.userProfileSettingsLogOutButton);
        userProfileSettingsLogOutButton.setOnClickListener(v -> {
            // setCancelable(false) means the dialog can be closed only by Yes or No.
            AlertDialog confirmLogOutDialog = new AlertDialog.Builder(mContext, R.style.DatePickerDialog).create();
            confirmLogOutDialog.setTitle("Confirm");
            confirmLogOutDialog.setCancelable(false);
            confirmLogOutDialog.setMessage("Are you sure you want to log out?");
            confirmLogOutDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", (dialog1, i) -> {
                showProgressDialog();
                // Writes the offline status value under this user's KEY_STATUS child. The path is
                // built from the stored UID before Utilities.logout runs. The write is not awaited
                // before the screen changes.
                FirebaseDatabase.getInstance().getReference("users").child(SharedPreferenceUtilities.getUID(mContext)).child(Constants.KEY_STATUS).setValue(Constants.STATUS_OFFLINE);
                Utilities.logout(mContext);
                // Goes to SplashScreen, and finish() removes this settings screen from the back
                // stack.
                startActivity(new Intent(this, SplashScreen.class));
                hideProgressDialog();
                finish();
            });

            confirmLogOutDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", (dialog2, i) -> {
                dialog2.dismiss();
            });
            confirmLogOutDialog.show();
        });

        userProfileSettingsListApartmentForSubletButton = findViewById(R.id.userProfileSettingsListApartmentForSubletButton);
        userProfileSettingsListApartmentForSubletButton.setOnClickListener(v -> {
            startActivity(new Intent(this, ListApartmentForSubletActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        userProfileSettingsViewJoinRequestsButton = findViewById(R.id.userProfileSettingsViewJoinRequestsButton);
        userProfileSettingsViewJoinRequestsButton.setOnClickListener(v -> {
            startActivity(new Intent(this, ViewJoinRequestsActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        userProfileSettingsTransferApartmentOwnershipButton = findViewById(R.id.userProfileSettingsTransferApartmentOwnershipButton);
        userProfileSettingsTransferApartmentOwnershipButton.setOnClickListener(v -> {
            startActivity(new Intent(this, TransferApartmentOwnershipActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        userProfileSettingsChangeApartmentPhotoButton = findViewById(R.id.userProfileSettingsChangeApartmentPhotoButton);
        userProfileSettingsChangeApartmentPhotoButton.setOnClickListener(v -> {
            startActivity(new Intent(this, ChangeApartmentImageActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // Get User data
        firebaseDatabase = FirebaseDatabase.getInstance();
        // Reads users/<uid> using the same UID that the logout handler uses.
        databaseReferenceUser = firebaseDatabase.getReference("users").child(SharedPreferenceUtilities.getUID(mContext));

        databaseReferenceUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                currentUser = snapshot.getValue(User.class);

                // Only this branch touches the password and email buttons. Once hidden here, they
                // stay hidden on later runs of setupView because the views are reused.
                if (currentUser.isFacebookSignedIn) {
                    userProfileSettingsChangePasswordButton.setVisibility(View.GONE);
                    userProfileSettingsChangeEmailButton.setVisibility(View.GONE);
                }

                // Only the exact value "inApartment" takes this branch. Any other status, such as
                // "noApartment" written during onboarding, goes to the else branch.
                if (currentUser.currentStatus.equals("inApartment")) {
                    userProfileSettingsCreateApartmentButton.setVisibility(View.GONE);
                    // Shown again here, as an earlier run may have hidden them.
                    userProfileSettingsLeaveApartmentButton.setVisibility(View.VISIBLE);
                    userProfileSettingsSwitchRoomButton.setVisibility(View.VISIBLE);
                    userProfileSettingsChangeApartmentPhotoButton.setVisibility(View.VISIBLE);

                    // The apartment node is keyed by the user's apartmentId, so this second read
                    // starts only after the user record has arrived.
                    databaseReferenceApartment = firebaseDatabase.getReference("apartments").child(currentUser.apartmentId);
                    databaseReferenceApartment.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            currentApartment = snapshot.getValue(Apartment.class);

                            // Ownership is decided by comparing responsibleUserId with the stored
                            // UID. On a match, all five owner buttons (delete, kick, sublet, join
                            // requests, transfer) are shown; otherwise all five are hidden. For
                            // example, a roommate whose UID differs from responsibleUserId sees
                            // neither delete nor kick.
                            if (!currentApartment.responsibleUserId.equals(SharedPreferenceUtilities.getUID(mContext))) {
                                userProfileSettingsDeleteApartmentButton.setVisibility(View.GONE);
                                userProfileSettingsKickRoommateButton.setVisibility(View.GONE);
                                userProfileSettingsListApartmentForSubletButton.setVisibility(View.GONE);
                                userProfileSettingsViewJoinRequestsButton.setVisibility(View.GONE);
                                userProfileSettingsTransferApartmentOwnershipButton.setVisibility(View.GONE);
                            } else {
                                userProfileSettingsDeleteApartmentButton.setVisibility(View.VISIBLE);
                                userProfileSettingsKickRoommateButton.setVisibility(View.VISIBLE);
                                userProfileSettingsListApartmentForSubletButton.setVisibility(View.VISIBLE);
                                userProfileSettingsViewJoinRequestsButton.setVisibility(View.VISIBLE);
                                userProfileSettingsTransferApartmentOwnershipButton.setVisibility(View.VISIBLE);
                            }
                        }

                        // Nothing happens on failure, so the owner buttons keep whatever
                        // visibility they had from the layout or an earlier run.
                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                } else {
                    // The branches above show these apartment buttons again when the user is back
                    // in an apartment on a later run.
                    userProfileSettingsCreateApartmentButton.setVisibility(View.VISIBLE);
                    // These eight buttons cover every apartment action: the five owner buttons
                    // plus leave, switch room and change photo.
                    userProfileSettingsDeleteApartmentButton.setVisibility(View.GONE);
                    userProfileSettingsKickRoommateButton.setVisibility(View.GONE);
                    userProfileSettingsListApartmentForSubletButton.setVisibility(View.GONE);
                    userProfileSettingsViewJoinRequestsButton.setVisibility(View.GONE);
                    userProfileSettingsTransferApartmentOwnershipButton.setVisibility(View.GONE);
                    userProfileSettingsLeaveApartmentButton.setVisibility(View.GONE);
                    userProfileSettingsSwitchRoomButton.setVisibility(View.GONE);
                    userProfileSettingsChangeApartmentPhotoButton.setVisibility(View.GONE);
                }


            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Clears the progress flag. setupView itself never shows the overlay, so this only
                // undoes one left by another path.
                hideProgressDialog();
            }
        });
    }

    public void setToolbarTitle(String title) {
        // requireNonNull throws if there is no support action bar. setupView calls this only after
        // setSupportActionBar has installed the toolbar.
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupView();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Same overlay logic as in onboarding: one view inflated without a parent and attached to the
     * window root, guarded by isProgressShowing.
     */
    public void showProgressDialog() {
        if (!isProgressShowing) {
            isProgressShowing = true;
            LayoutInflater layoutInflater = getLayoutInflater();
            progressView = (ViewGroup) layoutInflater.inflate(R.layout.progressbar_layout, null);
            ((ViewGroup) findViewById(android.R.id.content).getRootView()).addView(progressView);
        }
    }

    /**
     * Removes the current overlay view and resets the flag so a later show can add a new one.
     */
    public void hideProgressDialog() {
        ((ViewGroup) findViewById(android.R.id.content).getRootView()).removeView(progressView);
        isProgressShowing = false;
    }
}

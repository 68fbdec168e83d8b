/*
 * Lets a signed-in member leave their shared apartment after confirming their identity again.
 * Setup reads the user id and apartment id from shared preferences, loads the user and apartment
 * records once from the Realtime Database, and builds references to each per-apartment collection.
 * The leave button picks a path from the loaded user record: a password dialog that leads to email
 * re-authentication, or a yes/no dialog that leads to Facebook re-authentication. Both paths clear
 * the user's apartment fields, then either delete the whole apartment (last member) or drop the
 * user from its member list. On success they clear local preferences and open the no-apartment
 * screen, while a flag-guarded progress overlay covers the window during the remote work.
 */
package com.renreza.roomies.activities.userProfile.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.AccessToken;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.renreza.roomies.R;
import com.renreza.roomies.activities.NoApartmentMainActivity;
import com.renreza.roomies.models.Apartment;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.Constants;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.util.Collections;
import java.util.Objects;

/**
 * State lives in fields so the asynchronous Firebase callbacks started in setupView and in the
 * leave methods can read and replace it after the methods that registered them have returned.
 */
public class LeaveApartmentActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate and used for dialogs, toasts and every shared-preference
     * helper call.
     */
    Context mContext;
    Toolbar toolbar;
    Menu toolbarMenu;
    /**
     * Guards showProgressDialog so that a second call while the overlay is up does not add another
     * one; hideProgressDialog resets it.
     */
    protected boolean isProgressShowing = false;
    /**
     * The overlay currently attached to the window root, kept so hideProgressDialog removes that
     * same instance.
     */
    ViewGroup progressView;

    /**
     * Read from shared preferences in setupView; serves both as the child key under users and as
     * the value searched for in the apartment's userIds list.
     */
    String currentUserId;
    Button leaveApartmentCancelButton, leaveApartmentButton;
    ConstraintLayout leaveApartmentParentConstraintLayout;

    /**
     * Filled asynchronously by the users read in setupView and null until that read delivers,
     * which the leave button checks.
     */
    User currentUser;
    /**
     * Starts as an empty Apartment, is replaced by the setup read, and is replaced again in the
     * non-last-member branch by a fresh read made after this user's removal; only that later copy
     * decides the hand-over of responsibility.
     */
    Apartment currentApartment;
    /**
     * Captured once in setupView and used by the email path; the Facebook path fetches the current
     * user again instead.
     */
    private FirebaseUser user;

    FirebaseDatabase firebaseDatabase;
    /**
     * databaseReferenceUser points at the users root, while each other reference points at this
     * apartment's node under its own top-level collection; the last-member branch removes all
     * seven of those.
     */
    DatabaseReference databaseReferenceUser, databaseReferenceApartment, databaseReferenceChores, databaseReferenceRoomNotes, databaseReferenceJoinRequests,
            databaseReferenceExpenses, databaseReferenceRooms, databaseReferenceComplaints;

    /**
     * Storage root and the apartment picture beneath it; the picture is deleted only in the branch
     * that deletes the apartment itself.
     */
    StorageReference storageReference, storageReferenceApartmentPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_apartment);

        // Must be set before setupView, since setupView and every helper below use mContext.
        mContext = this;
        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");
        setupView();
    }

    public void setupView() {

        // Read first because the users lookup further down uses it as the child key.
        currentUserId = SharedPreferenceUtilities.getUID(mContext);

        toolbar = findViewById(R.id.leaveApartmentToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        setToolbarTitle("Leave Apartment");
        toolbarMenu = toolbar.getMenu();
        // Emptied so the toolbar shows only the back arrow and the title.
        toolbarMenu.clear();

        // Placeholder so the field is not null before the read below delivers.
        currentApartment = new Apartment();

        // Every per-apartment database reference built below hangs under this one id.
        String apartmentId = SharedPreferenceUtilities.getApartmentId(mContext);

        user = FirebaseAuth.getInstance().getCurrentUser();

        storageReference = FirebaseStorage.getInstance().getReference();
        // The picture path is apartmentPhotos/<apartmentId>/apartmentPicture.jpg.
        storageReferenceApartmentPhoto = storageReference.child("apartmentPhotos/" + SharedPreferenceUtilities.getApartmentId(mContext)
                + "/apartmentPicture.jpg");

        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReferenceApartment = firebaseDatabase.getReference("apartments").child(apartmentId);
        // One-shot read; the leave flow does not use this copy, because the non-last-member branch
        // re-reads the apartment before deciding anything.
        databaseReferenceApartment.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                currentApartment = snapshot.getValue(Apartment.class);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        databaseReferenceUser = firebaseDatabase.getReference("users");
        // The leave button reads currentUser.isFacebookSignedIn, so a tap is ignored until this
        // read has finished.
        databaseReferenceUser.child(currentUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                currentUser = snapshot.getValue(User.class);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        databaseReferenceChores = firebaseDatabase.getReference("chores").child(apartmentId);
        databaseReferenceRoomNotes = firebaseDatabase.getReference("roomNotes").child(apartmentId);
        databaseReferenceJoinRequests = firebaseDatabase.getReference("joinRequests").child(apartmentId);
        databaseReferenceExpenses = firebaseDatabase.getReference("expenses").child(apartmentId);
        databaseReferenceRooms = firebaseDatabase.getReference("rooms").child(apartmentId);
        databaseReferenceComplaints = firebaseDatabase.getReference("complaints").child(apartmentId);

        leaveApartmentParentConstraintLayout = findViewById(R.id.leaveApartmentParentConstraintLayout);
        leaveApartmentCancelButton = findViewById(R.id.leaveApartmentCancelButton);
        // Cancel leaves without any remote change; the overridden finish adds the slide animation.
        leaveApartmentCancelButton.setOnClickListener(view -> finish());

        leaveApartmentButton = findViewById(R.id.leaveApartmentButton);
        leaveApartmentButton.setOnClickListener(view -> {
            // Until the user record has been read, a tap does nothing.
            if (currentUser == null) return;
            // The path follows the isFacebookSignedIn flag stored in the user record.
            if (currentUser.isFacebookSignedIn) {
                reAuthenticateFacebook();
            } else {
                requirePassword();
            }
        });
    }

    public void requirePassword() {
        // Wraps a single masked text field in a dialog; the input is only checked locally here,
        // and the real check is the re-authentication in leaveApartment.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DatePickerDialog);

        final EditText passwordTextBox = new EditText(mContext);
        passwordTextBox.setTransformationMethod(PasswordTransformationMethod.getInstance());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Side margins of 12 dp each, converted to pixels by Utilities.dpToPx.
        layoutParams.setMargins(Utilities.dpToPx(12, mContext), 0, Utilities.dpToPx(12, mContext), 0);
        passwordTextBox.setLayoutParams(layoutParams);

        builder.setMessage("Enter your password to confirm.");
        builder.setTitle("Confirm");
        builder.setView(passwordTextBox);
        builder.setPositiveButton("Authenticate", (dialogInterface, i) -> {
            String userPassword = passwordTextBox.getText().toString();
            // Empty input is rejected first, then Utilities.isPassword must accept the text; only
            // then does any remote work start, otherwise a toast asks again.
            if (!userPassword.isEmpty() && Utilities.isPassword(userPassword)) {
                // The password is handed straight to leaveApartment and is not kept in a field.
                leaveApartment(userPassword);
                dialogInterface.dismiss();
            } else {
                Toast.makeText(mContext, "Please enter a valid password", Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.dismiss());
        builder.show();
    }

    public void leaveApartment(String userPassword) {

        // The overlay goes up before re-authentication, and each outcome below has to take it down
        // again.
        showProgressDialog();
        // The email comes from shared preferences rather than from the FirebaseUser, so it has to
        // match the account's email for re-authentication to succeed.
        AuthCredential credential = EmailAuthProvider.getCredential(SharedPreferenceUtilities.getEmail(mContext), userPassword);
        user.reauthenticate(credential).addOnCompleteListener(task -> {
            if(task.isSuccessful()) {
                // These six writes are started without waiting for them; the apartment-side work
                // below runs whether or not they have completed.
                databaseReferenceUser.child(currentUserId).child("apartmentId").setValue("");
                databaseReferenceUser.child(currentUserId).child("apartmentName").setValue("");
                databaseReferenceUser.child(currentUserId).child("roomId").setValue("");
                databaseReferenceUser.child(currentUserId).child("roomName").setValue("");
                databaseReferenceUser.child(currentUserId).child("currentStatus").setValue("noApartment");
                databaseReferenceUser.child(currentUserId).child("currentAddress").setValue("");

                // Reads the member list once to learn which child key holds this user's id.
                databaseReferenceApartment.child("userIds").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        String key = "";
                        // Scans for the first entry equal to currentUserId; with userIds {0: a, 1:
                        // b} and current user b, the loop stops with key "1".
                        for(DataSnapshot data : snapshot.getChildren()) {
                            if (Objects.requireNonNull(data.getValue(String.class)).equals(currentUserId)) {
                                key = data.getKey();
                                break;
                            }
                        }

                        // An empty key means the id was not in the list, and then neither branch
                        // runs. Since a match was found, the child count here is at least one, so
                        // the last-member test below holds only when this user is the sole member.
                        if(!key.equals("")) {
                            // Last member leaving: delete the apartment together with all of its data
                            if (snapshot.getChildrenCount() <= 1) {
                                // The apartment node goes first. The other six removals run one
                                // after another, each on the previous one's success.
                                // successfulLeave is only reached if every removal succeeds; a
                                // failure shows an error. The photo delete is not waited for.
                                databaseReferenceApartment.removeValue().addOnSuccessListener(o -> {
                                    storageReferenceApartmentPhoto.delete();
                                    databaseReferenceRoomNotes.removeValue().addOnSuccessListener(o1 ->
                                            databaseReferenceComplaints.removeValue().addOnSuccessListener(o2 ->
                                                    databaseReferenceChores.removeValue().addOnSuccessListener(o3 ->
                                                            databaseReferenceExpenses.removeValue().addOnSuccessListener(o4 ->
                                                                    databaseReferenceRooms.removeValue().addOnSuccessListener(o5 ->
                                                                            databaseReferenceJoinRequests.removeValue().addOnSuccessListener(o6 -> {
                                                                                hideProgressDialog();
                                                                                successfulLeave();
                                                                            }).addOnFailureListener(e -> onLeaveFailed()))
                                                                    .addOnFailureListener(e -> onLeaveFailed()))
                                                            .addOnFailureListener(e -> onLeaveFailed()))
                                                    .addOnFailureListener(e -> onLeaveFailed()))
                                            .addOnFailureListener(e -> onLeaveFailed()))
                                    .addOnFailureListener(e -> onLeaveFailed());
                                }).addOnFailureListener(e -> onLeaveFailed());
                            } else {
                                // Remove this user and hand over responsibility if needed
                                databaseReferenceApartment.child("userIds").child(key).removeValue(
                                    (error, ref) -> databaseReferenceApartment.addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                                            // This re-read runs from the removal's completion
                                            // callback, which fires after failure as well as
                                            // success. For example, members [a, b, c] with a
                                            // leaving can read back as [null, b, c], which the
                                            // null strip turns into [b, c].
                                            currentApartment = snapshot.getValue(Apartment.class);
                                            // Removing an entry can leave an empty slot in the
                                            // list, which is dropped here.
                                            currentApartment.userIds.removeAll(Collections.singleton(null));
                                            // Only a leaver who was responsible hands over, and
                                            // the first remaining id takes the role; in the
                                            // example above b becomes responsible.
                                            if (currentUserId.equals(currentApartment.responsibleUserId)) {
                                                databaseReferenceApartment.child("responsibleUserId").setValue(currentApartment.userIds.get(0))
                                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                            @Override
                                                            public void onSuccess(Void unused) {
                                                                hideProgressDialog();
                                                                successfulLeave();
                                                            }
                                                        }).addOnFailureListener(e -> onLeaveFailed());
                                            } else {
                                                // A member who was not responsible needs no further
                                                // write, so the leave finishes at once.
                                                hideProgressDialog();
                                                successfulLeave();
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError error) {
                                            // A cancelled re-read only removes the overlay, with
                                            // no message to the user.
                                            hideProgressDialog();
                                        }
                                    }));
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        hideProgressDialog();
                    }
                });
            } else {
                // Failed re-authentication changes nothing remotely, since every write above sits
                // inside the success branch.
                hideProgressDialog();
                Snackbar.make(leaveApartmentParentConstraintLayout, "Authentication Failed", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Asks for a plain yes/no instead of a password and re-authenticates with the current Facebook
     * access token. After that the data changes mirror leaveApartment step for step, so a change
     * to one path generally needs the same change in the other.
     */
    public void reAuthenticateFacebook() {

        AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.DatePickerDialog).create();
        alertDialog.setTitle("Confirm");
        // Not cancelable, so the dialog closes only through Yes or No.
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Are you sure you want to leave this apartment?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", (dialogInterface, i) -> {
            showProgressDialog();
            // The credential is built from the SDK's current access token at the moment Yes is
            // pressed.
            AuthCredential credential = FacebookAuthProvider.getCredential(AccessToken.getCurrentAccessToken().getToken());
            // Fetches the signed-in user afresh here rather than using the user field set in
            // setupView.
            FirebaseAuth.getInstance().getCurrentUser().reauthenticate(credential).addOnCompleteListener(task -> {
                if(task.isSuccessful()) {
                    // The same six writes as the email path, also started without waiting for
                    // them.
                    databaseReferenceUser.child(currentUserId).child("apartmentId").setValue("");
                    databaseReferenceUser.child(currentUserId).child("apartmentName").setValue("");
                    databaseReferenceUser.child(currentUserId).child("roomId").setValue("");
                    databaseReferenceUser.child(currentUserId).child("roomName").setValue("");
                    databaseReferenceUser.child(currentUserId).child("currentStatus").setValue("noApartment");
                    databaseReferenceUser.child(currentUserId).child("currentAddress").setValue("");

                    databaseReferenceApartment.child("userIds").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            String key = "";
                            for (DataSnapshot data : snapshot.getChildren()) {
                                if (Objects.requireNonNull(data.getValue(String.class)).equals(currentUserId)) {
                                    key = data.getKey();
                                    break;
                                }
                            }

                            // As in the email path, an id missing from the list leaves the key
                            // empty and skips both branches.
                            if(!key.equals("")) {
                                // Last member leaving: delete the apartment together with all of its data
                                if (snapshot.getChildrenCount() <= 1) {
                                    // Apartment node first, then each collection on the previous
                                    // success. successfulLeave runs only after all six succeed; a
                                    // failure shows an error. The photo delete is not awaited.
                                    databaseReferenceApartment.removeValue().addOnSuccessListener(o -> {
                                        storageReferenceApartmentPhoto.delete();

                                        databaseReferenceRoomNotes.removeValue().addOnSuccessListener(o1 ->
                                                databaseReferenceComplaints.removeValue().addOnSuccessListener(o2 ->
                                                        databaseReferenceChores.removeValue().addOnSuccessListener(o3 ->
                                                                databaseReferenceExpenses.removeValue().addOnSuccessListener(o4 ->
                                                                        databaseReferenceRooms.removeValue().addOnSuccessListener(o5 ->
                                                                                databaseReferenceJoinRequests.removeValue().addOnSuccessListener(o6 -> {
                                                                                    hideProgressDialog();
                                                                                    successfulLeave();
                                                                                }).addOnFailureListener(e -> onLeaveFailed()))
                                                                        .addOnFailureListener(e -> onLeaveFailed()))
                                                                .addOnFailureListener(e -> onLeaveFailed()))
                                                        .addOnFailureListener(e -> onLeaveFailed()))
                                                .addOnFailureListener(e -> onLeaveFailed()))
                                        .addOnFailureListener(e -> onLeaveFailed());
                                    }).addOnFailureListener(e -> onLeaveFailed());
                                } else {
                                    // Remove this user and hand over responsibility if needed
                                    databaseReferenceApartment.child("userIds").child(key).removeValue(
                                            (error, ref) -> databaseReferenceApartment.addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                    // Re-read after the removal's completion callback,
                                                    // which fires on failure as well as success;
                                                    // stripping nulls closes the gap the removed entry
                                                    // can leave.
                                                    currentApartment = snapshot.getValue(Apartment.class);
                                                    // Removing an entry can leave an empty slot in the
                                                    // list, which is dropped here.
                                                    currentApartment.userIds.removeAll(Collections.singleton(null));
                                                    // The responsible-user hand-over works as in the
                                                    // email path: the first id left after the strip
                                                    // takes over.
                                                    if (currentUserId.equals(currentApartment.responsibleUserId)) {
                                                        databaseReferenceApartment.child("responsibleUserId").setValue(currentApartment.userIds.get(0))
                                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                    @Override
                                                                    public void onSuccess(Void unused) {
                                                                        hideProgressDialog();
                                                                        successfulLeave();
                                                                    }
                                                                }).addOnFailureListener(e -> onLeaveFailed());
                                                    } else {
                                                        hideProgressDialog();
                                                        successfulLeave();
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError error) {
                                                    hideProgressDialog();
                                                }
                                            }));
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            hideProgressDialog();
                        }
                    });
                } else {
                    // As in the email path, a failed re-authentication writes nothing.
                    hideProgressDialog();
                    Snackbar.make(leaveApartmentParentConstraintLayout, "Authentication Failed", Snackbar.LENGTH_LONG).show();
                }
            });
        });

        // No only closes the dialog, since the overlay and the remote work start only from Yes.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", (dialogInterface, i) -> dialogInterface.dismiss());

        alertDialog.show();
    }

    /**
     * Completes a leave on the device: it clears the four stored apartment and room keys and
     * stores the noApartment status to match the remote record. Then it replaces this screen with
     * the no-apartment main screen.
     */
    public void successfulLeave() {
        Toast.makeText(mContext, "Successfully left apartment!", Toast.LENGTH_LONG).show();
        SharedPreferenceUtilities.clearPreferenceKeyValue(Constants.KEY_APARTMENT_ID, mContext);
        SharedPreferenceUtilities.clearPreferenceKeyValue(Constants.KEY_ROOM_ID, mContext);
        SharedPreferenceUtilities.clearPreferenceKeyValue(Constants.KEY_APARTMENT_NAME, mContext);
        SharedPreferenceUtilities.clearPreferenceKeyValue(Constants.KEY_ROOM_NAME, mContext);
        SharedPreferenceUtilities.setCurrentStatus("noApartment", mContext);
        hideProgressDialog();
        // The next screen is started before finish, which then plays this class's slide animation
        // as this screen closes.
        startActivity(new Intent(LeaveApartmentActivity.this, NoApartmentMainActivity.class));
        finish();
    }

    public void setToolbarTitle(String title) {
        // Throws if no support action bar has been set, so it has to run after setSupportActionBar
        // in setupView.
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after every finish() call made in this class, including Cancel and a successful
        // leave, so each exit gets the same slide.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void showProgressDialog() {
        // Without the flag, a second call would inflate a new overlay and overwrite progressView,
        // leaving the first overlay attached with nothing able to remove it.
        if (!isProgressShowing) {
            isProgressShowing = true;
            // Inflated with no parent, so it appears only once the addView below attaches it.
            progressView = (ViewGroup) getLayoutInflater().inflate(R.layout.progressbar_layout, null);
            // Attached to the window's root view, above the activity's own content layout.
            ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
            rootView.addView(progressView);
        }
    }

    public void hideProgressDialog() {
        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
        // Removes the instance stored by showProgressDialog; resetting the flag lets the next show
        // inflate a fresh overlay.
        rootView.removeView(progressView);
        isProgressShowing = false;
    }

    /**
     * A removal or the hand-over of responsibility failed: the overlay goes and the user is told,
     * so they can try again.
     */
    public void onLeaveFailed() {
        hideProgressDialog();
        Toast.makeText(mContext, "Something went wrong, please try again!", Toast.LENGTH_LONG).show();
    }
}

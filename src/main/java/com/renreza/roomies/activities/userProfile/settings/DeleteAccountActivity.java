/*
 * Lets a signed-in user delete their account after re-authenticating, and removes their data from
 * Firebase Realtime Database, Firebase Storage and the local AppDatabase. onCreate reads the user
 * record once, and the currentStatus in that record decides whether setupView (which also builds
 * references under the apartment id) or setupViewNoApartment wires the screen. The delete button
 * either asks Facebook users for a Yes/No confirmation or asks others for a password. Both paths
 * re-authenticate and pass the resulting Task to completeDeletion or completeDeletionNoApartment.
 * Those methods chain each removal inside the previous step's success listener, send any failure
 * to onDeletionFailed, and end by clearing preferences and opening SplashScreen. A progress
 * overlay, tracked by isProgressShowing and progressView, covers the screen while this work runs.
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
import com.google.android.gms.tasks.Task;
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
import com.renreza.roomies.activities.SplashScreen;
import com.renreza.roomies.database.AppDatabase;
import com.renreza.roomies.models.Apartment;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.util.Collections;
import java.util.Objects;

public class DeleteAccountActivity extends AppCompatActivity {


    Toolbar toolbar;
    Menu toolbarMenu;
    Context mContext;
    /**
     * Guards showProgressDialog so that repeated calls add only one overlay until
     * hideProgressDialog resets it.
     */
    protected boolean isProgressShowing = false;
    private FirebaseUser user;
    /**
     * The root and user-photo references are set on every path, but the apartment-photo reference
     * is assigned only in setupView.
     */
    StorageReference storageReference,storageReferenceUserPhoto,storageReferenceApartmentPhoto;
    FirebaseDatabase firebaseDatabase;
    /**
     * Only databaseReferenceUser is set in onCreate; the apartment-scoped references are assigned
     * in setupView, so only the in-apartment flow (completeDeletion) can use them.
     */
    DatabaseReference databaseReferenceUser, databaseReferenceApartment, databaseReferenceCurrentApartment,
            databaseReferenceChores, databaseReferenceComplaints, databaseReferenceRoomNotes,
            databaseReferenceJoinRequests, databaseReferenceExpenses, databaseReferenceRooms;
    ConstraintLayout deleteAccountParentConstraintLayout;
    /**
     * Filled by the one-time read in onCreate. The button handlers read it, and they are wired
     * only after that read arrives, so it is already set when they run.
     */
    User currentUser;
    Apartment currentApartment;
    Button deleteAccountCancelButton,deleteAccountButton;
    /**
     * Holds the overlay most recently inflated by showProgressDialog; hideProgressDialog removes
     * this same instance.
     */
    ViewGroup progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);

        mContext = this;

        Utilities.changeStatusBarColor(this.getWindow(),mContext, "Purple");

        FirebaseAuth auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();

        storageReference = FirebaseStorage.getInstance().getReference();

        firebaseDatabase = FirebaseDatabase.getInstance();
        // The user node is keyed by the UID kept in shared preferences, not by the FirebaseUser
        // object fetched just above.
        databaseReferenceUser = firebaseDatabase.getReference("users").child(SharedPreferenceUtilities.getUID(mContext));

        // The read happens once, and all view setup waits for its result, so the toolbar and
        // buttons stay unwired until the user record arrives.
        databaseReferenceUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                currentUser = snapshot.getValue(User.class);

                // Only the exact value "inApartment" builds the apartment references; any other
                // status takes the no-apartment setup.
                if (currentUser.currentStatus.equals("inApartment")){
                    setupView();
                } else setupViewNoApartment();

            }

            // If the read is cancelled, neither setup method runs and the buttons keep no
            // listeners.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });


    }

    /**
     * Shared by both setup paths: installs the toolbar as the action bar, points the user-photo
     * reference at this UID's profile picture, and wires the two buttons.
     */
    public void setupViewCommon(){
        toolbar = (Toolbar)findViewById(R.id.deleteAccountToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(view -> {
            onBackPressed();
        });
        // setToolbarTitle goes through getSupportActionBar, so it must come after
        // setSupportActionBar on the line above.
        setToolbarTitle("DeleteAccount");
        toolbarMenu = toolbar.getMenu();
        toolbarMenu.clear();

        storageReferenceUserPhoto = storageReference.child("userPhotos/"+SharedPreferenceUtilities.getUID(mContext)+"/profilePicture.jpg");

        deleteAccountParentConstraintLayout = findViewById(R.id.deleteAccountParentConstraintLayout);

        deleteAccountCancelButton = findViewById(R.id.deleteAccountCancelButton);
        deleteAccountCancelButton.setOnClickListener(view -> {
            finish();
        });

        deleteAccountButton = findViewById(R.id.deleteAccountButton);
        deleteAccountButton.setOnClickListener(view -> {
            // Facebook-signed users confirm with Yes/No and are re-authenticated with their
            // current Facebook token; all other users must type their password.
            if (currentUser.isFacebookSignedIn){
                reAuthenticateFacebook();
            } else requirePassword();

        });
    }

    public void setupViewNoApartment(){
        setupViewCommon();
    }

    /**
     * Adds to the common setup one reference per apartment-scoped branch, all keyed by the
     * apartment id stored in preferences.
     */
    public void setupView(){
        setupViewCommon();

        String currentApartmentId = SharedPreferenceUtilities.getApartmentId(mContext);

        storageReferenceApartmentPhoto = storageReference.child("apartmentPhotos/"+SharedPreferenceUtilities.getApartmentId(mContext)+
                "/apartmentPicture.jpg");

        // This reference and the next point at the same node. completeDeletion uses this one to
        // read userIds and the next one to reread, update or remove the whole apartment.
        databaseReferenceApartment = firebaseDatabase.getReference("apartments").child(currentApartmentId);
        databaseReferenceCurrentApartment = firebaseDatabase.getReference("apartments").child(currentApartmentId);
        // Each of these branches keeps one child per apartment id, so removing that child drops
        // the apartment's chores, complaints, notes, join requests, expenses or rooms in a single
        // call.
        databaseReferenceChores = firebaseDatabase.getReference("chores").child(currentApartmentId);
        databaseReferenceComplaints = firebaseDatabase.getReference("complaints").child(currentApartmentId);
        databaseReferenceRoomNotes = firebaseDatabase.getReference("roomNotes").child(currentApartmentId);
        databaseReferenceJoinRequests = firebaseDatabase.getReference("joinRequests").child(currentApartmentId);
        databaseReferenceExpenses = firebaseDatabase.getReference("expenses").child(currentApartmentId);
        databaseReferenceRooms = firebaseDatabase.getReference("rooms").child(currentApartmentId);
    }

    /**
     * Builds a dialog with a masked text field, checks the typed password locally, then
     * re-authenticates with the stored email and that password.
     */
    public void requirePassword(){

        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.DatePickerDialog);
        EditText editText = new EditText(mContext);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Utilities.dpToPx converts the 12 dp margin on each side to pixels for this screen's
        // density.
        params.setMargins(Utilities.dpToPx(12,mContext), 0, Utilities.dpToPx(12,mContext), 0);
        editText.setLayoutParams(params);
        alert.setMessage("Enter your password to confirm.");
        alert.setTitle("Confirm");
        alert.setView(editText);
        alert.setPositiveButton("Authenticate", (dialogInterface, i) -> {
            String enteredPassword = editText.getText().toString();
            // An empty password, or one that fails Utilities.isPassword, only shows a toast; no
            // re-authentication is attempted.
            if (enteredPassword.isEmpty() || !Utilities.isPassword(enteredPassword)){
                Toast.makeText(mContext, "Please enter a valid password", Toast.LENGTH_LONG).show();
            } else {
                String stringEmail = SharedPreferenceUtilities.getEmail(mContext);
                AuthCredential credential = EmailAuthProvider.getCredential(stringEmail, enteredPassword);
                // The overlay goes up before the asynchronous re-authentication, and the
                // completion handlers hide it.
                showProgressDialog();
                // This repeats the status check from onCreate, so the completion handler matches
                // the references that were built.
                if (currentUser.currentStatus.equals("inApartment")) {
                    user.reauthenticate(credential).addOnCompleteListener(this::completeDeletion);
                } else user.reauthenticate(credential).addOnCompleteListener(this::completeDeletionNoApartment);
                dialogInterface.dismiss();
            }
        });
        alert.setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.dismiss());
        alert.show();
    }

    /**
     * For a user in no apartment, removes the user node, the profile photo, local chores and
     * expenses, and then the account itself. If re-authentication failed, it only shows a
     * Snackbar.
     */
    public void completeDeletionNoApartment(Task<Void> task){
        if (task.isSuccessful()) {
            // The photo delete, local clears and account deletion all run inside this completion
            // callback, so they start only after the database reports the removal as finished.
            databaseReferenceUser.removeValue((error, ref) -> {
                // The photo deletion is started without a listener, so its outcome does not affect
                // the following steps.
                storageReferenceUserPhoto.delete();

                AppDatabase
                        .getDbInstance(mContext)
                        .localChoresDao()
                        .deleteAllLocalChores();

                AppDatabase
                        .getDbInstance(mContext)
                        .localExpensesDao()
                        .deleteAllLocalExpenses();

                // The account is deleted last. Only its success clears preferences and leaves for
                // SplashScreen; its failure goes to onDeletionFailed.
                user.delete().addOnSuccessListener(unused -> {
                    hideProgressDialog();
                    Toast.makeText(mContext, "Your account was deleted successfully. We are sorry to see you go!", Toast.LENGTH_LONG).show();

                    // User account deleted.
                    SharedPreferenceUtilities.clearPreference(mContext);
                    Intent i = new Intent(this, SplashScreen.class);
                    startActivity(i);
                    finish();
                }).addOnFailureListener(e -> onDeletionFailed());
            });

        } else {
            hideProgressDialog();
            Snackbar.make(deleteAccountParentConstraintLayout, "Authentication Failed", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * For a user in an apartment: finds and removes the user's entry in the apartment's userIds,
     * removes the user node and profile photo, then rereads the apartment. If members remain, the
     * account is deleted, handing the responsible role to another member when needed. If no
     * members remain, the whole apartment and its branches are removed before the account is
     * deleted.
     */
    public void completeDeletion(Task<Void> task){
        if (task.isSuccessful()){
            databaseReferenceApartment.child("userIds").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    String uid = SharedPreferenceUtilities.getUID(mContext);
                    String uidValueKey = "";

                    // userIds children map keys to UIDs, and the loop keeps the key of the first
                    // matching value. For example, with {"0":"a","1":"b"} and UID "b", uidValueKey
                    // becomes "1".
                    for (DataSnapshot data: snapshot.getChildren()){
                        if (data.getValue(String.class).equals(uid)){
                            uidValueKey = data.getKey();
                            break;
                        }
                    }

                    // The empty string means no child matched, and in that case none of the
                    // removals below run.
                    if (!uidValueKey.equals("")){

                        // The order is: membership entry, then user node, then a fresh read of the
                        // apartment. The reread therefore sees the apartment without this user.
                        databaseReferenceApartment.child("userIds").child(uidValueKey).removeValue((error, ref) -> {
                            databaseReferenceUser.removeValue((error1, ref1) -> {
                                storageReferenceUserPhoto.delete();
                                databaseReferenceCurrentApartment.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        currentApartment = snapshot.getValue(Apartment.class);

                                        // If this user was the only member, removing their entry
                                        // leaves userIds with no children. Realtime Database then
                                        // drops the node, so userIds reads back as null and the
                                        // apartment is wiped below.
                                        if (currentApartment.userIds != null) {
                                            // Removing an entry can leave an empty slot in the
                                            // list, which is dropped here.
                                            currentApartment.userIds.removeAll(Collections.singleton(null));
                                            // For example, with stored userIds ["x","a"] and "x"
                                            // removed, the list reads back as [null,"a"]. After
                                            // nulls are dropped it is ["a"], so its size is 1 and
                                            // a member remains.
                                            if (currentApartment.userIds.size() > 0) {
                                                // When the leaving user held the responsible role,
                                                // it passes to the first remaining member, "a" in
                                                // the example above.
                                                if (currentApartment.responsibleUserId.equals(SharedPreferenceUtilities.getUID(mContext))) {
                                                    // The account is deleted only after the new
                                                    // responsible user id is written; if that write
                                                    // fails, the account is kept and onDeletionFailed
                                                    // runs.
                                                    databaseReferenceCurrentApartment.child("responsibleUserId").setValue(currentApartment.userIds.get(0)).addOnSuccessListener(unused -> {
                                                        user.delete().addOnSuccessListener(unused1 -> {

                                                            hideProgressDialog();

                                                            Toast.makeText(mContext, "Your account was deleted successfully. We are sorry to see you go!", Toast.LENGTH_LONG).show();

                                                            // User account deleted.
                                                            SharedPreferenceUtilities.clearPreference(mContext);
                                                            Intent i = new Intent(DeleteAccountActivity.this, SplashScreen.class);
                                                            startActivity(i);
                                                            finish();
                                                        }).addOnFailureListener(e -> onDeletionFailed());
                                                    }).addOnFailureListener(e -> onDeletionFailed());

                                                } else {
                                                    // Another member already holds the responsible role,
                                                    // so only the account deletion is left.
                                                    user.delete().addOnSuccessListener(unused -> {

                                                        hideProgressDialog();

                                                        Toast.makeText(mContext, "Your account was deleted successfully. We are sorry to see you go!", Toast.LENGTH_LONG).show();

                                                        // User account deleted.
                                                        SharedPreferenceUtilities.clearPreference(mContext);
                                                        Intent i = new Intent(DeleteAccountActivity.this, SplashScreen.class);
                                                        startActivity(i);
                                                        finish();
                                                    }).addOnFailureListener(e -> onDeletionFailed());
                                                }
                                            } else {
                                                // A list that held only nulls is now empty, and it
                                                // is handled the same way as a missing userIds: the
                                                // apartment and all its data go.
                                                storageReferenceApartmentPhoto.delete();
                                                // The steps run strictly in sequence: apartment,
                                                // chores, expenses, join requests, room notes,
                                                // complaints, rooms, then the account. A failure at
                                                // any step calls onDeletionFailed and stops the
                                                // later steps, leaving those branches in place.
                                                databaseReferenceCurrentApartment.removeValue().addOnSuccessListener(unused -> {
                                                    databaseReferenceChores.removeValue().addOnSuccessListener(unused1 -> {
                                                        databaseReferenceExpenses.removeValue().addOnSuccessListener(unused2 -> {
                                                            databaseReferenceJoinRequests.removeValue().addOnSuccessListener(unused3 -> {
                                                                databaseReferenceRoomNotes.removeValue().addOnSuccessListener(unused4 -> {
                                                                    databaseReferenceComplaints.removeValue().addOnSuccessListener(unused5 -> {
                                                                        databaseReferenceRooms.removeValue().addOnSuccessListener(unused6 -> {
                                                                            user.delete().addOnSuccessListener(unused7 -> {

                                                                                hideProgressDialog();

                                                                                Toast.makeText(mContext, "Your account was deleted successfully. We are sorry to see you go!", Toast.LENGTH_LONG).show();

                                                                                // User account deleted.
                                                                                SharedPreferenceUtilities.clearPreference(mContext);
                                                                                Intent i = new Intent(DeleteAccountActivity.this, SplashScreen.class);
                                                                                startActivity(i);
                                                                            }).addOnFailureListener(e -> onDeletionFailed());
                                                                        }).addOnFailureListener(e -> onDeletionFailed());
                                                                    }).addOnFailureListener(e -> onDeletionFailed());
                                                                }).addOnFailureListener(e -> onDeletionFailed());
                                                            }).addOnFailureListener(e -> onDeletionFailed());
                                                        }).addOnFailureListener(e -> onDeletionFailed());
                                                    }).addOnFailureListener(e -> onDeletionFailed());
                                                }).addOnFailureListener(e -> onDeletionFailed());

                                            }
                                        } else {
                                            // This is the same cleanup chain as the empty-list
                                            // case, reached when userIds came back null.
                                            storageReferenceApartmentPhoto.delete();
                                            databaseReferenceCurrentApartment.removeValue().addOnSuccessListener(unused -> {
                                                databaseReferenceChores.removeValue().addOnSuccessListener(unused1 -> {
                                                    databaseReferenceExpenses.removeValue().addOnSuccessListener(unused2 -> {
                                                        databaseReferenceJoinRequests.removeValue().addOnSuccessListener(unused3 -> {
                                                            databaseReferenceRoomNotes.removeValue().addOnSuccessListener(unused4 -> {
                                                                databaseReferenceComplaints.removeValue().addOnSuccessListener(unused5 -> {
                                                                    databaseReferenceRooms.removeValue().addOnSuccessListener(unused6 -> {
                                                                        user.delete().addOnSuccessListener(unused7 -> {

                                                                            hideProgressDialog();

                                                                            Toast.makeText(mContext, "Your account was deleted successfully. We are sorry to see you go!", Toast.LENGTH_LONG).show();

                                                                            // User account deleted.
                                                                            SharedPreferenceUtilities.clearPreference(mContext);
                                                                            Intent i = new Intent(DeleteAccountActivity.this, SplashScreen.class);
                                                                            startActivity(i);
                                                                        }).addOnFailureListener(e -> onDeletionFailed());
                                                                    }).addOnFailureListener(e -> onDeletionFailed());
                                                                }).addOnFailureListener(e -> onDeletionFailed());
                                                            }).addOnFailureListener(e -> onDeletionFailed());
                                                        }).addOnFailureListener(e -> onDeletionFailed());
                                                    }).addOnFailureListener(e -> onDeletionFailed());
                                                }).addOnFailureListener(e -> onDeletionFailed());
                                            }).addOnFailureListener(e -> onDeletionFailed());


                                        }
                                    }

                                    // A cancelled apartment reread only removes the overlay. By
                                    // this point the membership entry and the user node are
                                    // already gone.
                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {
                                        hideProgressDialog();
                                    }
                                });
                            });
                        });
                    }
                }

                // A cancelled userIds read only removes the overlay; nothing has been removed yet.
                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    hideProgressDialog();
                }
            });
        } else {
            // Re-authentication failed, so nothing is removed and the user sees a Snackbar.
            hideProgressDialog();
            Snackbar.make(deleteAccountParentConstraintLayout, "Authentication Failed", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Asks Facebook-signed users for a Yes/No confirmation instead of a password. Because the
     * dialog is not cancelable, it closes only through its buttons.
     */
    public void reAuthenticateFacebook(){
        AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.DatePickerDialog).create();
        alertDialog.setTitle("Confirm");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Are you sure you want to delete your account?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", (dialogInterface, i) ->{

            showProgressDialog();

            // The credential is built from the Facebook access token currently held by the SDK, so
            // this depends on that session still being present.
            AuthCredential credential = FacebookAuthProvider.getCredential(AccessToken.getCurrentAccessToken().getToken());

            FirebaseAuth auth = FirebaseAuth.getInstance();

            if (currentUser.currentStatus.equals("inApartment")) {
                // requireNonNull throws if FirebaseAuth has no signed-in user at this moment;
                // otherwise the same status check as the password path picks the handler.
                Objects.requireNonNull(auth.getCurrentUser()).reauthenticate(credential)
                        .addOnCompleteListener(this::completeDeletion);
            } else Objects.requireNonNull(auth.getCurrentUser()).reauthenticate(credential)
                    .addOnCompleteListener(this::completeDeletionNoApartment);
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", (dialogInterface, i) -> dialogInterface.dismiss());
        alertDialog.show();
    }

    /**
     * Re-authenticates with the stored email and the given password and always hands the result to
     * completeDeletion, whatever the user's currentStatus.
     */
    public void deleteAccount(String enteredPassword){
        // Get the user's email from shared preferences.
        String stringEmail = SharedPreferenceUtilities.getEmail(mContext);
        AuthCredential credential = EmailAuthProvider.getCredential(stringEmail, enteredPassword);
        // Prompt the user to re-provide their sign-in credentials
        showProgressDialog();
        user.reauthenticate(credential).addOnCompleteListener(this::completeDeletion);
    }

    /**
     * requireNonNull throws unless an action bar has been installed, which setupViewCommon does
     * just before calling this.
     */
    public void setToolbarTitle(String newTitle) {
        Objects.requireNonNull(getSupportActionBar()).setTitle(newTitle);
    }

    /**
     * Every exit goes through this override, whether by the cancel button or after a deletion, so
     * each gets the slide-out animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Inflates the progress layout and attaches it to the window's root view, so it covers the
     * whole screen; the flag stops a second overlay from being stacked.
     */
    public void showProgressDialog() {
        if (!isProgressShowing) {

            isProgressShowing = true;

            // The root of the content view is the window's top-level view, so the overlay is drawn
            // above the activity layout.
            ViewGroup progressLayout = (ViewGroup) findViewById(android.R.id.content).getRootView();

            progressView = (ViewGroup) getLayoutInflater().inflate(R.layout.progressbar_layout, null);

            progressLayout.addView(progressView);

        }
    }

    /**
     * Removes the overlay stored in progressView and clears the flag so a later showProgressDialog
     * can add a new one.
     */
    public void hideProgressDialog() {

        ViewGroup progressLayout = (ViewGroup) findViewById(android.R.id.content).getRootView();

        progressLayout.removeView(progressView);

        isProgressShowing = false;
    }

    /**
     * A removal or the deletion of the account failed: the overlay goes and the user is told, so
     * they can try again.
     */
    public void onDeletionFailed() {
        hideProgressDialog();
        Toast.makeText(mContext, "Something went wrong, please try again!", Toast.LENGTH_LONG).show();
    }
}

/*
 * Deletes the signed-in user's apartment once they re-authenticate, then clears each roommate's
 * apartment fields, removes the apartment's related database nodes and opens the no-apartment
 * screen. setupView builds every database and storage reference from the apartment id and user id
 * stored in preferences, and starts a one-time read of the current user's record. The delete
 * button sends password users through requirePassword to deleteApartment, and Facebook users to
 * reAuthenticateFacebook. After a successful re-authentication both paths run the same sequence:
 * read the apartment's userIds, blank each listed user's apartment fields, start the photo delete,
 * then remove the apartment and its six related nodes one after another. A progress overlay,
 * tracked by isProgressShowing, is shown while this runs and is hidden on success, on a failed
 * re-authentication, on a cancelled read and on a failed removal.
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
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.Constants;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Screen that asks the user to confirm deletion and then carries it out; all of its state lives in
 * fields filled by setupView and read by the callbacks below.
 */
public class DeleteApartmentActivity extends AppCompatActivity
{
    /**
     * Captured once in setupView; deleteApartment re-authenticates this object, while the Facebook
     * path asks FirebaseAuth for the current user again at tap time.
     */
    private FirebaseUser user;

    //OTHER RELATED CLASSES/VARIABLES
    Context mContext;
    Toolbar toolbar;
    Menu toolbarMenu;
    ConstraintLayout deleteApartmentParentConstraintLayout;
    ViewGroup progressView;
    /**
     * Lets showProgressDialog skip adding a second overlay while one is already attached;
     * hideProgressDialog sets it back to false.
     */
    protected boolean isProgressShowing = false;
    ArrayList<User> listRoommates;
    /**
     * Cleared and refilled from the apartment's userIds on each delete attempt, so a retry after a
     * failure starts from a fresh read rather than ids left over from the earlier one.
     */
    ArrayList<String> listRoommateIds;
    /**
     * storageReferenceApartmentPhoto points at the file
     * apartmentPhotos/<apartmentId>/apartmentPicture.jpg under the storage root.
     */
    StorageReference storageReference, storageReferenceApartmentPhoto;
    FirebaseDatabase firebaseDatabase;
    /**
     * Stays null until the one-time read started in setupView returns with data.
     */
    User currentUser;

    //BUTTONS
    Button deleteApartmentCancelButton;
    Button deleteApartmentButton;

    //DATABASE REFERENCES
    DatabaseReference databaseReferenceApartment;
    DatabaseReference databaseReferenceCurrentUser;
    /**
     * Despite its name this is the users root; a child per uid is taken from it when each
     * roommate's fields are cleared.
     */
    DatabaseReference databaseReferenceSingleUser;
    /**
     * These six references are each scoped under the apartment id, and deletion removes them in
     * the order chores, expenses, joinRequests, roomNotes, complaints, rooms.
     */
    DatabaseReference databaseReferenceChores;
    DatabaseReference databaseReferenceComplaints;
    DatabaseReference databaseReferenceRoomNotes;
    DatabaseReference databaseReferenceJoinRequests;
    DatabaseReference databaseReferenceExpenses;
    DatabaseReference databaseReferenceRooms;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupView, whose findViewById calls would otherwise find
        // no views.
        setContentView(R.layout.activity_delete_apartment);
        mContext = DeleteApartmentActivity.this;
        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");

        setupView();
    }

    /**
     * Runs once from onCreate; every reference it builds is fixed to the apartment id and user id
     * read from preferences at that moment, so a later change to those stored values does not
     * retarget this screen.
     */
    public void setupView()
    {
        toolbar = findViewById(R.id.deleteApartmentToolbar);
        // setSupportActionBar must come before setToolbarTitle, which reads the support action bar
        // and throws if none has been set.
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        setToolbarTitle("Delete Apartment");
        toolbarMenu = toolbar.getMenu();
        // Clearing the menu leaves the toolbar with only the back arrow and the title.
        toolbarMenu.clear();

        listRoommates = new ArrayList<>();
        listRoommateIds = new ArrayList<>();

        // The apartment id is read once here and reused for every per-apartment node; the photo
        // path reads it from preferences again.
        String apartmentId = SharedPreferenceUtilities.getApartmentId(mContext);
        user = FirebaseAuth.getInstance().getCurrentUser();

        storageReference = FirebaseStorage.getInstance().getReference();
        storageReferenceApartmentPhoto = storageReference.child("apartmentPhotos/" + SharedPreferenceUtilities.getApartmentId(mContext) + "/apartmentPicture.jpg");

        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReferenceApartment = firebaseDatabase.getReference("apartments").child(apartmentId);
        databaseReferenceCurrentUser = firebaseDatabase.getReference("users").child(SharedPreferenceUtilities.getUID(mContext));
        // currentUser is set only when this one-time read returns. The delete button reads its
        // isFacebookSignedIn flag to pick the re-authentication path, and ignores taps until then.
        databaseReferenceCurrentUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                currentUser = dataSnapshot.getValue(User.class);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        databaseReferenceSingleUser = firebaseDatabase.getReference("users");
        databaseReferenceChores = firebaseDatabase.getReference("chores").child(apartmentId);
        databaseReferenceComplaints = firebaseDatabase.getReference("complaints").child(apartmentId);
        databaseReferenceRoomNotes = firebaseDatabase.getReference("roomNotes").child(apartmentId);
        databaseReferenceJoinRequests = firebaseDatabase.getReference("joinRequests").child(apartmentId);
        databaseReferenceExpenses = firebaseDatabase.getReference("expenses").child(apartmentId);
        databaseReferenceRooms = firebaseDatabase.getReference("rooms").child(apartmentId);

        deleteApartmentParentConstraintLayout = findViewById(R.id.deleteApartmentParentConstraintLayout);
        deleteApartmentCancelButton = findViewById(R.id.deleteApartmentCancelButton);
        // Cancel goes through the overridden finish, so it plays the same slide animation as
        // leaving by other routes.
        deleteApartmentCancelButton.setOnClickListener(view -> finish());
        deleteApartmentButton = findViewById(R.id.deleteApartmentButton);
        deleteApartmentButton.setOnClickListener(view ->
        {
            // Until the user record has been read, a tap does nothing.
            if(currentUser == null) return;
            // Facebook users have no password to type, so they confirm in a dialog and
            // re-authenticate with the current Facebook access token instead.
            if(currentUser.isFacebookSignedIn)
                reAuthenticateFacebook();
            else requirePassword();
        });
    }

    /**
     * Builds a dialog with one masked text field; a non-empty entry that passes
     * Utilities.isPassword goes to deleteApartment, anything else shows a toast. Buttons set
     * through the builder close the dialog after a click, so after the toast the user taps delete
     * again to retry.
     */
    public void requirePassword()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(DeleteApartmentActivity.this, R.style.DatePickerDialog);
        final EditText passwordEditText = new EditText(mContext);
        // Masks the typed characters as a password field would.
        passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Puts a 12 dp margin on the left and right of the field, converted to pixels by
        // Utilities.dpToPx.
        lp.setMargins(Utilities.dpToPx(12, mContext), 0, Utilities.dpToPx(12, mContext), 0);
        passwordEditText.setLayoutParams(lp);
        builder.setMessage("Enter your password to confirm.");
        builder.setTitle("Confirm");
        builder.setView(passwordEditText);
        builder.setPositiveButton("Authenticate", (dialogInterface, i) ->
        {
            String password = passwordEditText.getText().toString();
            // Because isEmpty is checked first, empty input goes straight to the toast without
            // calling Utilities.isPassword.
            if(!password.isEmpty() && Utilities.isPassword(password))
            {
                deleteApartment(password);
                dialogInterface.dismiss();
            }
            else Toast.makeText(mContext, "Please enter a valid password", Toast.LENGTH_LONG).show();
        });
        builder.setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.dismiss());
        builder.show();
    }

    /**
     * Re-authenticates with the email stored in preferences and the typed password. On success it
     * reads the roommate ids, clears their records and runs the removal chain; on failure it hides
     * the overlay and shows a snackbar. Nothing is deleted unless re-authentication succeeds.
     */
    public void deleteApartment(String password)
    {
        AuthCredential credential = EmailAuthProvider.getCredential(SharedPreferenceUtilities.getEmail(mContext), password);
        // The overlay is shown before the asynchronous re-authentication starts, so it covers the
        // whole wait.
        showProgressDialog();
        user.reauthenticate(credential).addOnCompleteListener(task ->
        {
            if(task.isSuccessful())
            {
               databaseReferenceApartment.child("userIds").addListenerForSingleValueEvent(new ValueEventListener()
               {
                   @Override
                   public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                   {
                       listRoommateIds.clear();
                       for (DataSnapshot data : dataSnapshot.getChildren())
                       {
                           // Each child of userIds holds a uid as its value; the child keys are
                           // not used.
                           String userId = data.getValue(String.class);
                           listRoommateIds.add(userId);
                       }

                       for(String uid : listRoommateIds)
                       {
                           // These writes are not awaited. They run before the apartment removal
                           // starts and do not depend on its outcome.
                           databaseReferenceSingleUser.child(uid).child("apartmentId").setValue("");
                           databaseReferenceSingleUser.child(uid).child("apartmentName").setValue("");
                           databaseReferenceSingleUser.child(uid).child("roomId").setValue("");
                           databaseReferenceSingleUser.child(uid).child("roomName").setValue("");
                           databaseReferenceSingleUser.child(uid).child("currentStatus").setValue("noApartment");
                           // Stores the status on this device; because it sits inside the loop,
                           // each pass writes the same value again.
                           SharedPreferenceUtilities.setCurrentStatus("noApartment", mContext);
                           databaseReferenceSingleUser.child(uid).child("currentAddress").setValue("");
                       }

                       // The photo delete is started without waiting for it, and its outcome does
                       // not affect the removals that follow.
                       storageReferenceApartmentPhoto.delete();
                       // The related nodes are removed only from inside this completion callback,
                       // and only when the apartment node was removed. Each later removal starts
                       // from the previous one's success listener. So the local cleanup and
                       // navigation happen only if all six removals succeed; any failure hides the
                       // overlay and shows an error.
                       databaseReferenceApartment.removeValue((error, reference) ->
                       { //when we finish deleting the node for apartment, we delete the other related nodes
                           if (error != null) { onDeletionFailed(); return; }
                           // removeValue returns a Task here, so success and failure listeners can
                           // be attached; the next node is removed only from the previous one's
                           // success listener.
                           databaseReferenceChores.removeValue().addOnSuccessListener(task ->
                           {
                               databaseReferenceExpenses.removeValue().addOnSuccessListener(task2 ->
                               {
                                   databaseReferenceJoinRequests.removeValue().addOnSuccessListener(task3 ->
                                   {
                                       databaseReferenceRoomNotes.removeValue().addOnSuccessListener(task4 ->
                                       {
                                           databaseReferenceComplaints.removeValue().addOnSuccessListener(task5 ->
                                           {
                                               databaseReferenceRooms.removeValue().addOnSuccessListener(task6 ->
                                               {
                                                   Toast.makeText(mContext, "Your apartment was deleted successfully!", Toast.LENGTH_LONG).show();
                                                   // Clearing these stored keys keeps later screens
                                                   // from reading the deleted apartment's id, name,
                                                   // room or picture.
                                                   SharedPreferenceUtilities.clearPreferenceKeyValue(Constants.KEY_APARTMENT_PICTURE_URI, mContext);
                                                   SharedPreferenceUtilities.clearPreferenceKeyValue(Constants.KEY_APARTMENT_ID, mContext);
                                                   SharedPreferenceUtilities.clearPreferenceKeyValue(Constants.KEY_ROOM_ID, mContext);
                                                   SharedPreferenceUtilities.clearPreferenceKeyValue(Constants.KEY_APARTMENT_RESPONSIBLE_USER_ID, mContext);
                                                   SharedPreferenceUtilities.clearPreferenceKeyValue(Constants.KEY_APARTMENT_NAME, mContext);
                                                   SharedPreferenceUtilities.clearPreferenceKeyValue(Constants.KEY_ROOM_NAME, mContext);
                                                   // The overlay is removed before leaving so it is not
                                                   // attached when the new screen opens.
                                                   hideProgressDialog();
                                                   Intent intent = new Intent(DeleteApartmentActivity.this, NoApartmentMainActivity.class);
                                                   startActivity(intent);
                                                   // Finishing after startActivity takes this screen
                                                   // off the back stack, so back does not return to a
                                                   // deleted apartment.
                                                   finish();
                                               }).addOnFailureListener(e -> onDeletionFailed());
                                           }).addOnFailureListener(e -> onDeletionFailed());
                                       }).addOnFailureListener(e -> onDeletionFailed());
                                   }).addOnFailureListener(e -> onDeletionFailed());
                               }).addOnFailureListener(e -> onDeletionFailed());
                           }).addOnFailureListener(e -> onDeletionFailed());
                       });
                   }

                   @Override
                   public void onCancelled(@NonNull DatabaseError databaseError)
                   {
                       // A cancelled read of userIds only hides the overlay; nothing has been
                       // changed at that point, and no message is shown.
                       hideProgressDialog();
                   }
               });
            }
            else
            {
                // A failed re-authentication changes nothing in the database; the snackbar is
                // anchored to the screen's root layout.
                hideProgressDialog();
                Snackbar.make(deleteApartmentParentConstraintLayout, "Authentication Failed", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows a confirmation dialog. Yes re-authenticates the current FirebaseAuth user with a
     * Facebook credential and then runs the same roommate cleanup and removal chain as
     * deleteApartment; No closes the dialog.
     */
    public void reAuthenticateFacebook()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.DatePickerDialog).create();
        alertDialog.setTitle("Confirm");
        // With cancelable off, back and taps outside do not close the dialog, so the user has to
        // pick Yes or No.
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Are you sure you want delete this apartment?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", (dialog, which) ->
        {
            // The access token is read when Yes is tapped, not when the screen opens.
            AuthCredential credential = FacebookAuthProvider.getCredential(AccessToken.getCurrentAccessToken().getToken());
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            // As in deleteApartment, the overlay goes up before the asynchronous
            // re-authentication.
            showProgressDialog();
            mAuth.getCurrentUser().reauthenticate(credential).addOnCompleteListener(task ->
            {
                if(task.isSuccessful())
                {
                    databaseReferenceApartment.child("userIds").addListenerForSingleValueEvent(new ValueEventListener()
                    {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                        {
                            // Cleared first so ids from an earlier attempt on this screen are not
                            // reused.
                            listRoommateIds.clear();
                            for (DataSnapshot data : dataSnapshot.getChildren())
                            {
                                String userId = data.getValue(String.class);
                                listRoommateIds.add(userId);
                            }

                            for(String uid : listRoommateIds)
                            {
                                databaseReferenceSingleUser.child(uid).child("apartmentId").setValue("");
                                databaseReferenceSingleUser.child(uid).child("apartmentName").setValue("");
                                databaseReferenceSingleUser.child(uid).child("roomId").setValue("");
                                databaseReferenceSingleUser.child(uid).child("roomName").setValue("");
                                databaseReferenceSingleUser.child(uid).child("currentStatus").setValue("noApartment");
                                SharedPreferenceUtilities.setCurrentStatus("noApartment", mContext);
                                databaseReferenceSingleUser.child(uid).child("currentAddress").setValue("");
                            }

                            // Started without waiting, exactly as in deleteApartment.
                            storageReferenceApartmentPhoto.delete();
                            // Same chain as deleteApartment: a failed removal stops every step
                            // after it, including navigation, and shows an error.
                            databaseReferenceApartment.removeValue((error, reference) ->
                            {
                                if (error != null) { onDeletionFailed(); return; }
                                databaseReferenceChores.removeValue().addOnSuccessListener(task ->
                                {
                                    databaseReferenceExpenses.removeValue().addOnSuccessListener(task2 ->
                                    {
                                        databaseReferenceJoinRequests.removeValue().addOnSuccessListener(task3 ->
                                        {
                                            databaseReferenceRoomNotes.removeValue().addOnSuccessListener(task4 ->
                                            {
                                                databaseReferenceComplaints.removeValue().addOnSuccessListener(task5 ->
                                                {
                                                    databaseReferenceRooms.removeValue().addOnSuccessListener(task6 ->
                                                    {
                                                        Toast.makeText(mContext, "Your apartment was deleted successfully!", Toast.LENGTH_LONG).show();
                                                        SharedPreferenceUtilities.clearPreferenceKeyValue(Constants.KEY_APARTMENT_PICTURE_URI, mContext);
                                                        SharedPreferenceUtilities.clearPreferenceKeyValue(Constants.KEY_APARTMENT_ID, mContext);
                                                        SharedPreferenceUtilities.clearPreferenceKeyValue(Constants.KEY_ROOM_ID, mContext);
                                                        SharedPreferenceUtilities.clearPreferenceKeyValue(Constants.KEY_APARTMENT_RESPONSIBLE_USER_ID, mContext);
                                                        SharedPreferenceUtilities.clearPreferenceKeyValue(Constants.KEY_APARTMENT_NAME, mContext);
                                                        SharedPreferenceUtilities.clearPreferenceKeyValue(Constants.KEY_ROOM_NAME, mContext);
                                                        hideProgressDialog();
                                                        Intent intent = new Intent(DeleteApartmentActivity.this, NoApartmentMainActivity.class);
                                                        startActivity(intent);
                                                        finish();
                                                    }).addOnFailureListener(e -> onDeletionFailed());
                                                }).addOnFailureListener(e -> onDeletionFailed());
                                            }).addOnFailureListener(e -> onDeletionFailed());
                                        }).addOnFailureListener(e -> onDeletionFailed());
                                    }).addOnFailureListener(e -> onDeletionFailed());
                                }).addOnFailureListener(e -> onDeletionFailed());
                            });
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError)
                        {
                            hideProgressDialog();
                        }
                    });
                }
                else
                {
                    hideProgressDialog();
                    Snackbar.make(deleteApartmentParentConstraintLayout, "Authentication Failed", Snackbar.LENGTH_LONG).show();
                }
            });
        });
        // No closes the dialog and calls hideProgressDialog, which also sets isProgressShowing
        // back to false.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", (dialog, which) ->
        {
            dialog.dismiss();
            hideProgressDialog();
        });
        alertDialog.show();
    }

    //sets the title for the toolbar (will get called when needed)
    public void setToolbarTitle(String title)
    {
        // Throws a NullPointerException if no support action bar has been set, so this only works
        // after setSupportActionBar.
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    /**
     * Every exit through finish, including cancel and the jump after a successful delete, plays
     * the slide-left and slide-right transition.
     */
    @Override
    public void finish()
    {
        super.finish();
        // overridePendingTransition has to be called right after finish for the transition to
        // apply to this exit.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Inflates the progress layout and adds it to the window's root view so it sits above the
     * activity content; while isProgressShowing is true a call does nothing, so repeated calls
     * never stack overlays.
     */
    public void showProgressDialog()
    {
        if (!isProgressShowing)
        {
            isProgressShowing = true;
            // The view is inflated without a parent and only attached by the following addView
            // call.
            progressView = (ViewGroup) getLayoutInflater().inflate(R.layout.progressbar_layout, null);
            ((ViewGroup) this.findViewById(android.R.id.content).getRootView()).addView(progressView);
        }
    }

    /**
     * Removes whichever overlay view the last show call added and clears the flag, so the next
     * show inflates a fresh view.
     */
    public void hideProgressDialog()
    {
        ((ViewGroup) this.findViewById(android.R.id.content).getRootView()).removeView(progressView);
        isProgressShowing = false;
    }

    /**
     * A removal of the apartment or of one of its nodes failed: the overlay goes and the user is
     * told, so they can try again.
     */
    public void onDeletionFailed()
    {
        // Hides the overlay first so the user can act again; any removals that already succeeded
        // before the failure stay done.
        hideProgressDialog();
        Toast.makeText(mContext, "Something went wrong, please try again!", Toast.LENGTH_LONG).show();
    }
}

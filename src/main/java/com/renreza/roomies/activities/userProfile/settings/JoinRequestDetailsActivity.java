/*
 * SHOWS ONE PENDING REQUEST TO JOIN THE VIEWER'S APARTMENT AND LETS THE VIEWER ACCEPT IT, REJECT
 * IT, OR CHAT WITH THE PERSON WHO SENT IT. DATA ARRIVES THROUGH A CHAIN OF ONE-TIME FIREBASE
 * READS. FIRST COMES THE REQUEST UNDER joinRequests/<APARTMENT ID>/<REQUEST ID>, THEN THE
 * REQUESTER'S RECORD UNDER users, WHILE THE PROFILE PICTURE DOWNLOADS FROM STORAGE ALONGSIDE.
 * ACCEPTING DELETES THE REQUEST, WRITES APARTMENT AND ROOM FIELDS ONTO THE REQUESTER, AND THEN
 * READS, EDITS AND WRITES BACK THE WHOLE APARTMENT; REJECTING ONLY DELETES THE REQUEST. A SHARED
 * FLAG AND VIEW KEEP AT MOST ONE PROGRESS OVERLAY ON SCREEN, AND chatActive DECIDES WHAT THE BACK
 * BUTTON DOES.
 */
package com.renreza.roomies.activities.userProfile.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.renreza.roomies.R;
import com.renreza.roomies.fragments.chat.ChatWithPersonFragment;
import com.renreza.roomies.models.Apartment;
import com.renreza.roomies.models.JoinRequest;
import com.renreza.roomies.models.PreviousApartment;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class JoinRequestDetailsActivity extends AppCompatActivity {
    /**
     * TRUE WHILE THE OVERLAY ADDED BY showProgressDialog IS ATTACHED. IT STOPS A SECOND CALL FROM
     * ADDING ANOTHER OVERLAY BEFORE hideProgressDialog RUNS.
     */
    protected boolean isProgressShowing = false;
    Context mContext;
    FirebaseDatabase firebaseDatabase;
    Toolbar toolbar;
    Menu toolbarMenu;
    /**
     * ALL OF THESE POINT INTO THE SAME DATABASE: users, apartments, AND THE ONE REQUEST NODE. THEY
     * ARE SET IN setupView, SO THE OTHER METHODS NEED setupView TO HAVE RUN FIRST.
     */
    DatabaseReference databaseReferenceJoinRequestUser, databaseReferenceApartment, databaseReferenceJoinRequest;
    DatabaseReference databaseReferenceCurrentUser;
    /**
     * NULL UNTIL THE FIRST READ IN setupView RETURNS. setData, THE CHAT BUTTON AND
     * acceptJoinRequest ALL READ ITS FIELDS.
     */
    JoinRequest currentJoinRequest;
    TextView joinRequestDetailsWhichRoomLabel, joinRequestDetailsUserBioTextView, joinRequestDetailsNumberOfChoresCompletedTextView, joinRequestDetailsNumberOfComplaintsSubmittedTextView, joinRequestDetailsNumberOfComplaintsAgainstMeTextView, joinRequestDetailsNumberOfComplaintsResolvedTextView, joinRequestDetailsByUserNameTextView;
    User currentUserWhoRequested;
    ViewGroup progressView;
    Button joinRequestDetailsRejectButton, joinRequestDetailsAcceptButton;
    String joinRequestId;
    Apartment currentApartment;
    CircleImageView joinRequestDetailsByUserImage;
    ImageButton joinRequestDetailsChatWithPersonImageButton;
    FrameLayout frameLayoutJoinRequestDetailsActivityContainer;
    ConstraintLayout joinRequestDetailsMainConstraintLayout;
    /**
     * TRUE WHILE THE CHAT FRAGMENT COVERS THE DETAILS. onBackPressed CHECKS IT SO THAT BACK CLOSES
     * THE CHAT INSTEAD OF THE SCREEN.
     */
    boolean chatActive = false;

    //WHEN CREATED, WE RECEIVE THE JOIN REQUEST ID THROUGH THE INTENT
    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_request_details);
        mContext = JoinRequestDetailsActivity.this;
        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");
        // THE ID BECOMES A DATABASE PATH SEGMENT IN setupView, SO THE STARTING INTENT MUST CARRY
        // THE "joinRequestId" EXTRA.
        joinRequestId = getIntent().getStringExtra("joinRequestId");
        setupView();
    }


    /**
     * BINDS THE VIEWS AND STARTS A ONE-TIME READ OF THE JOIN REQUEST. setData RUNS ONLY AFTER THAT
     * READ SUCCEEDS AND FINDS THE REQUEST; A REQUEST THAT IS GONE CLOSES THE SCREEN.
     */
    public void setupView() {
        // EMPTY PLACEHOLDERS KEEP THESE FIELDS NON-NULL UNTIL THE DATABASE READS REPLACE THEM.
        currentUserWhoRequested = new User();
        currentApartment = new Apartment();
        //SETTING UP THE TOOLBAR
        toolbar = findViewById(R.id.joinRequestDetailsToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(view -> {
            onBackPressed();
        });
        setToolbarTitle("Join Request Details");
        // CLEARING THE MENU LEAVES THE TOOLBAR WITH ONLY THE BACK ARROW AND THE TITLE.
        toolbarMenu = toolbar.getMenu();
        toolbarMenu.clear();


        //SETTING UP THE CONTENT

        joinRequestDetailsWhichRoomLabel = findViewById(R.id.joinRequestDetailsWhichRoomLabel);
        joinRequestDetailsUserBioTextView = findViewById(R.id.joinRequestDetailsUserBioTextView);
        joinRequestDetailsNumberOfChoresCompletedTextView = findViewById(R.id.joinRequestDetailsNumberOfChoresCompletedTextView);
        joinRequestDetailsNumberOfComplaintsSubmittedTextView = findViewById(R.id.joinRequestDetailsNumberOfComplaintsSubmittedTextView);
        joinRequestDetailsNumberOfComplaintsAgainstMeTextView = findViewById(R.id.joinRequestDetailsNumberOfComplaintsAgainstMeTextView);
        joinRequestDetailsNumberOfComplaintsResolvedTextView = findViewById(R.id.joinRequestDetailsNumberOfComplaintsResolvedTextView);
        joinRequestDetailsRejectButton = findViewById(R.id.joinRequestDetailsRejectButton);
        joinRequestDetailsRejectButton.setOnClickListener((View v) -> {
            rejectJoinRequest();
        });
        joinRequestDetailsAcceptButton = findViewById(R.id.joinRequestDetailsAcceptButton);
        joinRequestDetailsAcceptButton.setOnClickListener((View v) -> {
            acceptJoinRequest();
        });

        // THE OVERLAY STAYS UNTIL THE REQUEST READ BELOW EITHER RETURNS OR IS CANCELLED.
        showProgressDialog();
        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReferenceApartment = firebaseDatabase.getReference("apartments");
        // THE APARTMENT ID COMES FROM SHARED PREFERENCES, SO ONLY REQUESTS FILED UNDER THE
        // VIEWER'S STORED APARTMENT CAN BE OPENED HERE.
        databaseReferenceJoinRequest = firebaseDatabase.getReference("joinRequests").child(SharedPreferenceUtilities.getApartmentId(mContext)).child(joinRequestId);
        databaseReferenceJoinRequestUser = firebaseDatabase.getReference("users");
        databaseReferenceCurrentUser = firebaseDatabase.getReference("users");
        databaseReferenceJoinRequest.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                //WE READ THE JOIN REQUEST ONCE AND THEN SHOW ITS DATA
                currentJoinRequest = snapshot.getValue(JoinRequest.class);
                hideProgressDialog();
                // THE REQUEST MAY ALREADY BE GONE, ACCEPTED OR REJECTED BY AN EARLIER ACTION.
                if (currentJoinRequest == null) {
                    Toast.makeText(mContext, "This join request no longer exists!", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                setData();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                hideProgressDialog();
            }
        });

        frameLayoutJoinRequestDetailsActivityContainer = findViewById(R.id.frameLayoutJoinRequestDetailsActivityContainer);
        joinRequestDetailsMainConstraintLayout = findViewById(R.id.joinRequestDetailsMainConstraintLayout);
        joinRequestDetailsByUserImage = findViewById(R.id.joinRequestDetailsByUserImage);
        joinRequestDetailsByUserNameTextView = findViewById(R.id.joinRequestDetailsByUserNameTextView);

        joinRequestDetailsChatWithPersonImageButton = findViewById(R.id.joinRequestDetailsChatWithPersonImageButton);
        // THE LISTENER READS currentJoinRequest WHEN THE BUTTON IS CLICKED, WHICH IS AFTER THE
        // READ ABOVE HAS FILLED IT IN.
        joinRequestDetailsChatWithPersonImageButton.setOnClickListener((View view) -> {
            startMessagingUser(currentJoinRequest.byUserId);
        });
    }

    /**
     * FILLS THE HEADER FROM THE REQUEST ITSELF, STARTS THE PICTURE DOWNLOAD, AND STARTS A SECOND
     * ONE-TIME READ FOR THE REQUESTER, WHOSE RESULT GOES TO setUserData. ITS OWN
     * showProgressDialog PUTS BACK THE OVERLAY THAT THE CALLER HID JUST BEFORE, AND THE USER READ
     * TAKES IT DOWN AGAIN.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    public void setData() {
        showProgressDialog();
        joinRequestDetailsByUserNameTextView.setText(currentJoinRequest.byUserName);

        joinRequestDetailsWhichRoomLabel.setText("I wish to join Room " + currentJoinRequest.joinRequestRoomId.split("room")[1] + ", named: " + currentJoinRequest.joinRequestRoomName);
        //SETTING DEFAULT PROFILE PICTURE | IMAGE IMPLEMENTATION
        @SuppressLint("ResourceType")
        int resId = getResources().getIdentifier("@drawable/ic_baseline_person_24", null, getPackageName());
        // THE GENERIC PERSON ICON IS SHOWN FIRST AND STAYS IF THE DOWNLOAD BELOW FAILS, BECAUSE
        // THE FAILURE LISTENER DOES NOTHING.
        Drawable drawable = getResources().getDrawable(resId, null);
        joinRequestDetailsByUserImage.setImageDrawable(drawable);

        //GETTING USER PROFILE PICTURE FROM STORAGE
        StorageReference storageReference = FirebaseStorage.getInstance().getReference();

        //TEMPORARY FILE TO HOLD THE PROFILE PICTURE UNTIL RETRIEVED
        File localFile = null;
        try {
            // createTempFile PUTS A GENERATED PART BETWEEN THE PREFIX AND THE SUFFIX AND USES THE
            // SUFFIX AS GIVEN, SO THE NAME ENDS IN "jpg" WITH NO DOT. DECODING DOES NOT DEPEND ON
            // THE NAME.
            localFile = File.createTempFile("userPhoto", "jpg");
        } catch (IOException e) {
            e.printStackTrace();
        }
        String localFilePathToChange = localFile.getPath();
        // PICTURES ARE STORED AT userPhotos/<USER ID>/profilePicture.jpg, KEYED BY THE REQUESTER'S
        // ID.
        StorageReference userProfilePictureReference = storageReference.child("userPhotos/" + currentJoinRequest.byUserId + "/" + "profilePicture.jpg");
        userProfilePictureReference.getFile(localFile).addOnSuccessListener(taskSnapshot -> {
            File file = new File(localFilePathToChange);
            // THE PATH WAS CAPTURED BEFORE THE ASYNC CALL. THE BITMAP REPLACES THE DEFAULT ICON
            // ONLY IF THE DOWNLOADED FILE EXISTS.
            if (file.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                joinRequestDetailsByUserImage.setImageBitmap(myBitmap);
            }
        }).addOnFailureListener(e -> {
        });

        databaseReferenceJoinRequestUser.child(currentJoinRequest.byUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                //WE READ THE REQUESTING USER ONCE AND THEN SHOW THEIR DATA
                currentUserWhoRequested = snapshot.getValue(User.class);
                hideProgressDialog();
                setUserData();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                hideProgressDialog();
            }
        });
    }

    /**
     * COPIES THE REQUESTER'S PROFILE TEXT AND COUNTERS INTO THE VIEWS, TURNING THE COUNTS INTO
     * TEXT WITH String.valueOf. THE NAME SET HERE FROM fullName OVERWRITES THE byUserName THAT
     * setData SHOWED FROM THE REQUEST.
     */
    public void setUserData() {
        joinRequestDetailsUserBioTextView.setText(currentUserWhoRequested.profileDescription);
        joinRequestDetailsNumberOfChoresCompletedTextView.setText(String.valueOf(currentUserWhoRequested.numberOfChoresCompleted));
        joinRequestDetailsNumberOfComplaintsSubmittedTextView.setText(String.valueOf(currentUserWhoRequested.numberOfComplaintsSubmitted));
        joinRequestDetailsNumberOfComplaintsAgainstMeTextView.setText(String.valueOf(currentUserWhoRequested.numberOfComplaintsAgainstMe));
        joinRequestDetailsNumberOfComplaintsResolvedTextView.setText(String.valueOf(currentUserWhoRequested.numberOfComplaintsResolved));
        joinRequestDetailsByUserNameTextView.setText(currentUserWhoRequested.fullName);
    }

    /**
     * ASKS FOR CONFIRMATION IN A DIALOG THAT CANNOT BE DISMISSED BY TAPPING OUTSIDE IT. ON YES IT
     * DELETES ONLY THE REQUEST NODE AND CLOSES THE SCREEN ONCE THE DELETE SUCCEEDS; NO USER OR
     * APARTMENT DATA IS CHANGED.
     */
    public void rejectJoinRequest() {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.DatePickerDialog).create();
        alertDialog.setTitle("Confirm");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Are you sure you want to reject this join request?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", ((dialogInterface, i) -> {
            showProgressDialog();
            databaseReferenceJoinRequest.removeValue().addOnSuccessListener(aVoid -> {
                hideProgressDialog();
                Toast.makeText(mContext, "Join request successfully rejected!", Toast.LENGTH_SHORT).show();
                finish();
            });

        }));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", ((dialogInterface, i) -> {
            dialogInterface.dismiss();
        }));
        alertDialog.show();
    }

    /**
     * ON YES THE STEPS RUN IN THIS ORDER: DELETE THE REQUEST; WHEN THAT SUCCEEDS, WRITE THE NEW
     * APARTMENT AND ROOM ONTO THE REQUESTER; THEN READ THE APARTMENT, ADD THE REQUESTER, UPDATE
     * THE FREE SPOTS AND WRITE IT BACK.
     */
    public void acceptJoinRequest() {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.DatePickerDialog).create();
        alertDialog.setTitle("Confirm");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Are you sure you want to accept this join request?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", ((dialogInterface, i) -> {
            showProgressDialog();
            databaseReferenceJoinRequest.removeValue().addOnSuccessListener(aVoid -> {
                // THESE FIVE FIELD WRITES, ENDING WITH THE STATUS "inApartment", ARE STARTED
                // WITHOUT WAITING FOR THEM. WHETHER THE SCREEN CLOSES DEPENDS ONLY ON THE
                // APARTMENT WRITE FURTHER DOWN.
                databaseReferenceJoinRequestUser.child(currentJoinRequest.byUserId).child("apartmentId").setValue(currentJoinRequest.joinRequestApartmentId);
                databaseReferenceJoinRequestUser.child(currentJoinRequest.byUserId).child("apartmentName").setValue(currentJoinRequest.joinRequestApartmentName);
                databaseReferenceJoinRequestUser.child(currentJoinRequest.byUserId).child("roomId").setValue(currentJoinRequest.joinRequestRoomId);
                databaseReferenceJoinRequestUser.child(currentJoinRequest.byUserId).child("roomName").setValue(currentJoinRequest.joinRequestRoomName);
                databaseReferenceJoinRequestUser.child(currentJoinRequest.byUserId).child("currentStatus").setValue("inApartment");
                //updating the apartment
                databaseReferenceApartment.child(currentJoinRequest.joinRequestApartmentId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // THE APARTMENT IS READ FRESH HERE, SO THE EDITED COPY WRITTEN BACK BELOW
                        // STARTS FROM THE STORED VALUES. ITS userIds LIST GAINS THE REQUESTER'S
                        // ID.
                        currentApartment = snapshot.getValue(Apartment.class);
                        currentApartment.userIds.add(currentJoinRequest.byUserId);

                        //CREATING A PREVIOUS APARTMENT MODEL
                        PreviousApartment previousApartment = new PreviousApartment();
                        previousApartment.apartmentName = currentApartment.apartmentName;
                        previousApartment.apartmentId = currentApartment.apartmentId;
                        previousApartment.rating = -1;

                        //UPDATING FREE SPOTS IN THE APARTMENT
                        currentApartment.freeSpots = currentApartment.freeSpots - 1;
                        // EACH ACCEPT TAKES ONE SPOT. WITH 1 FREE SPOT THE COUNT DROPS TO 0, WHICH
                        // IS BELOW 1, SO THE APARTMENT COMES OFF THE SUBLET LISTING AND ITS FREE
                        // ROOM ID AND NAME ARE BLANKED. WITH 2 FREE SPOTS THE COUNT DROPS TO 1 AND
                        // THE LISTING STAYS.
                        if (currentApartment.freeSpots < 1) {
                            currentApartment.isListedForSublet = false;
                            currentApartment.freeRoomId = "";
                            currentApartment.freeRoomName = "";
                        }

                        // THE REQUESTER'S CURRENT ADDRESS BECOMES THE APARTMENT'S LOCATION
                        // ADDRESS.
                        databaseReferenceJoinRequestUser.child(currentJoinRequest.byUserId).child("currentAddress").setValue(currentApartment.locationAddress);
                        // THE ENTRY IS KEYED BY THE APARTMENT ID UNDER previousApartments, SO
                        // ACCEPTING THE SAME USER INTO THE SAME APARTMENT AGAIN OVERWRITES THE
                        // SAME ENTRY.
                        databaseReferenceJoinRequestUser.child(currentJoinRequest.byUserId).child("previousApartments").child(currentApartment.apartmentId).setValue(previousApartment);


                        // WRITES THE WHOLE APARTMENT BACK, INCLUDING THE USER ID AND FREE SPOTS SET ABOVE.
                        // THE SCREEN CLOSES ONLY WHEN THIS WRITE SUCCEEDS.
                        databaseReferenceApartment.child(currentJoinRequest.joinRequestApartmentId).setValue(currentApartment).addOnSuccessListener(unused -> {
                            hideProgressDialog();
                            Toast.makeText(mContext, "Join request successfully accepted!", Toast.LENGTH_SHORT).show();
                            finish();
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        // ON A CANCELLED READ ONLY THE OVERLAY IS REMOVED, AND THE SCREEN STAYS
                        // OPEN.
                        hideProgressDialog();
                    }
                });

            });

        }));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", ((dialogInterface, i) -> {
            dialogInterface.dismiss();
        }));
        alertDialog.show();
    }


    /**
     * SWAPS THE DETAILS FOR A CHAT WITH THE GIVEN USER. THE FRAGMENT GOES INTO THE FRAME, THE MAIN
     * LAYOUT IS HIDDEN, AND chatActive IS SET SO THE NEXT BACK PRESS BRINGS THE DETAILS BACK.
     */
    public void startMessagingUser(String userId) {
        openFragment(new ChatWithPersonFragment(userId, "JoinRequestDetailsActivity"));
        chatActive = true;
        joinRequestDetailsMainConstraintLayout.setVisibility(View.GONE);
        frameLayoutJoinRequestDetailsActivityContainer.setBackground(AppCompatResources.getDrawable(getApplicationContext(), (R.drawable.create_account_background)));
    }


    /**
     * REPLACES WHATEVER IS IN THE CONTAINER FRAME AND ADDS THE TRANSACTION TO THE BACK STACK.
     */
    public void openFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayoutJoinRequestDetailsActivityContainer, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }


    public void setToolbarTitle(String title) {
        // requireNonNull THROWS IF NO ACTION BAR IS SET, SO THIS WORKS ONLY AFTER
        // setSupportActionBar HAS RUN IN setupView.
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    @Override
    public void finish() {
        super.finish();
        // RUNS ON EVERY finish CALL IN THIS ACTIVITY, INCLUDING THOSE FROM THE DATABASE LISTENERS,
        // SO EVERY EXIT USES THE SAME SLIDE ANIMATION.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        // WHILE THE CHAT IS OPEN, BACK REMOVES EVERY FRAGMENT THE MANAGER HOLDS AND SHOWS THE
        // DETAILS AGAIN INSTEAD OF LEAVING. A SECOND BACK PRESS THEN TAKES THE DEFAULT PATH.
        if (chatActive) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
            joinRequestDetailsMainConstraintLayout.setVisibility(View.VISIBLE);
            chatActive = false;
        } else {
            super.onBackPressed();
            finish();
        }

    }

    /**
     * INFLATES THE PROGRESS LAYOUT AND ADDS IT TO THE WINDOW'S ROOT VIEW, SO IT SITS ON TOP OF THE
     * TOOLBAR AS WELL AS THE CONTENT.
     */
    public void showProgressDialog() {
        if (!isProgressShowing) {
            isProgressShowing = true;
            progressView = (ViewGroup) getLayoutInflater().inflate(R.layout.progressbar_layout, null);
            ((ViewGroup) findViewById(android.R.id.content).getRootView()).addView(progressView);
        }
    }

    /**
     * REMOVES WHATEVER OVERLAY progressView HOLDS AND CLEARS THE FLAG, SO THE NEXT
     * showProgressDialog INFLATES A NEW ONE.
     */
    public void hideProgressDialog() {
        ((ViewGroup) findViewById(android.R.id.content).getRootView()).removeView(progressView);
        isProgressShowing = false;
    }

}

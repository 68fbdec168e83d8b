/*
 * Shows one apartment from the Firebase Realtime Database, chosen by the "apartmentId" intent
 * extra, with its photo, map marker and responsible user, and lets the signed-in user send a join
 * request or open a chat with that user. onCreate reads the apartment once, then starts a nested
 * single read of the responsible user; setApartmentDetails and setResponsibleUserDetails fill the
 * views and download photos from Firebase Storage into temp files. A single progress overlay is
 * shared by every asynchronous step: showProgressDialog adds it only when isProgressShowing is
 * false, and any later hideProgressDialog removes it, so the first step to finish clears it for
 * all. Chat opens as a fragment over the main layout, and the chatActive flag decides what Back
 * does.
 */
package com.renreza.roomies.activities.noApartmentBrowseApartments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.renreza.roomies.R;
import com.renreza.roomies.activities.NoApartmentMainActivity;
import com.renreza.roomies.fragments.chat.ChatWithPersonFragment;
import com.renreza.roomies.models.Apartment;
import com.renreza.roomies.models.JoinRequest;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Implements OnMapReadyCallback so that mapView.getMapAsync(this) in onCreate hands the map to
 * onMapReady.
 */
public class NoApartmentApartmentDetailsActivity extends AppCompatActivity implements OnMapReadyCallback {

    private MapView mapView;
    /**
     * Assigned only in onMapReady; setApartmentDetails places its marker through its own
     * getMapAsync callback rather than through this field.
     */
    private GoogleMap mMap;
    Context mContext;

    /**
     * True while progressView is attached to the window; keeps repeated showProgressDialog calls
     * from stacking overlays, and hideProgressDialog resets it.
     */
    protected boolean isProgressShowing = false;
    ViewGroup progressView;

    /**
     * Filled from the launching intent in onCreate and used as the child key under "apartments".
     */
    public String ApartmentId = "";
    FirebaseDatabase firebaseDatabase;

    TextView apartmentDetailsNumberOfRoommatesLabelTextView;
    TextView apartmentDetailsApartmentTitleTextView;
    TextView apartmentDetailsApartmentAddressTextView;
    TextView apartmentDetailsNumberOfRoommatesTextView;
    TextView apartmentDetailsNumberOfRoomsTextView;
    TextView apartmentDetailsFreeSpotsTextView;
    Toolbar toolbar;
    Menu toolbarMenu;
    private ScrollView apartmentDetailsScrollView;

    ImageView apartmentDetailsImageView;

    Button apartmentDetailsRequestToJoinApartment;
    ConstraintLayout apartmentDetailsMainConstraintLayout;
    TextView apartmentDetailsResponsibleContactName;
    ImageButton apartmentDetailsContactResponsiblePersonImageButton;
    CircleImageView apartmentDetailsResponsibleContactImage;

    FrameLayout frameLayoutApartmentDetailsActivityContainer;

    DatabaseReference databaseReferenceApartments;
    DatabaseReference databaseReferenceUsers;
    DatabaseReference databaseReferenceJoinRequest;

    /**
     * Starts as an empty instance and is replaced by the snapshot value once the apartment read
     * returns; the join button and detail setters read its fields.
     */
    Apartment currentApartment;
    User responsibleUser;

    /**
     * Set by startMessagingUser and cleared in onBackPressed, so Back closes the chat before it
     * leaves the screen.
     */
    boolean chatActive = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before setupView and the findViewById calls below can find
        // their views.
        setContentView(R.layout.activity_apartment_details);

        mContext = this;
        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");

        // The overlay goes up before any read starts; the call inside setupView then does nothing,
        // because the flag is already set.
        showProgressDialog();

        setupView();

        // MapView needs the activity lifecycle passed on by hand: onCreate here, and onResume,
        // onPause, onDestroy and onLowMemory further down.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        Intent i = getIntent();

        // These views are first used inside the database callbacks, which run after onCreate has
        // returned, so looking them up here is early enough.
        apartmentDetailsImageView = findViewById(R.id.apartmentDetailsImageView);
        apartmentDetailsMainConstraintLayout = findViewById(R.id.apartmentDetailsMainConstraintLayout);
        apartmentDetailsResponsibleContactName = findViewById(R.id.apartmentDetailsResponsibleContactName);
        apartmentDetailsContactResponsiblePersonImageButton = findViewById(R.id.apartmentDetailsContactResponsiblePersonImageButton);
        apartmentDetailsResponsibleContactImage = findViewById(R.id.apartmentDetailsResponsibleContactImage);
        frameLayoutApartmentDetailsActivityContainer = findViewById(R.id.frameLayoutApartmentDetailsActivityContainer);

        ApartmentId = i.getStringExtra("apartmentId");

        firebaseDatabase = FirebaseDatabase.getInstance();
        currentApartment = new Apartment();
        responsibleUser = new User();
        databaseReferenceJoinRequest = firebaseDatabase.getReference("joinRequests");
        // Points at apartments/<ApartmentId>; the launching intent is expected to carry the
        // "apartmentId" extra.
        databaseReferenceApartments = firebaseDatabase.getReference("apartments").child(ApartmentId);

        databaseReferenceApartments.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                currentApartment = dataSnapshot.getValue(Apartment.class);

                // The second read depends on the first, since the user's key,
                // users/<responsibleUserId>, comes from the apartment just loaded.
                databaseReferenceUsers = firebaseDatabase.getReference("users").child(currentApartment.responsibleUserId);
                databaseReferenceUsers.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        responsibleUser = dataSnapshot.getValue(User.class);
                        // The contact button's click listener is set inside this call, so it only
                        // responds once the user has loaded.
                        setResponsibleUserDetails();
                        hideProgressDialog();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        hideProgressDialog();
                    }
                });

                // Runs right after the user read is started, not after it finishes, so the
                // apartment fields can appear while the responsible user is still loading.
                setApartmentDetails();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // On cancellation no view is filled; only the overlay is removed.
                hideProgressDialog();
            }
        });
    }

    @SuppressLint("ResourceAsColor")
    public void setupView() {
        showProgressDialog();

        toolbar = findViewById(R.id.apartmentDetailsToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        // The toolbar arrow goes through onBackPressed, so an open chat closes first instead of
        // the activity finishing.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        setToolbarTitle("Apartment Details");

        toolbarMenu = toolbar.getMenu();
        toolbarMenu.clear();

        apartmentDetailsScrollView = (ScrollView) findViewById(R.id.apartmentDetailsScrollView);
        mapView = findViewById(R.id.apartmentDetailsApartmentLocationMapView);

        apartmentDetailsRequestToJoinApartment = findViewById(R.id.apartmentDetailsRequestToJoinApartment);
        // Reads joinRequests/<apartmentId> once to look for an earlier request from this user,
        // then shows either a notice or a confirm dialog. It keys on currentApartment.apartmentId,
        // so it assumes the apartment read from onCreate has finished.
        apartmentDetailsRequestToJoinApartment.setOnClickListener(view -> {
            showProgressDialog();
            databaseReferenceJoinRequest.child(currentApartment.apartmentId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    String currentUserId = SharedPreferenceUtilities.getUID(mContext);
                    boolean wasSent = false;
                    // wasSent becomes true as soon as any request under this apartment has
                    // byUserId equal to the current user's UID. The loop stops at the first match.
                    for(DataSnapshot dt:dataSnapshot.getChildren()) {
                        JoinRequest currentRequest = dt.getValue(JoinRequest.class);
                        if(currentRequest.byUserId.equals(currentUserId)) {
                            wasSent = true;
                            break;
                        }
                    }

                    // One dialog object serves both branches; only its title, message and buttons
                    // differ.
                    AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.DatePickerDialog).create();
                    // A duplicate gets an acknowledge-only dialog, and nothing is written.
                    if(wasSent) {
                        hideProgressDialog();
                        dialog.setTitle("Sorry");
                        dialog.setCancelable(false);
                        dialog.setMessage("You already sent a join request to this apartment!");

                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "I understand.", (dialog1, which) -> dialog1.dismiss());
                    }
                    else {
                        dialog.setTitle("Confirm");
                        dialog.setCancelable(false);
                        dialog.setMessage("Are you sure you want to submit a join request to this apartment?");

                        // Each request is stored at joinRequests/<apartmentId>/<pushKey>, so every
                        // user's requests for one apartment sit under the single node scanned
                        // above.
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", (dialog1, which) -> {
                            String byUid = SharedPreferenceUtilities.getUID(mContext);
                            String byName = SharedPreferenceUtilities.getFullName(mContext);
                            // push().getKey() makes a unique key on the client without writing
                            // anything; the same key becomes both the JoinRequest's own id and its
                            // child name.
                            String pushKey = databaseReferenceJoinRequest.child(currentApartment.apartmentId).push().getKey();
                            Date date = new Date();
                            String responsibleUserId = currentApartment.responsibleUserId;
                            String responsibleFullName = responsibleUser.fullName;
                            String apartmentId = currentApartment.apartmentId;
                            String apartmentName = currentApartment.apartmentName;
                            String freeRoomId = currentApartment.freeRoomId;
                            String freeRoomName = currentApartment.freeRoomName;

                            JoinRequest joinRequest = new JoinRequest(pushKey, byUid, byName, responsibleUserId, responsibleFullName, apartmentId, apartmentName, freeRoomId, freeRoomName, date);

                            // Only a successful write leaves the screen: it opens
                            // NoApartmentMainActivity and finishes this activity.
                            databaseReferenceJoinRequest.child(currentApartment.apartmentId).child(pushKey).setValue(joinRequest).addOnSuccessListener(aVoid -> {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Successfully submitted a join request!", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(NoApartmentApartmentDetailsActivity.this, NoApartmentMainActivity.class);
                                startActivity(i);
                                finish();
                            });

                        });

                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", (dialog1, which) -> {
                            hideProgressDialog();
                            dialog1.dismiss();
                        });
                    }

                    dialog.show();
                    // The overlay is removed as soon as the dialog appears, whichever branch built
                    // it.
                    hideProgressDialog();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    hideProgressDialog();
                }
            });
        });

        apartmentDetailsNumberOfRoommatesLabelTextView = findViewById(R.id.apartmentDetailsNumberOfRoommatesLabelTextView);
        apartmentDetailsApartmentTitleTextView = findViewById(R.id.apartmentDetailsApartmentTitleTextView);
        apartmentDetailsApartmentAddressTextView = findViewById(R.id.apartmentDetailsApartmentAddressTextView);
        apartmentDetailsNumberOfRoommatesTextView = findViewById(R.id.apartmentDetailsNumberOfRoommatesTextView);
        apartmentDetailsNumberOfRoomsTextView = findViewById(R.id.apartmentDetailsNumberOfRoomsTextView);
        apartmentDetailsFreeSpotsTextView = findViewById(R.id.apartmentDetailsFreeSpotsTextView);
    }

    /**
     * Shows the responsible user's name, connects the contact button to the chat, and downloads
     * that user's profile photo.
     */
    public void setResponsibleUserDetails() {
        showProgressDialog();

        apartmentDetailsResponsibleContactName.setText(responsibleUser.fullName);
        apartmentDetailsContactResponsiblePersonImageButton.setOnClickListener(v -> startMessagingUser(responsibleUser.userId));

        File localFile = null;
        try {
            // The suffix "jpg" is used as given, with no dot added, so the file name ends like
            // profilePhotoRoommate123jpg; only its path matters here.
            localFile = File.createTempFile("profilePhotoRoommate", "jpg");
        } catch (IOException e) {
            e.printStackTrace();
        }
        String path = localFile.getPath();
        StorageReference storageReference = FirebaseStorage.getInstance().getReference();
        // For a user id of "u1" the object read is userPhotos/u1/profilePicture.jpg.
        storageReference.child("userPhotos/" + responsibleUser.userId + "/profilePicture.jpg").getFile(localFile)
            .addOnSuccessListener(taskSnapshot -> {
                File imgFile = new File(path);

                // The photo is decoded only if the downloaded file exists; otherwise the image
                // view keeps whatever the layout gave it.
                if (imgFile.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    apartmentDetailsResponsibleContactImage.setImageBitmap(myBitmap);
                }

                // Both success and failure remove the overlay, so a missing photo does not leave
                // the screen blocked.
                hideProgressDialog();
            }).addOnFailureListener(exception -> {
                // Handle any errors
                hideProgressDialog();
            });
    }

    @SuppressLint("SetTextI18n")
    public void setApartmentDetails() {
        showProgressDialog();

        apartmentDetailsApartmentTitleTextView.setText(currentApartment.apartmentName);
        apartmentDetailsApartmentAddressTextView.setText(currentApartment.locationAddress);
        // The roommate count is the size of the userIds list, not a stored number.
        apartmentDetailsNumberOfRoommatesTextView.setText(String.valueOf(currentApartment.userIds.size()));
        apartmentDetailsNumberOfRoomsTextView.setText(String.valueOf(currentApartment.numberOfRooms));
        apartmentDetailsFreeSpotsTextView.setText(String.valueOf(currentApartment.freeSpots));
        // Only a count of exactly one takes the singular label: 0 gives "Roommates", 1 gives
        // "Roommate", 3 gives "Roommates".
        if(currentApartment.userIds.size() != 1)
            apartmentDetailsNumberOfRoommatesLabelTextView.setText("Roommates");
        else
            apartmentDetailsNumberOfRoommatesLabelTextView.setText("Roommate");

        File localFile = null;
        try {
            localFile = File.createTempFile("apartmentPhoto", "jpg");
        } catch (IOException e) {
            e.printStackTrace();
        }
        String path = localFile.getPath();
        StorageReference storageReference = FirebaseStorage.getInstance().getReference();
        // For apartment id "a7" this downloads apartmentPhotos/a7/apartmentPicture.jpg.
        storageReference.child("apartmentPhotos/" + currentApartment.apartmentId + "/apartmentPicture.jpg").getFile(localFile)
            .addOnSuccessListener(taskSnapshot -> {
                File imgFile = new File(path);

                if (imgFile.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    apartmentDetailsImageView.setImageBitmap(myBitmap);
                }

                hideProgressDialog();
            }).addOnFailureListener(e -> {
                hideProgressDialog();
            });

        LatLng latLng = new LatLng(currentApartment.latitude, currentApartment.longitude);
        // The apartment may be read before the map is ready, so the marker waits for the map.
        mapView.getMapAsync(googleMap -> {
            googleMap.addMarker(new MarkerOptions().position(latLng).title(currentApartment.locationAddress));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
        });

        // This runs straight away, before the photo download or the map callback finishes, so the
        // overlay can disappear while the picture is still loading.
        hideProgressDialog();
    }

    /**
     * Puts the chat fragment in the container, hides the main layout and changes the container's
     * background; onBackPressed undoes the visibility change.
     */
    public void startMessagingUser(String userId) {
        openFragment(new ChatWithPersonFragment(userId, "ApartmentDetailsActivity"));
        chatActive = true;
        apartmentDetailsMainConstraintLayout.setVisibility(View.GONE);
        frameLayoutApartmentDetailsActivityContainer.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.create_account_background));
    }

    @SuppressLint("RestrictedApi")
    public void openFragment(Fragment fragment) {
        FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction;
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frameLayoutApartmentDetailsActivityContainer, fragment);
        // The transaction is added to the back stack, but while chatActive is true onBackPressed
        // removes the fragments itself rather than calling super.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        mMap = googleMap;

        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Either fine or coarse permission is enough; with neither, the method returns and the
        // location layer stays off.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        mMap.setMyLocationEnabled(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Before each touch goes down the view tree, the scroll view, and through it its parents,
        // is asked not to intercept it, so gestures can reach child views such as the embedded
        // map.
        apartmentDetailsScrollView.requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onResume() {
        // The MapView gets each lifecycle event together with the activity, as it requires.
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    public void setToolbarTitle(String title) {
        // Works only after setupView's setSupportActionBar call; with no action bar,
        // requireNonNull throws.
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        // With the chat open, Back removes every fragment the manager holds and shows the main
        // layout again, and the activity stays open.
        if(chatActive) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for(Fragment frg:fragments)
                getSupportFragmentManager().beginTransaction().remove(frg).commit();

            apartmentDetailsMainConstraintLayout.setVisibility(View.VISIBLE);
            chatActive = false;
        }
        else {
            // Otherwise the activity closes, and the finish override adds its slide animation.
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Inflates the progress layout and attaches it to the window's root view, so it covers the
     * toolbar as well as the content.
     */
    public void showProgressDialog() {
        if(!isProgressShowing) {
            isProgressShowing = true;
            progressView = (ViewGroup) getLayoutInflater().inflate(R.layout.progressbar_layout, null);
            ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
            mContainer.addView(progressView);
        }
    }

    /**
     * Several asynchronous paths call this after one show; the first removes the overlay, and
     * later calls find progressView no longer attached.
     */
    public void hideProgressDialog() {
        ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
        mContainer.removeView(progressView);
        isProgressShowing = false;
    }
}

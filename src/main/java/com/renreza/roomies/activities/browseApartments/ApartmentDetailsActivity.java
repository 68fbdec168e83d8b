/*
 * Shows one apartment's details and lets the user ask to join it or chat with the person
 * responsible for it. onCreate reads the apartment by the id passed in the intent from the
 * Realtime Database, then reads its responsible user. setApartmentDetails and
 * setResponsibleUserDetails fill the screen, download photos from Firebase Storage to temp files
 * and place a map marker. Both currentApartment and responsibleUser are replaced asynchronously,
 * and the join and chat buttons read whatever they hold when tapped. One progress overlay is
 * shared through the isProgressShowing flag, and the activity forwards its lifecycle calls to the
 * MapView.
 */
package com.renreza.roomies.activities.browseApartments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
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

import androidx.appcompat.app.ActionBar;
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
import com.renreza.roomies.activities.MainActivity;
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

public class ApartmentDetailsActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Guards showProgressDialog so only one overlay is attached at a time; hideProgressDialog
     * clears it.
     */
    protected boolean isProgressShowing = false;
    /**
     * Key of the apartment shown, taken from the "apartmentId" intent extra and used as the child
     * key under "apartments".
     */
    public String ApartmentId = "";
    ImageView apartmentDetailsImageView;
    ConstraintLayout apartmentDetailsMainConstraintLayout;
    CircleImageView apartmentDetailsResponsibleContactImage;
    TextView apartmentDetailsResponsibleContactName;
    ImageButton apartmentDetailsContactResponsiblePersonImageButton;
    TextView apartmentDetailsApartmentTitleTextView;
    TextView apartmentDetailsApartmentAddressTextView;
    TextView apartmentDetailsNumberOfRoommatesLabelTextView;
    TextView apartmentDetailsNumberOfRoomsTextView;
    TextView apartmentDetailsFreeSpotsTextView;
    TextView apartmentDetailsNumberOfRoommatesTextView;
    Button apartmentDetailsRequestToJoinApartment;

    Menu toolbarMenu;
    FrameLayout frameLayoutApartmentDetailsActivityContainer;
    Context mContext;
    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReferenceApartments;
    DatabaseReference databaseReferenceUsers;
    DatabaseReference databaseReferenceJoinRequest;
    /**
     * Starts as an empty Apartment and is replaced by the database read in onCreate, so listeners
     * read the loaded values only after that read completes.
     */
    Apartment currentApartment;
    /**
     * Filled by the nested read on "users" keyed by the apartment's responsibleUserId; the join
     * request takes receiverName from it.
     */
    User responsibleUser;
    Toolbar toolbar;
    /**
     * Set while the chat fragment covers the screen, so back closes the chat instead of the
     * activity.
     */
    boolean chatActive = false;

    // Map
    private GoogleMap mMap;
    /**
     * Needs the activity's lifecycle calls forwarded to it, which onCreate, onResume, onPause,
     * onDestroy and onLowMemory do.
     */
    private MapView mapView;

    private ScrollView apartmentDetailsScrollView;
    /**
     * The one overlay added by showProgressDialog, kept so hideProgressDialog can remove that same
     * view.
     */
    ViewGroup progressView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apartment_details);
        // Attaches the overlay before any data loads; the later show calls from the two detail
        // setters find the flag already set and add nothing.
        showProgressDialog();

        mContext = this;
        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");

        // Must run before the MapView calls below, because setupView is what looks up mapView.
        setupView();

        // Initialising map
        mapView.onCreate(savedInstanceState);
        // Registers this activity for onMapReady; setApartmentDetails later registers a second
        // callback that places the marker.
        mapView.getMapAsync(this);

        Intent intent = getIntent();

        apartmentDetailsImageView = findViewById(R.id.apartmentDetailsImageView);

        apartmentDetailsMainConstraintLayout = findViewById(R.id.apartmentDetailsMainConstraintLayout);
        apartmentDetailsResponsibleContactName = findViewById(R.id.apartmentDetailsResponsibleContactName);
        apartmentDetailsContactResponsiblePersonImageButton = findViewById(R.id.apartmentDetailsContactResponsiblePersonImageButton);
        apartmentDetailsResponsibleContactImage = findViewById(R.id.apartmentDetailsResponsibleContactImage);
        frameLayoutApartmentDetailsActivityContainer = findViewById(R.id.frameLayoutApartmentDetailsActivityContainer);

        ApartmentId = intent.getStringExtra("apartmentId");
        firebaseDatabase = FirebaseDatabase.getInstance();

        // Database references
        currentApartment = new Apartment();
        responsibleUser = new User();
        databaseReferenceJoinRequest = firebaseDatabase.getReference("joinRequests");
        // Needs ApartmentId from the line above, because the reference is built from that key.
        databaseReferenceApartments = firebaseDatabase.getReference("apartments").child(ApartmentId);

        // The reads are chained: the apartment comes first, because its responsibleUserId is the
        // key for the user read. Apartment fields are shown at once, and the user's name and photo
        // follow when the inner read returns.
        databaseReferenceApartments.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                currentApartment = snapshot.getValue(Apartment.class);
                databaseReferenceUsers = firebaseDatabase.getReference("users");
                databaseReferenceUsers = databaseReferenceUsers.child(currentApartment.responsibleUserId);
                databaseReferenceUsers.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        responsibleUser = snapshot.getValue(User.class);
                        setResponsibleUserDetails();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                });
                // Runs right after the user read is started, not after it finishes, so the
                // apartment part of the screen fills first.
                setApartmentDetails();
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

    }

    /**
     * Sets up the toolbar and the join button and finds the text views that setApartmentDetails
     * fills. It must run before setToolbarTitle and before any data arrives.
     */
    public void setupView() {
        toolbar = findViewById(R.id.apartmentDetailsToolbar);

        // Has to come before setToolbarTitle, which needs the support action bar this call
        // installs.
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(v -> {
            onBackPressed();
        });

        setToolbarTitle("Apartment Details");

        // Toolbar menu refresh
        toolbarMenu = toolbar.getMenu();
        // Empties the toolbar's menu so the bar shows only the back arrow and the title.
        toolbarMenu.clear();

        apartmentDetailsScrollView = findViewById(R.id.apartmentDetailsScrollView);

        // Map View
        mapView = findViewById(R.id.apartmentDetailsApartmentLocationMapView);

        // Button
        apartmentDetailsRequestToJoinApartment = findViewById(R.id.apartmentDetailsRequestToJoinApartment);
        apartmentDetailsRequestToJoinApartment.setOnClickListener(view -> {
            // Compares the apartment id saved in shared preferences with this apartment's. If they
            // match, the user already lives here and only a notice is shown.
            if (SharedPreferenceUtilities.getApartmentId(mContext).equals(currentApartment.apartmentId)) {
                AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.DatePickerDialog).create();

                alertDialog.setTitle("Sorry");
                alertDialog.setCancelable(false);
                alertDialog.setMessage("You can't send a join request to an apartment you are already in!");

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "I understand.", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                });

                alertDialog.show();
            } else {
                // Reads every join request stored under this apartment's id to check for an
                // earlier one by the current user before offering to send one.
                databaseReferenceJoinRequest.child(currentApartment.apartmentId)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                String currentUserUid = SharedPreferenceUtilities.getUID(mContext);

                                // Check if you have submitted a request from before
                                boolean wasSent = false;
                                // Stops at the first match. With three requests where the second
                                // has the current uid as byUserId, the loop ends on the second and
                                // wasSent is true. With no children, wasSent stays false.
                                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                                    if (dataSnapshot.getValue(JoinRequest.class).byUserId.equals(currentUserUid)) {
                                        wasSent = true;
                                        break;
                                    }
                                }

                                if (wasSent) {
                                    AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.DatePickerDialog).create();

                                    alertDialog.setTitle("Sorry");
                                    alertDialog.setCancelable(false);
                                    alertDialog.setMessage("You already sent a join request to this apartment!");

                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "I understand.", (dialogInterface, i) -> {
                                        dialogInterface.dismiss();
                                    });

                                    alertDialog.show();
                                } else {
                                    AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.DatePickerDialog).create();

                                    alertDialog.setTitle("Confirm");
                                    alertDialog.setCancelable(false);
                                    alertDialog.setMessage("Are you sure you want to submit a join request to this apartment?");

                                    // Builds the request from the saved sender uid and name, the
                                    // responsible user and the apartment's free room, stamped with
                                    // the current time.
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", (dialogInterface, i) -> {
                                        String joinRequestId;
                                        String senderUid = SharedPreferenceUtilities.getUID(mContext);
                                        String senderName = SharedPreferenceUtilities.getFullName(mContext);
                                        String receiverId = currentApartment.responsibleUserId;
                                        String receiverName = responsibleUser.fullName;
                                        String apartmentId = currentApartment.apartmentId;
                                        String apartmentName = currentApartment.apartmentName;
                                        String freeRoomId = currentApartment.freeRoomId;
                                        String freeRoomName = currentApartment.freeRoomName;
                                        Date sentDate = new Date();

                                        // push() makes a new unique child key on the client, and
                                        // getKey returns it. The same key is stored as the
                                        // request's id and used as its path, so the two always
                                        // match.
                                        joinRequestId = databaseReferenceJoinRequest.child(currentApartment.apartmentId).push().getKey();

                                        JoinRequest joinRequest = new JoinRequest(joinRequestId, senderUid, senderName, receiverId, receiverName, apartmentId, apartmentName,
                                                freeRoomId, freeRoomName, sentDate);
                                        databaseReferenceJoinRequest.child(currentApartment.apartmentId).child(joinRequestId).setValue(joinRequest)
                                                .addOnSuccessListener(unused -> {
                                                    Toast.makeText(mContext, "Successfully submitted a join request!", Toast.LENGTH_SHORT).show();

                                                    Intent intent = new Intent(ApartmentDetailsActivity.this, MainActivity.class);
                                                    startActivity(intent);
                                                    ApartmentDetailsActivity.this.finish();
                                                });
                                    });
                                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", (dialogInterface, i) -> {
                                        dialogInterface.dismiss();
                                    });

                                    alertDialog.show();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {

                            }
                        });
            }

        });

        apartmentDetailsNumberOfRoommatesLabelTextView = findViewById(R.id.apartmentDetailsNumberOfRoommatesLabelTextView);
        apartmentDetailsApartmentTitleTextView = findViewById(R.id.apartmentDetailsApartmentTitleTextView);
        apartmentDetailsApartmentAddressTextView = findViewById(R.id.apartmentDetailsApartmentAddressTextView);
        apartmentDetailsNumberOfRoommatesTextView = findViewById(R.id.apartmentDetailsNumberOfRoommatesTextView);
        apartmentDetailsNumberOfRoomsTextView = findViewById(R.id.apartmentDetailsNumberOfRoomsTextView);
        apartmentDetailsFreeSpotsTextView = findViewById(R.id.apartmentDetailsFreeSpotsTextView);
    }

    /**
     * Shows the responsible user's name, wires the chat button to that user's id and downloads
     * their profile photo into the round image view.
     */
    public void setResponsibleUserDetails() {
        showProgressDialog();

        apartmentDetailsResponsibleContactName.setText(responsibleUser.fullName);
        apartmentDetailsContactResponsiblePersonImageButton.setOnClickListener(view -> {
            // Open Conversation
            startMessagingUser(responsibleUser.userId);
        });

        // Profile picture set
        File localFile = null;

        try {
            // The suffix has no dot, so the temp name ends in "jpg" directly. The file only serves
            // as a download target.
            localFile = File.createTempFile("profilePhotoRoommate", "jpg");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The path is kept as a final string so the success listener can rebuild the File from it.
        final String absolutePath = localFile.getPath();

        StorageReference storageReferenceProfilePhotos = FirebaseStorage.getInstance().getReference();
        // Photos are stored at userPhotos/<userId>/profilePicture.jpg.
        storageReferenceProfilePhotos.child("userPhotos/" + responsibleUser.userId + "/" + "profilePicture.jpg").getFile(localFile)
                .addOnSuccessListener(taskSnapshot -> {
                    File localFile1 = new File(absolutePath);
                    // The bitmap is decoded only if the file is there. Success and failure both
                    // remove the overlay, so it clears either way.
                    if (localFile1.exists()) {
                        Bitmap myBitmap = BitmapFactory.decodeFile(localFile1.getAbsolutePath());

                        apartmentDetailsResponsibleContactImage.setImageBitmap(myBitmap);
                    }
                    // The overlay is shared, so whichever photo download finishes first removes it
                    // and resets the flag.
                    hideProgressDialog();
                }).addOnFailureListener(e -> {
                    hideProgressDialog();
                });
    }

    /**
     * Fills the title, address, roommate, room and free-spot fields from currentApartment, loads
     * the apartment photo and puts the location on the map.
     */
    public void setApartmentDetails() {
        showProgressDialog();

        apartmentDetailsApartmentTitleTextView.setText(currentApartment.apartmentName);
        apartmentDetailsApartmentAddressTextView.setText(currentApartment.locationAddress);
        // The roommate count is the size of userIds. The label below uses it: 1 gives "Roommate",
        // and 0 or 3 give "Roommates".
        apartmentDetailsNumberOfRoommatesTextView.setText(String.valueOf(currentApartment.userIds.size()));
        apartmentDetailsNumberOfRoomsTextView.setText(String.valueOf(currentApartment.numberOfRooms));
        apartmentDetailsFreeSpotsTextView.setText(String.valueOf(currentApartment.freeSpots));

        if (currentApartment.userIds.size() != 1) {
            apartmentDetailsNumberOfRoommatesLabelTextView.setText("Roommates");
        } else {
            apartmentDetailsNumberOfRoommatesLabelTextView.setText("Roommate");
        }

        // Load apartment picture
        File localFile = null;
        try {
            localFile = File.createTempFile("apartmentPhoto", "jpg");
        } catch (IOException e) {
            e.printStackTrace();
        }

        final String absolutePath = localFile.getPath();

        StorageReference storageReferenceApartmentPhotos = FirebaseStorage.getInstance().getReference();

        // Apartment photos are stored at apartmentPhotos/<apartmentId>/apartmentPicture.jpg and
        // are shown the same way as the profile photo.
        storageReferenceApartmentPhotos.child("apartmentPhotos/" + currentApartment.apartmentId + "/apartmentPicture.jpg").getFile(localFile).addOnSuccessListener(taskSnapshot -> {
            File localFile1 = new File(absolutePath);
            if (localFile1.exists()) {
                Bitmap apartmentPhoto = BitmapFactory.decodeFile(localFile1.getAbsolutePath());
                apartmentDetailsImageView.setImageBitmap(apartmentPhoto);
            }
            hideProgressDialog();
        }).addOnFailureListener(e -> {
            // Fail
            hideProgressDialog();
        });

        // The marker uses the stored coordinates and is titled with the address. The camera jumps
        // there at zoom 12, roughly city level, with no animation. The apartment may be read before
        // the map is ready, so the marker waits for the map.
        LatLng centerPoint = new LatLng(currentApartment.latitude, currentApartment.longitude);

        mapView.getMapAsync(googleMap -> {
            googleMap.addMarker(new MarkerOptions().position(centerPoint).title(currentApartment.locationAddress));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerPoint, 12));
        });

    }

    /**
     * Opens a chat with the given user on top of the details. The second argument tells the
     * fragment which screen opened it.
     */
    public void startMessagingUser(String otherUserId) {
        Fragment chatWithPersonFragment = new ChatWithPersonFragment(otherUserId, "ApartmentDetailsActivity");
        openFragment(chatWithPersonFragment);

        // Set before the main layout is hidden, so onBackPressed knows to close the chat and show
        // the details again.
        chatActive = true;

        apartmentDetailsMainConstraintLayout.setVisibility(View.GONE);
        // The container gets its own background because the details layout that filled the screen
        // is now gone.
        frameLayoutApartmentDetailsActivityContainer.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.create_account_background));
    }

    /**
     * Puts the fragment into the container in place of any current one and adds the change to the
     * back stack.
     */
    public void openFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.frameLayoutApartmentDetailsActivityContainer, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Keeps the map and turns off the my-location button. The blue location dot is enabled only
     * when fine or coarse location access is already granted; this method never asks for it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        // Returns early only if neither permission is granted, so coarse access alone is enough to
        // enable the layer.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
    }

    /**
     * Before every touch is passed on, the scroll view is asked not to intercept it, so drags
     * reach the child under the finger, such as the map, instead of scrolling the page.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        apartmentDetailsScrollView.requestDisallowInterceptTouchEvent(true);

        return super.dispatchTouchEvent(ev);
    }


    @Override
    public void onResume() {
        // The MapView resumes before the activity does, and pauses, is destroyed or frees memory
        // after it in the methods below.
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

    /**
     * requireNonNull throws if no support action bar is set, so this must come after
     * setSupportActionBar.
     */
    public void setToolbarTitle(String title) {
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    /**
     * The slide animation is set right after super.finish, so it plays for every way this screen
     * closes.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * With a chat open, back removes every attached fragment, each in its own transaction, and
     * shows the details again. The container background set for the chat stays. Otherwise back
     * closes the activity through finish.
     */
    @Override
    public void onBackPressed() {
        if (chatActive) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();

            for (Fragment fragment : fragments) {
                getSupportFragmentManager().beginTransaction()
                        .remove(fragment)
                        .commit();
            }

            apartmentDetailsMainConstraintLayout.setVisibility(View.VISIBLE);
            chatActive = false;
        } else {
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Inflates the progress layout with no parent and adds it to the window's root view, so it
     * covers the whole screen.
     */
    public void showProgressDialog() {
        if (!isProgressShowing) {
            isProgressShowing = true;

            progressView = (ViewGroup) getLayoutInflater().inflate(R.layout.progressbar_layout, null);

            ViewGroup rootView = (ViewGroup) this.findViewById(android.R.id.content).getRootView();
            rootView.addView(progressView);
        }
    }

    /**
     * Removes the tracked overlay and clears the flag, so the next showProgressDialog adds a fresh
     * one.
     */
    public void hideProgressDialog() {
        ViewGroup rootView = (ViewGroup) this.findViewById(android.R.id.content).getRootView();
        rootView.removeView(progressView);
        isProgressShowing = false;
    }
}

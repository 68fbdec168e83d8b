/*
 * Lets a signed-in user who has no apartment create one: they type an apartment name, pick its
 * location on a map dialog, choose how many rooms it has (one to five), pick which of those rooms
 * is theirs and name it. The room choices live in two int fields, numberOfRooms and yourRoom,
 * where 0 means nothing chosen, and the card click handlers set up in setupView restyle two
 * parallel lists of cards to match them. The map dialog fills the location field, the marker cur
 * and the country, city and postal code fields through a Geocoder lookup. On confirmation
 * createNewApartment checks every input, then writes the rooms, the user's fields and the
 * apartment to the Firebase Realtime Database and mirrors the user's new state in shared
 * preferences. Only when the apartment write succeeds is the user's step set to registered and
 * MainActivity opened; a failure leaves the form open for another try.
 */
package com.renreza.roomies.activities.userProfile.settings;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renreza.roomies.R;
import com.renreza.roomies.activities.MainActivity;
import com.renreza.roomies.models.Apartment;
import com.renreza.roomies.models.PreviousApartment;
import com.renreza.roomies.models.Room;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.Constants;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * All screen state is kept in fields because the click, touch and map lambdas created in setupView
 * and displayMapDialog read and change it long after those methods have returned.
 */
public class NoApartmentCreateNewApartmentActivity extends AppCompatActivity {
    Toolbar toolbar;
    Menu toolbarMenu;

    /**
     * Guards showProgressDialog so that a second call cannot stack a second overlay;
     * hideProgressDialog sets it back to false.
     */
    protected boolean isProgressShowing = false;
    /**
     * The overlay added by showProgressDialog; hideProgressDialog removes this exact view from the
     * window root, so it must still hold the view that was added.
     */
    ViewGroup progressView;

    /**
     * Set to this activity in onCreate before setupView runs, because setupView and every styling
     * method pass it to Utilities.dpToPx and to SharedPreferenceUtilities.
     */
    Context mContext;

    EditText editTextApartmentNameCreateNewApartment;
    TextView textViewApartmentNameErrorMessageCreateNewApartment;

    /**
     * Holds the readable address shown to the user; on save only the text before its first comma
     * and space is stored as the location address.
     */
    AutoCompleteTextView editTextApartmentLocationCreateNewApartment;
    TextView textViewApartmentLocationErrorMessageCreateNewApartment;
    ArrayList<String> addressStrings;
    private FusedLocationProviderClient fusedLocationProviderClient;
    BitmapDescriptor pinIcon;
    /**
     * The marker on the map dialog. It stays null until a location lookup returns, and
     * createNewApartment refuses to save while it is null because the apartment's latitude and
     * longitude are read from its position.
     */
    Marker cur;
    /**
     * Last location returned by the fused provider when the map opened; it centres the map and
     * places the first marker.
     */
    Location location;
    /**
     * Filled from the first Geocoder match, either of the first fix or of a map tap. They stay
     * null until a lookup returns a match, and a later lookup with no match leaves the values of
     * the previous match in place.
     */
    String countryName, cityName, cityZipCode;

    EditText editTextRoomNameCreateNewApartment;
    TextView textViewRoomNameErrorMessageCreateNewApartment;

    CardView cardViewOneRoomCreateNewApartment, cardViewTwoRoomsCreateNewApartment, cardViewThreeRoomsCreateNewApartment, cardViewFourRoomsCreateNewApartment, cardViewFiveRoomsCreateNewApartment;
    /**
     * The five number-of-rooms cards in order, so the card at index k stands for k + 1 rooms.
     */
    ArrayList<CardView> cardsNumberOfRooms;
    /**
     * Chosen room count, 1 to 5, or 0 while no count card has been tapped; 0 makes
     * createNewApartment show the count error.
     */
    int numberOfRooms = 0;

    CardView cardViewOneYourRoomCreateNewApartment, cardViewTwoYourRoomCreateNewApartment, cardViewThreeYourRoomCreateNewApartment, cardViewFourYourRoomCreateNewApartment, cardViewFiveYourRoomCreateNewApartment;
    TextView textViewNumberOfRoomsErrorMessageCreateNewApartment, textViewYourRoomErrorMessageCreateNewApartment;
    /**
     * The five your-room cards in order; counting from 1, the card at position i stands for room i
     * and is highlighted when yourRoom equals i.
     */
    ArrayList<CardView> cardsYourRoom;
    /**
     * Which room is the user's, 1 to numberOfRooms, or 0 when none is chosen. Lowering the room
     * count below it resets it to 0, so it never points past the rooms that will be created.
     */
    int yourRoom = 0;

    FirebaseDatabase firebaseDatabase;
    /**
     * Roots of the apartments, rooms and users trees; rooms are stored under
     * rooms/apartmentId/room1 up to roomN.
     */
    DatabaseReference databaseApartmentsReference, databaseRoomReference, databaseUserReference;
    /**
     * Points at the node of the signed-in user under users, keyed by the uid read from shared
     * preferences.
     */
    DatabaseReference databaseCurrentUserReference;

    /**
     * Filled once, asynchronously, by the single read in setupView. createNewApartment needs it
     * for the count of previous apartments and stops with a toast while it is still null.
     */
    User currentUser;

    /**
     * Sets the layout and mContext before setupView, because setupView looks up views in that
     * layout and passes mContext to the helpers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_apartment_create_new_apartment);

        mContext = NoApartmentCreateNewApartmentActivity.this;

        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");

        setupView();
    }

    /**
     * Wires the toolbar, starts the read of the current user, and finds and styles every field and
     * card. The number-of-rooms handlers refer to cardsYourRoom, which is only filled further
     * down; that works because handlers run on taps, after setupView has finished.
     */
    public void setupView(){
        toolbar = findViewById(R.id.profileSettingsToolbar);
        // Must come before setToolbarTitle, which throws through Objects.requireNonNull when no
        // support action bar has been set.
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        setToolbarTitle("Settings");

        toolbarMenu = toolbar.getMenu();
        // Clearing the menu leaves the toolbar with only the back arrow and the title.
        toolbarMenu.clear();

        firebaseDatabase = FirebaseDatabase.getInstance();

        // Database references
        databaseApartmentsReference = firebaseDatabase.getReference("apartments");
        databaseRoomReference = firebaseDatabase.getReference("rooms");
        databaseUserReference = firebaseDatabase.getReference("users");
        databaseCurrentUserReference = firebaseDatabase.getReference("users").child(SharedPreferenceUtilities.getUID(mContext));

        // Gets current user information from Database
        databaseCurrentUserReference.addListenerForSingleValueEvent(
                new ValueEventListener(){
                    // A single read, not a live listener, so currentUser reflects the user as
                    // stored when the screen opened; a cancelled read leaves it null and the save
                    // is then refused.
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Firebase maps the snapshot onto a User object; a path with no data
                        // yields null.
                        currentUser = snapshot.getValue(User.class);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) { }
                }
        );

        // Initialize the list of address strings
        addressStrings = new ArrayList<>();

        // Initialize Fused Location Provider
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // Gets the EditText with the apartment name
        editTextApartmentNameCreateNewApartment = findViewById(R.id.editTextApartmentNameCreateNewApartment);

        // If the user starts typing in the editTextApartmentNameCreateNewApartment it will remove the error style
        editTextApartmentNameCreateNewApartment.setOnKeyListener((view, i, keyEvent) -> {
            // Returning false leaves the key unconsumed, so the character is still typed into the
            // field after the error style is cleared.
            removeErrorApartmentName();
            return false;
        });

        // Gets the textView where the error message is displayed
        textViewApartmentNameErrorMessageCreateNewApartment = findViewById(R.id.textViewApartmentNameErrorMessageCreateNewApartment);
        // INVISIBLE rather than GONE keeps the space reserved for the message, so showing it later
        // does not shift the rest of the form.
        textViewApartmentNameErrorMessageCreateNewApartment.setVisibility(View.INVISIBLE);

        editTextApartmentLocationCreateNewApartment = findViewById(R.id.editTextApartmentLocationCreateNewApartment);

        // If the user starts typing in the editTextApartmentLocationCreateNewApartment it will remove the error style
        editTextApartmentLocationCreateNewApartment.setOnKeyListener((view, i, keyEvent) -> {
            removeErrorApartmentLocation();
            return false;
        });

        // Touching the location icon at the end of the field opens the map
        editTextApartmentLocationCreateNewApartment.setOnTouchListener((touchedView, motionEvent) -> {
            // Only the press is checked, so the map opens once per touch and not again on move or
            // release.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // Index 2 of getCompoundDrawables is the end (right) drawable, the location icon.
                // The touch counts as hitting the icon when its raw x is at or beyond the field's
                // right edge minus the icon width, for example x of 940 or more when the right
                // edge is at 1000 and the icon is 60 wide.
                if(motionEvent.getRawX() >= (editTextApartmentLocationCreateNewApartment.getRight() - editTextApartmentLocationCreateNewApartment.getCompoundDrawables()[2].getBounds().width())) {
                    toggleMapLocationVisibility();
                    // Consuming the press keeps it from the field's own touch handling once the
                    // map has been opened.
                    return true;
                }
            }
            // Every other touch falls through to the field, so typing into the address works as
            // usual.
            return false;
        });

        // Gets the textView where the error message is displayed
        textViewApartmentLocationErrorMessageCreateNewApartment = findViewById(R.id.textViewApartmentLocationErrorMessageCreateNewApartment);
        textViewApartmentLocationErrorMessageCreateNewApartment.setVisibility(View.INVISIBLE);


        // Gets the EditText with the room name
        editTextRoomNameCreateNewApartment = findViewById(R.id.editTextRoomNameCreateNewApartment);

        // If the user starts typing in the editTextRoomNameCreateNewApartment it will remove the error style
        editTextRoomNameCreateNewApartment.setOnKeyListener((view, i, keyEvent) -> {
            removeErrorRoomName();
            return false;
        });

        // Gets the textView where the error message is displayed
        textViewRoomNameErrorMessageCreateNewApartment = findViewById(R.id.textViewRoomNameErrorMessageCreateNewApartment);
        textViewRoomNameErrorMessageCreateNewApartment.setVisibility(View.INVISIBLE);





        // Gets the cardView with the "One" option
        cardViewOneRoomCreateNewApartment = findViewById(R.id.cardViewOneRoomCreateNewApartment);
        // Sets the clickEventListener on the cardView
        cardViewOneRoomCreateNewApartment.setOnClickListener(view -> {
            // One room means the user's room can only be room 1, so this handler makes both
            // choices at once. removeErrorNumberOfRooms first returns every count card to grey,
            // which also clears the previous count's highlight before this card turns purple.
            removeErrorNumberOfRooms();
            removeErrorYourRoom();
            numberOfRooms = 1;
            cardViewOneRoomCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);
            cardViewOneRoomCreateNewApartment.setContentPadding(
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext)
            );
            yourRoom = 1;
            cardViewOneYourRoomCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);
            cardViewOneYourRoomCreateNewApartment.setContentPadding(
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext)
            );
            // Disables every your-room card except the first, since with one room none of the
            // others can be chosen.
            int i = 1;
            for (CardView yourRoomCardView: cardsYourRoom) {
                if (i != yourRoom) {
                    yourRoomCardView.setBackgroundResource(R.drawable.card_background_grey_disabled);
                    yourRoomCardView.setContentPadding(
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext)
                    );
                }
                i++;
            }
        });
        // Gets the cardView with the "Two" option
        cardViewTwoRoomsCreateNewApartment = findViewById(R.id.cardViewTwoRoomsCreateNewApartment);
        // Sets the clickEventListener on the cardView
        cardViewTwoRoomsCreateNewApartment.setOnClickListener(view -> {
            // removeErrorYourRoom runs while yourRoom still holds the old choice, so it greys
            // every your-room card except that one, which keeps its purple.
            removeErrorNumberOfRooms();
            removeErrorYourRoom();
            numberOfRooms = 2;
            // A chosen room beyond the new count is dropped and must be picked again. Example:
            // yourRoom is 4 and Two is tapped; yourRoom becomes 0, and the loop below turns card 4
            // grey disabled together with cards 3 and 5.
            if (yourRoom > 2) {
                yourRoom = 0;
            }
            cardViewTwoRoomsCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);
            cardViewTwoRoomsCreateNewApartment.setContentPadding(
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext)
            );
            // Only cards above the count are disabled; cards 1 and 2 keep what removeErrorYourRoom
            // left them, so after One then Two, card 1 stays purple and card 2 becomes a grey,
            // tappable choice.
            int i = 1;
            for (CardView yourRoomCardView: cardsYourRoom) {
                if (i > numberOfRooms) {
                    yourRoomCardView.setBackgroundResource(R.drawable.card_background_grey_disabled);
                    yourRoomCardView.setContentPadding(
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext)
                    );
                }
                i++;
            }
        });
        // Gets the cardView with the "Three" option
        cardViewThreeRoomsCreateNewApartment = findViewById(R.id.cardViewThreeRoomsCreateNewApartment);
        // Sets the clickEventListener on the cardView
        cardViewThreeRoomsCreateNewApartment.setOnClickListener(view -> {
            // Same steps as the Two card with a limit of 3: a chosen room 4 or 5 is reset to 0,
            // and cards 4 and 5 are disabled.
            removeErrorNumberOfRooms();
            removeErrorYourRoom();
            numberOfRooms = 3;
            if (yourRoom > 3) {
                yourRoom = 0;
            }
            cardViewThreeRoomsCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);
            cardViewThreeRoomsCreateNewApartment.setContentPadding(
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext)
            );
            int i = 1;
            for (CardView yourRoomCardView: cardsYourRoom) {
                if (i > numberOfRooms) {
                    yourRoomCardView.setBackgroundResource(R.drawable.card_background_grey_disabled);
                    yourRoomCardView.setContentPadding(
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext)
                    );
                }
                i++;
            }
        });
        // Gets the cardView with the "Four" option
        cardViewFourRoomsCreateNewApartment = findViewById(R.id.cardViewFourRoomsCreateNewApartment);
        // Sets the clickEventListener on the cardView
        cardViewFourRoomsCreateNewApartment.setOnClickListener(view -> {
            // Same steps with a limit of 4: only a chosen room 5 is reset, and only card 5 is
            // disabled.
            removeErrorNumberOfRooms();
            removeErrorYourRoom();
            numberOfRooms = 4;
            if (yourRoom > 4) {
                yourRoom = 0;
            }
            cardViewFourRoomsCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);
            cardViewFourRoomsCreateNewApartment.setContentPadding(
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext)
            );
            int i = 1;
            for (CardView yourRoomCardView: cardsYourRoom) {
                if (i > numberOfRooms) {
                    yourRoomCardView.setBackgroundResource(R.drawable.card_background_grey_disabled);
                    yourRoomCardView.setContentPadding(
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext)
                    );
                }
                i++;
            }
        });
        // Gets the cardView with the "Five" option
        cardViewFiveRoomsCreateNewApartment = findViewById(R.id.cardViewFiveRoomsCreateNewApartment);
        // Sets the clickEventListener on the cardView
        cardViewFiveRoomsCreateNewApartment.setOnClickListener(view -> {
            // With five rooms no chosen room can exceed the count, so the reset never fires and
            // the loop below disables nothing; every your-room card becomes choosable.
            removeErrorNumberOfRooms();
            removeErrorYourRoom();
            numberOfRooms = 5;
            if (yourRoom > 5) {
                yourRoom = 0;
            }
            cardViewFiveRoomsCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);
            cardViewFiveRoomsCreateNewApartment.setContentPadding(
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext)
            );
            int i = 1;
            for (CardView yourRoomCardView: cardsYourRoom) {
                if (i > numberOfRooms) {
                    yourRoomCardView.setBackgroundResource(R.drawable.card_background_grey_disabled);
                    yourRoomCardView.setContentPadding(
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext)
                    );
                }
                i++;
            }
        });

        // Add cardViews to the array
        cardsNumberOfRooms = new ArrayList<>();
        // Filled after the handlers above were attached; removeErrorNumberOfRooms and
        // setErrorNumberOfRooms walk this list.
        cardsNumberOfRooms.add(cardViewOneRoomCreateNewApartment);
        cardsNumberOfRooms.add(cardViewTwoRoomsCreateNewApartment);
        cardsNumberOfRooms.add(cardViewThreeRoomsCreateNewApartment);
        cardsNumberOfRooms.add(cardViewFourRoomsCreateNewApartment);
        cardsNumberOfRooms.add(cardViewFiveRoomsCreateNewApartment);

        // Every count card starts grey, meaning selectable but not selected.
        for (CardView cardView: cardsNumberOfRooms) {
            cardView.setBackgroundResource(R.drawable.card_background_grey);
            cardView.setContentPadding(
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext)
            );
        }

        textViewNumberOfRoomsErrorMessageCreateNewApartment = findViewById(R.id.textViewNumberOfRoomsErrorMessageCreateNewApartment);
        textViewNumberOfRoomsErrorMessageCreateNewApartment.setVisibility(View.INVISIBLE);








        // Gets the cardView with the "One" option
        cardViewOneYourRoomCreateNewApartment = findViewById(R.id.cardViewOneYourRoomCreateNewApartment);
        // Sets the clickEventListener on the cardView
        cardViewOneYourRoomCreateNewApartment.setOnClickListener(view -> {
            // A your-room card only responds once the count includes it, so yourRoom can never
            // exceed numberOfRooms. The loop restyles all five: the chosen card purple, the others
            // grey, and those above the count grey disabled; the disabled step runs last so it
            // wins. Example with three rooms and card 1 tapped: card 1 purple, cards 2 and 3 grey,
            // cards 4 and 5 disabled.
            if (numberOfRooms >= 1) {
                yourRoom = 1;
                int i = 1;
                for (CardView yourRoomCardView: cardsYourRoom) {
                    if(i == yourRoom) {
                        // Refers to this card directly; it is the same object as the first entry
                        // of cardsYourRoom, which the loop reaches when i is 1.
                        cardViewOneYourRoomCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);
                        cardViewOneYourRoomCreateNewApartment.setContentPadding(
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext)
                        );
                    }
                    if (i != yourRoom) {
                        yourRoomCardView.setBackgroundResource(R.drawable.card_background_grey);
                        yourRoomCardView.setContentPadding(
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext)
                        );
                    }
                    if (i > numberOfRooms) {
                        yourRoomCardView.setBackgroundResource(R.drawable.card_background_grey_disabled);
                        yourRoomCardView.setContentPadding(
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext)
                        );
                    }
                    i++;
                }
            }
        });
        // Gets the cardView with the "Two" option
        cardViewTwoYourRoomCreateNewApartment = findViewById(R.id.cardViewTwoYourRoomCreateNewApartment);
        // Sets the clickEventListener on the cardView
        cardViewTwoYourRoomCreateNewApartment.setOnClickListener(view -> {
            // Same restyling with room 2 chosen; tapped while the count is 0 or 1, it does nothing
            // at all.
            if (numberOfRooms >= 2) {
                yourRoom = 2;
                int i = 1;
                for (CardView yourRoomCardView: cardsYourRoom) {
                    if(i == yourRoom) {
                        cardViewTwoYourRoomCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);
                        cardViewTwoYourRoomCreateNewApartment.setContentPadding(
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext)
                        );
                    }
                    if (i != yourRoom) {
                        yourRoomCardView.setBackgroundResource(R.drawable.card_background_grey);
                        yourRoomCardView.setContentPadding(
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext)
                        );
                    }
                    if (i > numberOfRooms) {
                        yourRoomCardView.setBackgroundResource(R.drawable.card_background_grey_disabled);
                        yourRoomCardView.setContentPadding(
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext)
                        );
                    }
                    i++;
                }
            }
        });
        // Gets the cardView with the "Three" option
        cardViewThreeYourRoomCreateNewApartment = findViewById(R.id.cardViewThreeYourRoomCreateNewApartment);
        // Sets the clickEventListener on the cardView
        cardViewThreeYourRoomCreateNewApartment.setOnClickListener(view -> {
            // Room 3 is only choosable with three or more rooms; the loop then greys cards 1 and
            // 2, and greys or disables cards 4 and 5 depending on the count.
            if (numberOfRooms >= 3) {
                yourRoom = 3;
                int i = 1;
                for (CardView yourRoomCardView: cardsYourRoom) {
                    if(i == yourRoom) {
                        cardViewThreeYourRoomCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);
                        cardViewThreeYourRoomCreateNewApartment.setContentPadding(
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext)
                        );
                    }
                    if (i != yourRoom) {
                        yourRoomCardView.setBackgroundResource(R.drawable.card_background_grey);
                        yourRoomCardView.setContentPadding(
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext)
                        );
                    }
                    if (i > numberOfRooms) {
                        yourRoomCardView.setBackgroundResource(R.drawable.card_background_grey_disabled);
                        yourRoomCardView.setContentPadding(
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext)
                        );
                    }
                    i++;
                }
            }
        });
        // Gets the cardView with the "Four" option
        cardViewFourYourRoomCreateNewApartment = findViewById(R.id.cardViewFourYourRoomCreateNewApartment);
        // Sets the clickEventListener on the cardView
        cardViewFourYourRoomCreateNewApartment.setOnClickListener(view -> {
            // Room 4 needs a count of 4 or 5; with exactly 4 rooms, card 5 ends up disabled.
            if (numberOfRooms >= 4) {
                yourRoom = 4;
                int i = 1;
                for (CardView yourRoomCardView: cardsYourRoom) {
                    if(i == yourRoom) {
                        cardViewFourYourRoomCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);
                        cardViewFourYourRoomCreateNewApartment.setContentPadding(
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext)
                        );
                    }
                    if (i != yourRoom) {
                        yourRoomCardView.setBackgroundResource(R.drawable.card_background_grey);
                        yourRoomCardView.setContentPadding(
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext)
                        );
                    }
                    if (i > numberOfRooms) {
                        yourRoomCardView.setBackgroundResource(R.drawable.card_background_grey_disabled);
                        yourRoomCardView.setContentPadding(
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext)
                        );
                    }
                    i++;
                }
            }
        });
        // Gets the cardView with the "Five" option
        cardViewFiveYourRoomCreateNewApartment = findViewById(R.id.cardViewFiveYourRoomCreateNewApartment);
        // Sets the clickEventListener on the cardView
        cardViewFiveYourRoomCreateNewApartment.setOnClickListener(view -> {
            // Since the count is at most 5, this equality test accepts exactly the same taps as a
            // test for at least 5 would.
            if (numberOfRooms == 5) {
                yourRoom = 5;
                int i = 1;
                for (CardView yourRoomCardView: cardsYourRoom) {
                    if(i == yourRoom) {
                        cardViewFiveYourRoomCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);
                        cardViewFiveYourRoomCreateNewApartment.setContentPadding(
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext)
                        );
                    }
                    if (i != yourRoom) {
                        yourRoomCardView.setBackgroundResource(R.drawable.card_background_grey);
                        yourRoomCardView.setContentPadding(
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext)
                        );
                    }
                    if (i > numberOfRooms) {
                        yourRoomCardView.setBackgroundResource(R.drawable.card_background_grey_disabled);
                        yourRoomCardView.setContentPadding(
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext),
                                Utilities.dpToPx(2, mContext)
                        );
                    }
                    i++;
                }
            }
        });

        // Add cardViews to the array
        cardsYourRoom = new ArrayList<>();
        cardsYourRoom.add(cardViewOneYourRoomCreateNewApartment);
        cardsYourRoom.add(cardViewTwoYourRoomCreateNewApartment);
        cardsYourRoom.add(cardViewThreeYourRoomCreateNewApartment);
        cardsYourRoom.add(cardViewFourYourRoomCreateNewApartment);
        cardsYourRoom.add(cardViewFiveYourRoomCreateNewApartment);

        // Every your-room card starts disabled, because no room count has been chosen yet.
        for (CardView cardView: cardsYourRoom) {
            cardView.setBackgroundResource(R.drawable.card_background_grey_disabled);
            cardView.setContentPadding(
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext)
            );
        }

        textViewYourRoomErrorMessageCreateNewApartment = findViewById(R.id.textViewYourRoomErrorMessageCreateNewApartment);
        textViewYourRoomErrorMessageCreateNewApartment.setVisibility(View.INVISIBLE);


    }

    /**
     * Asks for confirmation, then checks and saves. view is the control that triggered the call;
     * it is made unclickable while saving and clickable again if the apartment write fails. The
     * dialog cannot be cancelled by tapping outside or pressing back, so the user must choose Yes
     * or No.
     */
    public void createNewApartment(View view) {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.DatePickerDialog)
                .create();
        alertDialog.setTitle("Confirm");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Are you sure you want to create a new apartment?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                (dialog, which) -> {
                    // Every check below runs even after one fails, so all invalid inputs are
                    // marked at once rather than one per attempt.
                    boolean alrightToContinue = true;

                    // Zero means no count card was tapped; the error style then paints all five
                    // count cards red.
                    if(numberOfRooms == 0) {
                        // display red borders
                        setErrorNumberOfRooms();
                        alrightToContinue = false;

                    }
                    // Also true right after a count change dropped a chosen room that lay beyond
                    // the new count.
                    if(yourRoom == 0) {
                        // display red borders
                        setErrorYourRoom();
                        alrightToContinue = false;
                    }

                    /*
                        Checks if the Apartment name is empty
                        if it is empty it will display an error style
                        and set "alrightToContinue" to false which means the process needs to stop

                     */
                    if(Utilities.isEmpty(editTextApartmentNameCreateNewApartment.getText().toString())) {
                        setErrorApartmentName();
                        alrightToContinue = false;
                    }

                    /*
                        Checks if the Room name is empty
                        if it is empty it will display an error style
                        and set "alrightToContinue" to false which means the process needs to stop
                     */
                    if(Utilities.isEmpty(editTextRoomNameCreateNewApartment.getText().toString())) {
                        setErrorRoomName();
                        alrightToContinue = false;
                    }

                    /*
                        Checks if the Apartment location is empty or no position was picked on the map
                        if so it will display an error style
                        and set "alrightToContinue" to false which means the process needs to stop

                     */
                    if(Utilities.isEmpty(editTextApartmentLocationCreateNewApartment.getText().toString()) || cur == null) {
                        setErrorApartmentLocation();
                        alrightToContinue = false;
                    }

                    // The count of previous apartments below comes from the user read in
                    // setupView, so it must have returned.
                    if (currentUser == null) {
                        Toast.makeText(mContext, "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
                        alrightToContinue = false;
                    }

                    // From here on the database writes are started one after another without
                    // waiting on each other; only the apartment write at the end reports success
                    // or failure through listeners.
                    if (alrightToContinue) {
                        showProgressDialog();
                        // disable the button to prevent multiple clicks
                        view.setClickable(false);
                        String apartmentName = editTextApartmentNameCreateNewApartment.getText().toString();
                        // Upper-cases only the first character and keeps the rest as typed, so
                        // "blue loft" is stored as "Blue loft".
                        String finalApartmentName = apartmentName.substring(0, 1).toUpperCase() + apartmentName.substring(1);
                        // Keeps the text before the first comma and space, so for "A, B, C" the
                        // stored location is "A"; text without that separator is kept whole.
                        String locationAddress = editTextApartmentLocationCreateNewApartment.getText().toString().split(", ")[0];
                        String yourRoomName = editTextRoomNameCreateNewApartment.getText().toString();
                        // The same uid that was used for the current user reference in setupView.
                        String userId = SharedPreferenceUtilities.getUID(mContext);

                        // The creator is the apartment's first and only member. The key from
                        // push() below is made locally without any write and names the apartment,
                        // its rooms node and the user's previous-apartment entry; latitude and
                        // longitude come from cur, which the location check above guarantees is
                        // set.
                        ArrayList<String> usersList = new ArrayList<>();
                        usersList.add(userId);

                        // Creates a new entry for a new apartment with a unique id
                        String apartmentId = databaseApartmentsReference.push().getKey();

                        // Creates a new Apartment Object
                        Apartment newApartment = new Apartment(
                                apartmentId,
                                userId,
                                finalApartmentName,
                                locationAddress,
                                cityName,
                                countryName,
                                cityZipCode,
                                "",
                                "",
                                cur.getPosition().latitude,
                                cur.getPosition().longitude,
                                numberOfRooms,
                                usersList,
                                false,
                                0,
                                // A place the geocoder did not name leaves countryName or cityName
                                // null; the missing part is left empty.
                                Objects.toString(countryName, "").concat("_").concat(Objects.toString(cityName, ""))
                        );

                        // Loops for the number of rooms that need to be created
                        for (int i = 0; i < numberOfRooms; i++) {
                            // Creates room1 to roomN under the apartment's key in the rooms tree.
                            // The room whose 1-based number equals yourRoom gets the name the user
                            // typed, the rest are "Unnamed Room". Example: three rooms with
                            // yourRoom 2 give room1 and room3 unnamed and room2 with the typed
                            // name.
                            if (i + 1 == yourRoom) {
                                // Creates a new room
                                Room room = new Room("room".concat(String.valueOf(i + 1)), yourRoomName);
                                // Saves the new room in the database
                                databaseRoomReference.child(apartmentId).child("room".concat(String.valueOf(i + 1))).setValue(room);
                            } else {
                                // Creates a new room
                                Room room = new Room("room".concat(String.valueOf(i + 1)), "Unnamed Room");
                                // Saves the new room in the database
                                databaseRoomReference.child(apartmentId).child("room".concat(String.valueOf(i + 1))).setValue(room);
                            }
                        }

                        // Creates a PreviousApartment object for the user because the user will create the apartment
                        PreviousApartment previousApartment = new PreviousApartment(
                                newApartment.apartmentId,
                                finalApartmentName,
                                -1
                        );

                        // Updates the current status of the user
                        databaseUserReference.child(userId).child("currentStatus").setValue("inApartment");
                        // Updates the roomId of the user
                        databaseUserReference.child(userId).child(Constants.KEY_ROOM_ID).setValue(("room".concat(String.valueOf(yourRoom))));
                        // Updates the currentAddress of the user
                        databaseUserReference.child(userId).child("currentAddress").setValue(newApartment.locationAddress);

                        // Updates the number of previous apartments the user has lived in
                        databaseUserReference.child(userId).child("numberOfPreviousApartments").setValue(currentUser.numberOfPreviousApartments + 1);
                        // Adds the NEW apartment in the previous apartments of the user
                        databaseUserReference.child(userId).child("previousApartments").child(apartmentId).setValue(previousApartment);

                        // Sets the roomId, roomName, currentStatus for the current user
                        SharedPreferenceUtilities.setRoomId("room".concat(String.valueOf(yourRoom)), mContext);
                        // The previous-apartment count written above is the value read when the
                        // screen opened plus one, so a stored 2 becomes 3. The roomId key saved
                        // here is the same "room" plus number used for the room nodes, such as
                        // room2 when yourRoom is 2.
                        SharedPreferenceUtilities.setRoomName(yourRoomName, mContext);
                        // Local copies of status, room and apartment are written here at once,
                        // while the database copies above are still in flight.
                        SharedPreferenceUtilities.setCurrentStatus("inApartment", mContext);
                        // Adds the roomName to the user
                        databaseUserReference.child(userId).child("roomName").setValue(yourRoomName);

                        // Adds the apartmentId to the user
                        databaseUserReference.child(userId).child(Constants.KEY_APARTMENT_ID).setValue(apartmentId);
                        // Sets the apartmentId for the current User
                        SharedPreferenceUtilities.setApartmentId(apartmentId, mContext);
                        // Sets the apartmentName for the current User
                        SharedPreferenceUtilities.setApartmentName(finalApartmentName, mContext);
                        // Adds the apartmentName to the user
                        databaseUserReference.child(userId).child("apartmentName").setValue(finalApartmentName);

                        // Saves the new apartment in the database
                        databaseApartmentsReference.child(apartmentId).setValue(newApartment).addOnSuccessListener(unused -> {
                            // The user is marked registered, locally and in the database, only
                            // once the apartment write has succeeded.
                            SharedPreferenceUtilities.setStep(Constants.STEP_REGISTERED, mContext);
                            // Written to the user node as well, next to the local step set just
                            // above.
                            databaseUserReference.child(userId).child(Constants.KEY_STEP).setValue(Constants.STEP_REGISTERED);
                            // Removes the overlay before leaving, while this activity's window
                            // still holds it.
                            hideProgressDialog();
                            // Starts MainActivity and finishes this screen, so going back from
                            // MainActivity does not return to the form; the finish override below
                            // adds the slide animation.
                            Intent intent = new Intent(NoApartmentCreateNewApartmentActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }).addOnFailureListener(e -> {
                            // The form stays, with the button enabled again, so the user can try again.
                            hideProgressDialog();
                            // Undoes the setClickable(false) made before saving, so the same
                            // control can start another attempt.
                            view.setClickable(true);
                            Toast.makeText(mContext, "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
                        });
                    }
                });
        // No only dismisses the dialog; nothing has been checked or written yet, so the form stays
        // exactly as it was.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                (dialog, which) -> {
                    dialog.dismiss();
                });
        // All the work sits in the Yes handler, so no input is checked until the user confirms.
        alertDialog.show();
    }

    // Called to remove the error styling from the number of rooms boxes
    public void removeErrorNumberOfRooms() {
        // Besides hiding the error, this returns every count card to plain grey, which is why each
        // count card handler calls it before painting its own card purple.
        textViewNumberOfRoomsErrorMessageCreateNewApartment.setVisibility(View.INVISIBLE);
        for (CardView cardView: cardsNumberOfRooms) {
            cardView.setBackgroundResource(R.drawable.card_background_grey);
            cardView.setContentPadding(
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext)
            );
        }
    }

    // Called to apply the error styling from the number of rooms boxes
    public void setErrorNumberOfRooms() {
        // Only called when no count is chosen, so all five count cards turn red.
        textViewNumberOfRoomsErrorMessageCreateNewApartment.setVisibility(View.VISIBLE);
        for (CardView cardView: cardsNumberOfRooms) {
            cardView.setBackgroundResource(R.drawable.card_background_red_error);
            cardView.setContentPadding(
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext)
            );
        }
    }

    /**
     * Hides the error and greys every your-room card except the one at yourRoom, which keeps its
     * current look. With yourRoom 0 all five turn grey, including cards above the count, which is
     * why each count handler disables those afterwards.
     */
    public void removeErrorYourRoom() {
        textViewYourRoomErrorMessageCreateNewApartment.setVisibility(View.INVISIBLE);
        // i counts cards from 1 so it can be compared with yourRoom directly.
        int i = 1;
        for (CardView cardView: cardsYourRoom) {
            if (yourRoom != i) {
                cardView.setBackgroundResource(R.drawable.card_background_grey);
                cardView.setContentPadding(
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext),
                    Utilities.dpToPx(2, mContext)
                );
            }
            i++;
        }
    }

    /**
     * Shows the error and paints every card except the chosen one: red disabled when no count is
     * chosen, red for rooms within the count, red disabled above it. Example with three rooms and
     * none chosen: cards 1 to 3 red, cards 4 and 5 red disabled.
     */
    public void setErrorYourRoom() {
        textViewYourRoomErrorMessageCreateNewApartment.setVisibility(View.VISIBLE);
        int i = 1;
        for (CardView cardView: cardsYourRoom) {
            if (i != yourRoom) {
                // With no count chosen every card is out of range, so all of them take the
                // disabled red.
                if(numberOfRooms == 0) {
                    cardView.setBackgroundResource(R.drawable.card_background_red_error_disabled);
                    cardView.setContentPadding(
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext)
                    );
                }
                else if (i <= numberOfRooms) {
                    cardView.setBackgroundResource(R.drawable.card_background_red_error);
                    cardView.setContentPadding(
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext)
                    );
                }
                else {
                    cardView.setBackgroundResource(R.drawable.card_background_red_error_disabled);
                    cardView.setContentPadding(
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext),
                            Utilities.dpToPx(2, mContext)
                    );
                }
            }
            i++;
        }
    }

    /*
        Called to remove the error styling from the apartment name box
    */
    public void removeErrorApartmentName() {
        // Sets the textView with the error message invisible
        textViewApartmentNameErrorMessageCreateNewApartment.setVisibility(View.INVISIBLE);
        // Sets the new background for the EditText
        editTextApartmentNameCreateNewApartment.setBackground(getDrawable(R.drawable.input_round_corner));
        // Sets the new drawableEnd for the EditText
        editTextApartmentNameCreateNewApartment.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // Resets the padding after removing the icon
        editTextApartmentNameCreateNewApartment.setPadding(
                Utilities.dpToPx(12, mContext),
                Utilities.dpToPx(15, mContext),
                Utilities.dpToPx(4, mContext),
                Utilities.dpToPx(15, mContext)
        );
    }

    /*
        Called to apply the error styling from the apartment name box
    */
    public void setErrorApartmentName() {
        // Sets the textView with the error message visible
        textViewApartmentNameErrorMessageCreateNewApartment.setVisibility(View.VISIBLE);
        // Sets the new background for the EditText
        editTextApartmentNameCreateNewApartment.setBackground(getDrawable(R.drawable.input_round_corner_error));
        // Sets the new drawableEnd for the EditText
        editTextApartmentNameCreateNewApartment.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_error, 0);
        // Sets the padding
        editTextApartmentNameCreateNewApartment.setPadding(
                Utilities.dpToPx(12, mContext),
                Utilities.dpToPx(4, mContext),
                Utilities.dpToPx(4, mContext),
                Utilities.dpToPx(4, mContext)
        );
    }

    /*
        Called to remove the error styling from the room name box
    */
    public void removeErrorRoomName() {
        // Sets the textView with the error message invisible
        textViewRoomNameErrorMessageCreateNewApartment.setVisibility(View.INVISIBLE);
        // Sets the new background for the EditText
        editTextRoomNameCreateNewApartment.setBackground(getDrawable(R.drawable.input_round_corner));
        // Sets the new drawableEnd for the EditText
        editTextRoomNameCreateNewApartment.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // Resets the padding after removing the icon
        editTextRoomNameCreateNewApartment.setPadding(
                Utilities.dpToPx(12, mContext),
                Utilities.dpToPx(15, mContext),
                Utilities.dpToPx(4, mContext),
                Utilities.dpToPx(15, mContext)
        );
    }

    /*
        Called to apply the error styling from the room name box
    */
    public void setErrorRoomName() {
        // Sets the textView with the error message visible
        textViewRoomNameErrorMessageCreateNewApartment.setVisibility(View.VISIBLE);
        // Sets the new background for the EditText
        editTextRoomNameCreateNewApartment.setBackground(getDrawable(R.drawable.input_round_corner_error));
        // Sets the new drawableEnd for the EditText
        editTextRoomNameCreateNewApartment.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_error, 0);
        // Sets the padding
        editTextRoomNameCreateNewApartment.setPadding(
                Utilities.dpToPx(12, mContext),
                Utilities.dpToPx(4, mContext),
                Utilities.dpToPx(4, mContext),
                Utilities.dpToPx(4, mContext)
        );
    }

    /*
        Called to remove the error styling from the apartment location box
    */
    public void removeErrorApartmentLocation() {
        // Sets the textView with the error message invisible
        textViewApartmentLocationErrorMessageCreateNewApartment.setVisibility(View.INVISIBLE);
        // Sets the new background for the EditText
        editTextApartmentLocationCreateNewApartment.setBackground(getDrawable(R.drawable.input_round_corner));
        // Sets the new drawableEnd for the EditText
        editTextApartmentLocationCreateNewApartment.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_location, 0);
        // Resets the padding
        editTextApartmentLocationCreateNewApartment.setPadding(
                Utilities.dpToPx(12, mContext),
                Utilities.dpToPx(4, mContext),
                Utilities.dpToPx(4, mContext),
                Utilities.dpToPx(4, mContext)
        );
    }

    /*
        Called to apply the error styling from the apartment location box
    */
    public void setErrorApartmentLocation() {
        // Sets the textView with the error message visible
        textViewApartmentLocationErrorMessageCreateNewApartment.setVisibility(View.VISIBLE);
        // Sets the new background for the EditText
        editTextApartmentLocationCreateNewApartment.setBackground(getDrawable(R.drawable.input_round_corner_error));
        // Sets the new drawableEnd for the EditText
        editTextApartmentLocationCreateNewApartment.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_error, 0);
        // Sets the padding
        editTextApartmentLocationCreateNewApartment.setPadding(
                Utilities.dpToPx(12, mContext),
                Utilities.dpToPx(4, mContext),
                Utilities.dpToPx(4, mContext),
                Utilities.dpToPx(4, mContext)
        );
    }

    /*
        Called to show a map where the user may choose the location of the apartment
     */
    public void toggleMapLocationVisibility() {
        // Each call builds a fresh dialog and map through displayMapDialog.
        displayMapDialog();
    }


    /**
     * Opens a full-screen map. When a location permission is held, the last fused location centres
     * the map and gets a marker, and later taps move it; each placement reverse-geocodes the point
     * into the location field and the country, city and postal code fields. Both buttons only
     * dismiss the dialog, so whatever marker is placed at that moment is what the save uses.
     */
    public void displayMapDialog() {
        Dialog dialog = new Dialog(NoApartmentCreateNewApartmentActivity.this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        //Dialog definitions
        dialog.setTitle("Position your apartment location");
        // Android requires requestWindowFeature before setContentView; it also hides the title set
        // just above.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_map_view);
        // Getting the map view
        MapView mapView = dialog.findViewById(R.id.mapView);

        // Initializes the map
        MapsInitializer.initialize(this);

        // Pin icon for the map marker
        pinIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_map);

        // Creating, resuming and getting the map
        mapView.onCreate(dialog.onSaveInstanceState());
        // MapView needs its host's lifecycle calls forwarded; onCreate with the dialog's saved
        // state followed by onResume makes it draw inside the dialog.
        mapView.onResume();
        // The callback runs once the map is ready, which can be after the dialog is already on
        // screen.
        mapView.getMapAsync(googleMap -> {
            // Without fine or coarse location permission the callback does nothing, leaving a map
            // with no marker and no tap handling; nothing in this method asks for the permission.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Pads the bottom by 200 pixels, which moves the map's controls and its camera
                // centre up by that much.
                googleMap.setPadding(0, 0, 0, 200);

                // A one-element array lets the lambdas below replace the point, since a captured
                // local variable must be effectively final.
                final LatLng[] myLatLng = new LatLng[1];

                // Sets the location manager
                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

                // Creates a location criteria with desired settings
                Criteria criteria = new Criteria();
                // Asks for a fine, low-power provider that may cost money and reports altitude and
                // bearing; getBestProvider below returns the enabled provider that best fits these
                // settings, or null.
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setAltitudeRequired(true);
                criteria.setBearingRequired(true);
                criteria.setCostAllowed(true);
                criteria.setPowerRequirement(Criteria.POWER_LOW);

                // Gets the best provider based on the criteria
                String provider = locationManager.getBestProvider(criteria, true);

                // Every callback is empty, so the requested updates are never read; the map's
                // position comes from the fused client below instead.
                LocationListener locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(@NonNull Location location) {
                    }

                    @Override
                    public void onStatusChanged(String s, int i, Bundle bundle) {
                    }

                    @Override
                    public void onProviderEnabled(@NonNull String s) {
                    }

                    @Override
                    public void onProviderDisabled(@NonNull String s) {
                    }
                };

                // With location services off there is no enabled provider, and provider is null.
                if (provider != null) {
                    // Requests updates at most every 1000 ms, with no minimum distance between
                    // them.
                    locationManager.requestLocationUpdates(provider, 1000, 0, locationListener);
                    // The updates stop when the dialog closes, by either button or the back key.
                    dialog.setOnDismissListener(dialogInterface -> locationManager.removeUpdates(locationListener));

                    locationManager.getLastKnownLocation(provider);
                }

                // The last fused location can be absent when the device has no recent fix; then
                // nothing below runs, so there is no marker and taps on the map place nothing.
                fusedLocationProviderClient.getLastLocation().addOnCompleteListener(task -> {
                   if (task.isSuccessful() && task.getResult() != null) {
                       location = task.getResult();
                       myLatLng[0] = new LatLng(location.getLatitude(), location.getLongitude());
                       List<Address> addresses = null;

                       // Uses the device locale, so the address line and the country and city
                       // names come back in the device's language.
                       Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

                       String address = "Unknown address";
                       try {
                           // Asks for at most one match; a failing network or geocoding service
                           // throws IOException.
                           addresses = geocoder.getFromLocation(myLatLng[0].latitude, myLatLng[0].longitude, 1);
                           // With no match the marker and the field show "Unknown address", as
                           // after a tap below.
                           if (addresses.size() > 0) {
                               address = addresses.get(0).getAddressLine(0);
                               countryName = addresses.get(0).getCountryName();
                               cityName = addresses.get(0).getLocality();
                               cityZipCode = addresses.get(0).getPostalCode();
                           }
                           // cur is set only when the lookup returns. An IOException leaves it
                           // and the field text unchanged, but the camera still moves below.
                           cur = googleMap.addMarker(new MarkerOptions().position(myLatLng[0]).title(address).draggable(true).icon(pinIcon));
                           cur.showInfoWindow();
                           cur.setDraggable(true);
                           editTextApartmentLocationCreateNewApartment.setText(address);
                       } catch (IOException e) {
                           e.printStackTrace();
                       }
                       // Jumps without animation to zoom level 11 centred on the fix.
                       googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLng[0], 11));
                       googleMap.getUiSettings().setZoomControlsEnabled(true);
                       // Clears any location error left by an earlier save attempt, since a
                       // location is now shown.
                       removeErrorApartmentLocation();

                       // Moves the marker to the position the user taps on the map
                       googleMap.setOnMapClickListener(latLng -> {
                           // The old marker is removed first, so the map holds at most one pin.
                           if(cur!= null) {
                               cur.remove();
                           }
                           // The current zoom is read before the camera update is built, so a tap
                           // recentres the view without changing how far the user has zoomed.
                           float zoomLevel = googleMap.getCameraPosition().zoom;
                           try {
                               myLatLng[0] = latLng;
                               CameraPosition position= CameraPosition.builder().target(myLatLng[0]).zoom(zoomLevel).build();
                               CameraUpdate cameraUpdate=CameraUpdateFactory.newCameraPosition(position);

                               // Same lookup as for the first fix, reusing the geocoder created
                               // there.
                               List<Address> clickedAddresses = geocoder.getFromLocation(myLatLng[0].latitude, myLatLng[0].longitude, 1);
                               String clickedAddress = "Unknown address";
                               if(clickedAddresses.size() > 0) {
                                   clickedAddress = clickedAddresses.get(0).getAddressLine(0);
                                   countryName = clickedAddresses.get(0).getCountryName();
                                   cityName = clickedAddresses.get(0).getLocality();
                                   cityZipCode = clickedAddresses.get(0).getPostalCode();
                               }
                               // The new marker becomes cur, so the save uses the tapped position.
                               cur = googleMap.addMarker(new MarkerOptions().position(myLatLng[0]).title(clickedAddress).draggable(true).icon(pinIcon));
                               cur.showInfoWindow();
                               cur.setDraggable(true);
                               // Animates the move, unlike the jump used for the first fix.
                               googleMap.animateCamera(cameraUpdate);
                               editTextApartmentLocationCreateNewApartment.setText(clickedAddress);
                               removeErrorApartmentLocation();

                           } catch (IOException e) {
                               e.printStackTrace();
                           }
                       });
                   }
                });
            }

        });

        // Select the current position on map and click the button
        Button selectMapPositionButton = dialog.findViewById(R.id.buttonSelectMapPosition);

        // Closes the dialog keeping the selected position
        selectMapPositionButton.setOnClickListener((view) -> dialog.dismiss());

        // The back button also only dismisses, so it keeps the marker and field text too; when
        // updates were requested, the dismiss listener stops them for both buttons.
        ImageButton goBackImageButton = dialog.findViewById(R.id.buttonBackDialogMapView);

        goBackImageButton.setOnClickListener((view) -> dialog.dismiss());

        dialog.show();
    }


    // Sets the title of the toolbar
    public void setToolbarTitle(String title) {
        // Throws NullPointerException if no support action bar is set, which is why setupView
        // calls setSupportActionBar before this.
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    /**
     * Every finish of this activity, including the one after a successful save, slides the old
     * screen out to the right and the new one in from the left.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    /*
       Method for displaying an overlay over the root view
       This method is used to display a loading screen
    */
    public void showProgressDialog() {
        // Returns without a change if the overlay is already up, so repeated calls add only one.
        if (!isProgressShowing) {
            isProgressShowing = true;
            // Inflated without a parent; it is attached to the window root on the next lines.
            progressView = (ViewGroup) getLayoutInflater().inflate(R.layout.progressbar_layout, null);
            // The root of the whole window, so the overlay also covers the toolbar and blocks taps
            // on the form beneath it.
            final ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
            rootView.addView(progressView);
        }
    }

    /*
       Method for hiding the displayed overlay
       This method is used to hide the loading screen
    */
    public void hideProgressDialog() {
        // Removes the view stored by the last showProgressDialog and clears the flag, so the next
        // show call adds a fresh overlay.
        final ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
        rootView.removeView(progressView);
        isProgressShowing = false;
    }
}

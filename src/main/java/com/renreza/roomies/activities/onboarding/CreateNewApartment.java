/*
 * Runs the onboarding screen where the user creates an apartment: they name it, place it with a
 * pin on a map, choose its number of rooms (one to five) and which room is theirs, and give that
 * room a name. setupView wires two rows of five cards whose handlers share the numberOfRooms and
 * yourRoom fields, and the second row greys out choices above the chosen count. A tap on the
 * location field's end icon opens a full-screen map dialog; it keeps the pin in cur and stores the
 * geocoded city, country and postal code for createNewApartment to read later. createNewApartment
 * checks every input, writes the rooms, user fields and apartment to the Realtime Database, and
 * mirrors them into shared preferences. Only after the apartment write succeeds does it mark the
 * user registered and move on to MainActivity.
 */
package com.renreza.roomies.activities.onboarding;

import android.Manifest;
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
import android.view.LayoutInflater;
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
import androidx.appcompat.app.AppCompatActivity;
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

public class CreateNewApartment extends AppCompatActivity {
    /**
     * Assigned in onCreate before setupView runs, because setupView, every click handler, the
     * geocoder and the preference helpers all read it.
     */
    Context mContext;
    /**
     * Guards showProgressDialog so a second call cannot stack a second overlay; hideProgressDialog
     * resets it.
     */
    protected boolean isProgressShowing = false;
    /**
     * The inflated overlay currently attached to the window root, kept so hideProgressDialog can
     * remove that exact view.
     */
    ViewGroup progressView;

    /**
     * The database references below are created once in setupView and reused by createNewApartment
     * for every write.
     */
    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseApartmentsReference;
    DatabaseReference databaseUserReference;
    DatabaseReference databaseCurrentUserReference;
    DatabaseReference databaseRoomReference;
    User currentUser;

    EditText editTextApartmentNameCreateNewApartment;
    TextView textViewApartmentNameErrorMessageCreateNewApartment;

    AutoCompleteTextView editTextApartmentLocationCreateNewApartment;
    TextView textViewApartmentLocationErrorMessageCreateNewApartment;
    /**
     * Filled from the geocoder whenever a pin is placed where it names a place, then copied into
     * the Apartment.
     */
    String cityZipCode, cityName, countryName;
    ArrayList<String> addressStrings;
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Last device position taken from the fused location client when the map dialog opens; it is
     * only the starting point for the pin.
     */
    Location location;

    EditText editTextRoomNameCreateNewApartment;
    TextView textViewRoomNameErrorMessageCreateNewApartment;

    CardView cardViewOneRoomCreateNewApartment;
    CardView cardViewTwoRoomsCreateNewApartment;
    CardView cardViewThreeRoomsCreateNewApartment;
    CardView cardViewFourRoomsCreateNewApartment;
    CardView cardViewFiveRoomsCreateNewApartment;
    TextView textViewNumberOfRoomsErrorMessageCreateNewApartment;
    /**
     * Cards in display order, so list index 0 is the "one room" card and index 4 the "five rooms"
     * card; the loops rely on this order.
     */
    ArrayList<CardView> cardsNumberOfRooms;
    CardView cardViewOneYourRoomCreateNewApartment;
    CardView cardViewTwoYourRoomCreateNewApartment;
    CardView cardViewThreeYourRoomCreateNewApartment;
    CardView cardViewFourYourRoomCreateNewApartment;
    CardView cardViewFiveYourRoomCreateNewApartment;
    TextView textViewYourRoomErrorMessageCreateNewApartment;
    /**
     * Same ordering as cardsNumberOfRooms: the loops count i from 1, so the card at index i-1
     * stands for room number i and is compared directly with yourRoom and numberOfRooms.
     */
    ArrayList<CardView> cardsYourRoom;
    /**
     * Zero means "not chosen yet" and is what createNewApartment checks for. Otherwise
     * numberOfRooms is 1 to 5, and the click handlers keep yourRoom between 1 and numberOfRooms.
     * Example: four rooms with room 3 chosen, then two rooms picked, resets yourRoom to 0.
     */
    int numberOfRooms = 0, yourRoom = 0;
    /**
     * The one pin on the map; null until the map dialog places it. createNewApartment refuses to
     * submit without it and reads the saved latitude and longitude from its current position.
     */
    Marker cur;

    /**
     * Loaded each time the map dialog opens, after MapsInitializer has run, since the descriptor
     * factory needs the maps library initialised first.
     */
    BitmapDescriptor pinIcon;

    /**
     * Loads the layout before setupView, since setupView looks up every view by id and would get
     * null without it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_apartment);
        mContext = this;
        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");
        setupView();
    }

    /**
     * Builds the database references, starts a one-off read of the current user, and then attaches
     * listeners to every input. The handlers are lambdas that read fields only when clicked, so a
     * handler may use a card assigned further down, such as the "your room" cards or the
     * cardsYourRoom list. This holds as long as setupView finishes before any click.
     */
    public void setupView() {
        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseApartmentsReference = firebaseDatabase.getReference("apartments");
        databaseRoomReference = firebaseDatabase.getReference("rooms");
        databaseUserReference = firebaseDatabase.getReference("users");
        // The user's node is keyed by the UID kept in shared preferences; the same UID keys every
        // write in createNewApartment.
        databaseCurrentUserReference = firebaseDatabase.getReference("users").child(SharedPreferenceUtilities.getUID(mContext));
        // A single asynchronous read; currentUser stays null until it returns, and a cancelled
        // read leaves it null.
        databaseCurrentUserReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                currentUser = dataSnapshot.getValue(User.class);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        addressStrings = new ArrayList<>();
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        editTextApartmentNameCreateNewApartment = findViewById(R.id.editTextApartmentNameCreateNewApartment);
        // Any key press on the field clears its error styling. Returning false leaves the key
        // unconsumed, so typing still reaches the field.
        editTextApartmentNameCreateNewApartment.setOnKeyListener((v, keyCode, event) -> {
            removeErrorApartmentName();
            return false;
        });

        textViewApartmentNameErrorMessageCreateNewApartment = findViewById(R.id.textViewApartmentNameErrorMessageCreateNewApartment);
        textViewApartmentNameErrorMessageCreateNewApartment.setVisibility(View.INVISIBLE);

        editTextApartmentLocationCreateNewApartment = findViewById(R.id.editTextApartmentLocationCreateNewApartment);
        editTextApartmentLocationCreateNewApartment.setOnKeyListener((v, keyCode, event) -> {
            removeErrorApartmentLocation();
            return false;
        });
        // Index 2 of getCompoundDrawables is the end (right) drawable. A touch whose raw X lies
        // within that drawable's width of the field's right edge counts as a tap on the icon.
        // Returning true then keeps the touch from also placing the cursor. The error style swaps
        // that drawable for the error icon, so tapping the error icon opens the map too.
        editTextApartmentLocationCreateNewApartment.setOnTouchListener((v, event) -> {
            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                if (event.getRawX() >= (editTextApartmentLocationCreateNewApartment.getRight() - editTextApartmentLocationCreateNewApartment.getCompoundDrawables()[2].getBounds().width())) {
                    // a tap on the location icon at the end of the field opens the map
                    toggleMapLocationVisibility();
                    return true;
                }
            }
            return false;
        });
        textViewApartmentLocationErrorMessageCreateNewApartment = findViewById(R.id.textViewApartmentLocationErrorMessageCreateNewApartment);
        textViewApartmentLocationErrorMessageCreateNewApartment.setVisibility(View.INVISIBLE);

        editTextRoomNameCreateNewApartment = findViewById(R.id.editTextRoomNameCreateNewApartment);
        editTextRoomNameCreateNewApartment.setOnKeyListener((v, keyCode, event) -> {
            removeErrorRoomName();
            return false;
        });
        textViewRoomNameErrorMessageCreateNewApartment = findViewById(R.id.textViewRoomNameErrorMessageCreateNewApartment);
        textViewRoomNameErrorMessageCreateNewApartment.setVisibility(View.INVISIBLE);


        // With one room the only possible "your room" is room 1, so this handler selects it
        // directly, while the other counts leave the choice to the user.
        cardViewOneRoomCreateNewApartment = findViewById(R.id.cardViewOneRoomCreateNewApartment);
        cardViewOneRoomCreateNewApartment.setOnClickListener(v -> {
            // Both clear helpers repaint cards grey, so they must run before this card and the
            // first "your room" card are painted purple; reversing the order would grey out the
            // new selection.
            removeErrorNumberOfRooms();
            removeErrorYourRoom();
            int i = 1;
            numberOfRooms = 1;

            cardViewOneRoomCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);
            // Every background change in this class is followed by the same 2 dp content padding
            // on the card.
            cardViewOneRoomCreateNewApartment.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));

            yourRoom = 1;
            cardViewOneYourRoomCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);
            cardViewOneYourRoomCreateNewApartment.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));

            // Disables every "your room" card except the first; i tracks the 1-based room number
            // of each card.
            for (CardView crd: cardsYourRoom) {
                if(i != yourRoom) {
                    crd.setBackgroundResource(R.drawable.card_background_grey_disabled);
                    crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                }
                i++;
            }
        });
        cardViewTwoRoomsCreateNewApartment = findViewById(R.id.cardViewTwoRoomsCreateNewApartment);
        // The handlers for two to five rooms follow the same pattern and differ only in the count
        // they set.
        cardViewTwoRoomsCreateNewApartment.setOnClickListener(v -> {
            removeErrorNumberOfRooms();
            // Runs while yourRoom still holds the old choice, so that card keeps its colour here;
            // the loop below then disables it if it lies above the new count.
            removeErrorYourRoom();
            int i = 1;
            numberOfRooms = 2;
            // A chosen room above the new count no longer exists. Example: four rooms with room 3
            // chosen, then "two rooms" tapped, sets yourRoom to 0; cards 1 to 2 end up grey, cards
            // 3 to 5 disabled, and submitting would flag the missing choice.
            if(yourRoom > 2) {
                yourRoom = 0;
            }
            cardViewTwoRoomsCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);
            cardViewTwoRoomsCreateNewApartment.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));

            // Cards at or below the new count keep the grey colour set by removeErrorYourRoom, or
            // purple for the chosen one; cards above it are shown disabled.
            for (CardView crd: cardsYourRoom) {
                if(i > numberOfRooms) {
                    crd.setBackgroundResource(R.drawable.card_background_grey_disabled);
                    crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                }
                i++;
            }
        });
        cardViewThreeRoomsCreateNewApartment = findViewById(R.id.cardViewThreeRoomsCreateNewApartment);
        cardViewThreeRoomsCreateNewApartment.setOnClickListener(v -> {
            removeErrorNumberOfRooms();
            removeErrorYourRoom();
            int i = 1;
            numberOfRooms = 3;
            if(yourRoom > 3) {
                yourRoom = 0;
            }
            cardViewThreeRoomsCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);
            cardViewThreeRoomsCreateNewApartment.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));

            for (CardView crd: cardsYourRoom) {
                if(i > numberOfRooms) {
                    crd.setBackgroundResource(R.drawable.card_background_grey_disabled);
                    crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                }
                i++;
            }
        });
        cardViewFourRoomsCreateNewApartment = findViewById(R.id.cardViewFourRoomsCreateNewApartment);
        cardViewFourRoomsCreateNewApartment.setOnClickListener(v -> {
            removeErrorNumberOfRooms();
            removeErrorYourRoom();
            int i = 1;
            numberOfRooms = 4;
            if(yourRoom > 4) {
                yourRoom = 0;
            }
            cardViewFourRoomsCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);
            cardViewFourRoomsCreateNewApartment.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));

            for (CardView crd: cardsYourRoom) {
                if(i > numberOfRooms) {
                    crd.setBackgroundResource(R.drawable.card_background_grey_disabled);
                    crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                }
                i++;
            }
        });
        cardViewFiveRoomsCreateNewApartment = findViewById(R.id.cardViewFiveRoomsCreateNewApartment);
        cardViewFiveRoomsCreateNewApartment.setOnClickListener(v -> {
            removeErrorNumberOfRooms();
            removeErrorYourRoom();
            int i = 1;
            numberOfRooms = 5;
            if(yourRoom > 5) {
                yourRoom = 0;
            }
            cardViewFiveRoomsCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);
            cardViewFiveRoomsCreateNewApartment.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));

            for (CardView crd: cardsYourRoom) {
                if(i > numberOfRooms) {
                    crd.setBackgroundResource(R.drawable.card_background_grey_disabled);
                    crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                }
                i++;
            }
        });

        // Built after all five handlers are attached; the handlers do not read this list, but the
        // clear and error helpers do.
        cardsNumberOfRooms = new ArrayList<>();
        cardsNumberOfRooms.add(cardViewOneRoomCreateNewApartment);
        cardsNumberOfRooms.add(cardViewTwoRoomsCreateNewApartment);
        cardsNumberOfRooms.add(cardViewThreeRoomsCreateNewApartment);
        cardsNumberOfRooms.add(cardViewFourRoomsCreateNewApartment);
        cardsNumberOfRooms.add(cardViewFiveRoomsCreateNewApartment);
        // Starts all count cards in the neutral grey, so nothing looks selected.
        for (CardView crd: cardsNumberOfRooms) {
            crd.setBackgroundResource(R.drawable.card_background_grey);
            crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));

        }
        textViewNumberOfRoomsErrorMessageCreateNewApartment = findViewById(R.id.textViewNumberOfRoomsErrorMessageCreateNewApartment);
        textViewNumberOfRoomsErrorMessageCreateNewApartment.setVisibility(View.INVISIBLE);

        cardViewOneYourRoomCreateNewApartment = findViewById(R.id.cardViewOneYourRoomCreateNewApartment);
        // The "your room" handlers ignore taps on a card above the chosen count, so yourRoom can
        // never exceed numberOfRooms. With no count chosen (0), every card here ignores taps.
        cardViewOneYourRoomCreateNewApartment.setOnClickListener(v -> {
            if(numberOfRooms >= 1) {
                int i = 1;
                yourRoom = 1;

                // Three checks run per card in order, and later ones win. The chosen card turns
                // purple, the others grey, and any above the count are disabled. Example: three
                // rooms and a tap on card 2 gives card 1 grey, card 2 purple, card 3 grey and
                // cards 4 to 5 disabled.
                for (CardView crd: cardsYourRoom) {
                    if(i == yourRoom) {
                        cardViewOneYourRoomCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);
                        cardViewOneYourRoomCreateNewApartment.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                    }
                    if(i != yourRoom) {
                        crd.setBackgroundResource(R.drawable.card_background_grey);
                        crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                    }
                    if(i > numberOfRooms) {
                        crd.setBackgroundResource(R.drawable.card_background_grey_disabled);
                        crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                    }
                    i++;
                }
            }
        });
        cardViewTwoYourRoomCreateNewApartment = findViewById(R.id.cardViewTwoYourRoomCreateNewApartment);
        cardViewTwoYourRoomCreateNewApartment.setOnClickListener(v -> {
            if(numberOfRooms >= 2) {
                int i = 1;
                yourRoom = 2;

                for (CardView crd: cardsYourRoom) {
                    if(i == yourRoom) {
                        cardViewTwoYourRoomCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);
                        cardViewTwoYourRoomCreateNewApartment.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                    }
                    if(i != yourRoom) {
                        crd.setBackgroundResource(R.drawable.card_background_grey);
                        crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                    }
                    if(i > numberOfRooms) {
                        crd.setBackgroundResource(R.drawable.card_background_grey_disabled);
                        crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                    }
                    i++;
                }
            }
        });
        cardViewThreeYourRoomCreateNewApartment = findViewById(R.id.cardViewThreeYourRoomCreateNewApartment);
        cardViewThreeYourRoomCreateNewApartment.setOnClickListener(v -> {
            if(numberOfRooms >= 3) {
                int i = 1;
                yourRoom = 3;

                for (CardView crd: cardsYourRoom) {
                    if(i == yourRoom) {
                        cardViewThreeYourRoomCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);
                        cardViewThreeYourRoomCreateNewApartment.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                    }
                    if(i != yourRoom) {
                        crd.setBackgroundResource(R.drawable.card_background_grey);
                        crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                    }
                    if(i > numberOfRooms) {
                        crd.setBackgroundResource(R.drawable.card_background_grey_disabled);
                        crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                    }
                    i++;
                }
            }
        });
        cardViewFourYourRoomCreateNewApartment = findViewById(R.id.cardViewFourYourRoomCreateNewApartment);
        cardViewFourYourRoomCreateNewApartment.setOnClickListener(v -> {
            if(numberOfRooms >= 4) {
                int i = 1;
                yourRoom = 4;

                for (CardView crd: cardsYourRoom) {
                    if(i == yourRoom) {
                        cardViewFourYourRoomCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);
                        cardViewFourYourRoomCreateNewApartment.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                    }
                    if(i != yourRoom) {
                        crd.setBackgroundResource(R.drawable.card_background_grey);
                        crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                    }
                    if(i > numberOfRooms) {
                        crd.setBackgroundResource(R.drawable.card_background_grey_disabled);
                        crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                    }
                    i++;
                }
            }
        });
        cardViewFiveYourRoomCreateNewApartment = findViewById(R.id.cardViewFiveYourRoomCreateNewApartment);
        cardViewFiveYourRoomCreateNewApartment.setOnClickListener(v -> {
            // Five is the highest count, so equality here accepts the same counts as the >= checks
            // on the other cards.
            if(numberOfRooms == 5) {
                int i = 1;
                yourRoom = 5;

                for (CardView crd: cardsYourRoom) {
                    if(i == yourRoom) {
                        cardViewFiveYourRoomCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);
                        cardViewFiveYourRoomCreateNewApartment.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                    }
                    if(i != yourRoom) {
                        crd.setBackgroundResource(R.drawable.card_background_grey);
                        crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                    }
                    if(i > numberOfRooms) {
                        crd.setBackgroundResource(R.drawable.card_background_grey_disabled);
                        crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                    }
                    i++;
                }
            }
        });

        cardsYourRoom = new ArrayList<>();
        cardsYourRoom.add(cardViewOneYourRoomCreateNewApartment);
        cardsYourRoom.add(cardViewTwoYourRoomCreateNewApartment);
        cardsYourRoom.add(cardViewThreeYourRoomCreateNewApartment);
        cardsYourRoom.add(cardViewFourYourRoomCreateNewApartment);
        cardsYourRoom.add(cardViewFiveYourRoomCreateNewApartment);
        // No count is chosen at start, so every "your room" card begins disabled until a count
        // card is tapped.
        for (CardView crd: cardsYourRoom) {
            crd.setBackgroundResource(R.drawable.card_background_grey_disabled);
            crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
        }
        textViewYourRoomErrorMessageCreateNewApartment = findViewById(R.id.textViewYourRoomErrorMessageCreateNewApartment);
        textViewYourRoomErrorMessageCreateNewApartment.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs every check before deciding, so all missing inputs are flagged at once rather than only
     * the first one. Nothing is written unless every check passes.
     */
    public void createNewApartment(final View v) {
        boolean ok = true;
        if(numberOfRooms == 0) {
            setErrorNumberOfRooms();
            ok = false;
        }
        if(yourRoom == 0) {
            setErrorYourRoom();
            ok = false;
        }

        if(Utilities.isEmpty(editTextApartmentNameCreateNewApartment.getText().toString())) {
            setErrorApartmentName();
            ok = false;
        }
        if(Utilities.isEmpty(editTextRoomNameCreateNewApartment.getText().toString())) {
            setErrorRoomName();
            ok = false;
        }
        // Text alone is not enough: the coordinates come only from the map pin, so a typed address
        // with no pin is rejected.
        if(Utilities.isEmpty(editTextApartmentLocationCreateNewApartment.getText().toString()) || cur == null) {
            setErrorApartmentLocation();
            ok = false;
        }

        if(ok) {
            showProgressDialog();
            // Stops a second tap from pushing another apartment while the writes are in flight.
            // The button is enabled again only if the apartment write fails; on success the
            // activity finishes.
            v.setClickable(false);

            String apartmentName = editTextApartmentNameCreateNewApartment.getText().toString();
            // Upper-cases the first character only, e.g. "blue house" becomes "Blue house". This
            // relies on the empty check above to leave at least one character, because
            // substring(0, 1) on an empty string throws.
            apartmentName = apartmentName.substring(0, 1).toUpperCase() + apartmentName.substring(1);
            // Keeps the text before the first ", " only, e.g. "12 Main St, Springfield, 1234" is
            // stored as "12 Main St"; text with no comma, such as "Unknown address", is kept
            // whole.
            String locationAddress = editTextApartmentLocationCreateNewApartment.getText().toString().split(", ")[0];
            String roomName = editTextRoomNameCreateNewApartment.getText().toString();
            String userID = SharedPreferenceUtilities.getUID(mContext);

            ArrayList<String> members = new ArrayList<>();
            members.add(userID);

            // push().getKey() creates a new unique key on the client without writing anything. The
            // same id then keys the apartment node, its rooms node, the user's apartment field and
            // the previous-apartment entry, so all of them point at one apartment.
            String apartmentID = databaseApartmentsReference.push().getKey();

            Apartment apartment = new Apartment(
                    apartmentID,
                    userID,
                    apartmentName,
                    locationAddress,
                    cityName,
                    countryName,
                    cityZipCode,
                    "",
                    "",
                    cur.getPosition().latitude,
                    cur.getPosition().longitude,
                    numberOfRooms,
                    members,
                    false,
                    0,
                    // A place the geocoder did not name leaves countryName or cityName null; the
                    // missing part is left empty.
                    Objects.toString(countryName, "").concat("_").concat(Objects.toString(cityName, "")));

            // Writes room1 to roomN under rooms/<apartmentID>, numbered from 1 to match yourRoom.
            // Only the user's room gets the typed name. Example: three rooms with yourRoom 2
            // writes room1 "Unnamed Room", room2 roomName and room3 "Unnamed Room".
            for (int i = 0; i < numberOfRooms; i++) {
                if(i + 1 == yourRoom) {
                    Room room = new Room("room" + (i + 1), roomName);
                    databaseRoomReference.child(apartmentID).child("room" + (i + 1)).setValue(room);
                } else {
                    Room room = new Room("room" + (i + 1), "Unnamed Room");
                    databaseRoomReference.child(apartmentID).child("room" + (i + 1)).setValue(room);
                }
            }

            PreviousApartment previousApartment = new PreviousApartment(apartment.apartmentId, apartmentName, -1);

            // These user-field writes have no listeners, so their success or failure never affects
            // the flow below. The preference calls store the same values on the device, and run at
            // once rather than waiting for the server.
            databaseUserReference.child(userID).child("currentStatus").setValue("inApartment");
            databaseUserReference.child(userID).child(Constants.KEY_ROOM_ID).setValue("room" + yourRoom);
            databaseUserReference.child(userID).child("currentAddress").setValue(apartment.locationAddress);
            // Writes 1 as the count, together with a single previousApartments entry keyed by the
            // new apartment id.
            databaseUserReference.child(userID).child("numberOfPreviousApartments").setValue(1);
            databaseUserReference.child(userID).child("previousApartments").child(apartmentID).setValue(previousApartment);
            // The room id "room" + yourRoom matches the key used for the user's own room in the
            // loop above.
            SharedPreferenceUtilities.setRoomId("room" + yourRoom, mContext);
            SharedPreferenceUtilities.setRoomName(roomName, mContext);
            SharedPreferenceUtilities.setCurrentStatus("inApartment", mContext);
            databaseUserReference.child(userID).child("roomName").setValue(roomName);
            databaseUserReference.child(userID).child(Constants.KEY_APARTMENT_ID).setValue(apartmentID);
            SharedPreferenceUtilities.setApartmentId(apartmentID, mContext);
            SharedPreferenceUtilities.setApartmentName(apartmentName, mContext);
            databaseUserReference.child(userID).child("apartmentName").setValue(apartmentName);

            // Finishing this screen waits for the apartment write, not the user-field writes
            // above. Only when it succeeds does the step become registered and MainActivity open;
            // a failed write keeps the form so the user can try again. finish() drops this screen
            // so Back cannot return to the form.
            databaseApartmentsReference.child(apartmentID).setValue(apartment).addOnSuccessListener(unused -> {
                // The step is recorded both locally and on the user's node, so the registered
                // state is known on the device and in the database.
                SharedPreferenceUtilities.setStep(Constants.STEP_REGISTERED, mContext);
                databaseUserReference.child(userID).child(Constants.KEY_STEP).setValue(Constants.STEP_REGISTERED);
                hideProgressDialog();
                // The lambda does not rebind this, so this is the activity and serves as the
                // Intent's context.
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }).addOnFailureListener(e -> {
                hideProgressDialog();
                v.setClickable(true);
                Toast.makeText(mContext, "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Greys every count card, the selected one included. The count handlers call this first and
     * then repaint their own card purple.
     */
    public void removeErrorNumberOfRooms() {
        textViewNumberOfRoomsErrorMessageCreateNewApartment.setVisibility(View.INVISIBLE);
        for (CardView crd: cardsNumberOfRooms) {
            crd.setBackgroundResource(R.drawable.card_background_grey);
            crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
        }
    }

    /**
     * Paints every count card red and shows the message; only called when no count is chosen, so
     * no card is selected to keep.
     */
    public void setErrorNumberOfRooms() {
        textViewNumberOfRoomsErrorMessageCreateNewApartment.setVisibility(View.VISIBLE);
        for (CardView crd: cardsNumberOfRooms) {
            crd.setBackgroundResource(R.drawable.card_background_red_error);
            crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
        }
    }

    /**
     * Leaves the selected card as it is and greys the rest. It does not disable cards above the
     * count, so callers that change the count disable those cards afterwards.
     */
    public void removeErrorYourRoom() {
        int i = 1;
        textViewYourRoomErrorMessageCreateNewApartment.setVisibility(View.INVISIBLE);
        for (CardView crd: cardsYourRoom) {
            if(yourRoom != i) {
                crd.setBackgroundResource(R.drawable.card_background_grey);
                crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
            }
            i++;
        }
    }

    /**
     * Marks every card except the chosen one. With no count chosen, all five get the red-disabled
     * look. Otherwise cards up to the count turn red and the rest red-disabled; e.g. three rooms
     * and no choice gives cards 1 to 3 red and cards 4 to 5 red-disabled.
     */
    public void setErrorYourRoom() {
        int i = 1;
        textViewYourRoomErrorMessageCreateNewApartment.setVisibility(View.VISIBLE);
        for (CardView crd: cardsYourRoom) {
            if(i != yourRoom) {
                if(numberOfRooms == 0) {
                    crd.setBackgroundResource(R.drawable.card_background_red_error_disabled);
                    crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                } else {
                    if(i <= numberOfRooms) {
                        crd.setBackgroundResource(R.drawable.card_background_red_error);
                        crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                    } else {
                        crd.setBackgroundResource(R.drawable.card_background_red_error_disabled);
                        crd.setContentPadding(Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext),Utilities.dpToPx(2, mContext));
                    }
                }
            }
            i++;
        }
    }

    /**
     * Restores the normal field: plain background, no end icon, and 15 dp top and bottom padding
     * instead of the 4 dp used when the error icon is shown.
     */
    public void removeErrorApartmentName() {
        textViewApartmentNameErrorMessageCreateNewApartment.setVisibility(View.INVISIBLE);
        editTextApartmentNameCreateNewApartment.setBackground(getDrawable(R.drawable.input_round_corner));
        editTextApartmentNameCreateNewApartment.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        editTextApartmentNameCreateNewApartment.setPadding(Utilities.dpToPx(12, mContext), Utilities.dpToPx(15, mContext), Utilities.dpToPx(4, mContext), Utilities.dpToPx(15, mContext));
    }

    /**
     * Shows the message, red background and error icon at the field's end, with padding reduced to
     * 4 dp on the top, end and bottom.
     */
    public void setErrorApartmentName() {
        textViewApartmentNameErrorMessageCreateNewApartment.setVisibility(View.VISIBLE);
        editTextApartmentNameCreateNewApartment.setBackground(getDrawable(R.drawable.input_round_corner_error));
        editTextApartmentNameCreateNewApartment.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.icon_error,0);
        editTextApartmentNameCreateNewApartment.setPadding(Utilities.dpToPx(12, mContext), Utilities.dpToPx(4, mContext), Utilities.dpToPx(4, mContext), Utilities.dpToPx(4, mContext));
    }

    /**
     * Same styling rules as the apartment-name field, applied to the room-name field.
     */
    public void removeErrorRoomName() {
        textViewRoomNameErrorMessageCreateNewApartment.setVisibility(View.INVISIBLE);
        editTextRoomNameCreateNewApartment.setBackground(getDrawable(R.drawable.input_round_corner));
        editTextRoomNameCreateNewApartment.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        editTextRoomNameCreateNewApartment.setPadding(Utilities.dpToPx(12, mContext), Utilities.dpToPx(15, mContext), Utilities.dpToPx(4, mContext), Utilities.dpToPx(15, mContext));
    }

    public void setErrorRoomName() {
        textViewRoomNameErrorMessageCreateNewApartment.setVisibility(View.VISIBLE);
        editTextRoomNameCreateNewApartment.setBackground(getDrawable(R.drawable.input_round_corner_error));
        editTextRoomNameCreateNewApartment.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.icon_error,0);
        editTextRoomNameCreateNewApartment.setPadding(Utilities.dpToPx(12, mContext), Utilities.dpToPx(4, mContext), Utilities.dpToPx(4, mContext), Utilities.dpToPx(4, mContext));
    }

    /**
     * Puts the location icon back as the end drawable. The field's touch listener measures that
     * drawable, so the field must always keep an end drawable.
     */
    public void removeErrorApartmentLocation() {
        textViewApartmentLocationErrorMessageCreateNewApartment.setVisibility(View.INVISIBLE);
        editTextApartmentLocationCreateNewApartment.setBackground(getDrawable(R.drawable.input_round_corner));
        editTextApartmentLocationCreateNewApartment.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.icon_location,0);
        editTextApartmentLocationCreateNewApartment.setPadding(Utilities.dpToPx(12, mContext), Utilities.dpToPx(4, mContext), Utilities.dpToPx(4, mContext), Utilities.dpToPx(4, mContext));
    }

    /**
     * Replaces the location icon with the error icon; a tap on the error icon still opens the map,
     * since the touch listener measures whatever end drawable is present.
     */
    public void setErrorApartmentLocation() {
        textViewApartmentLocationErrorMessageCreateNewApartment.setVisibility(View.VISIBLE);
        editTextApartmentLocationCreateNewApartment.setBackground(getDrawable(R.drawable.input_round_corner_error));
        editTextApartmentLocationCreateNewApartment.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.icon_error,0);
        editTextApartmentLocationCreateNewApartment.setPadding(Utilities.dpToPx(12, mContext), Utilities.dpToPx(4, mContext), Utilities.dpToPx(4, mContext), Utilities.dpToPx(4, mContext));
    }

    /**
     * Each call builds and shows a new map dialog rather than toggling an existing one.
     */
    public void toggleMapLocationVisibility() {
        displayMapDialog();
    }

    public void displayMapDialog() {
        // A full-screen system theme without an action bar, so the map fills the screen.
        final android.app.Dialog mapDialog = new android.app.Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        mapDialog.setTitle("Position your apartment location");
        // Android requires window features to be requested before content is set, so this call
        // must stay before setContentView.
        mapDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mapDialog.setContentView(R.layout.dialog_map_view);

        MapView mapView = mapDialog.findViewById(R.id.mapView);
        MapsInitializer.initialize(CreateNewApartment.this);
        pinIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_map);
        // The MapView is hosted in a dialog, not a fragment, so its lifecycle calls are made here
        // by hand; onCreate gets the dialog's saved-state bundle and onResume makes the map draw.
        mapView.onCreate(mapDialog.onSaveInstanceState());
        mapView.onResume();

        // Runs once the map is ready. Every marker, camera move and tap listener below is set up
        // inside this callback.
        mapView.getMapAsync(googleMap -> {
            // Without fine or coarse location permission the callback returns at once. The map
            // then shows with no pin and no tap listener, and the dialog cannot set a location.
            if ((ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                return;
            }
            // Moves the map's controls and camera centre up by 200 pixels from the bottom edge.
            googleMap.setPadding(0, 0, 0, 200);
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(true);
            criteria.setBearingRequired(true);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            // The true flag limits the choice to providers that are enabled; among those the
            // criteria rank fine accuracy and low power.
            String provider = locationManager.getBestProvider(criteria, true);
            LocationListener locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {}
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}
                @Override
                public void onProviderEnabled(String provider) {}
                @Override
                public void onProviderDisabled(String provider) {}
            };
            // With location services off there is no enabled provider, and provider is null.
            if (provider != null) {
                // Asks for updates every second with no minimum distance. The listener above
                // ignores every update, so the request only keeps the provider active while the
                // dialog is open.
                locationManager.requestLocationUpdates(provider, 1000, 0, locationListener);
                // The updates stop when the dialog closes, by either button or the back key.
                mapDialog.setOnDismissListener(dialog -> locationManager.removeUpdates(locationListener));
                locationManager.getLastKnownLocation(provider);
            }

            // A device with no cached location gives a successful task with a null result.
            fusedLocationProviderClient.getLastLocation().addOnCompleteListener(task -> {
                // The pin, camera move and tap listener are set up only when a last location
                // exists; otherwise the map stays at its default view and taps do nothing.
                if(task.isSuccessful() && task.getResult() != null) {
                    this.location = task.getResult();

                    LatLng latLngCurrent = new LatLng(this.location.getLatitude(), this.location.getLongitude());

                    // Uses the device's default locale, so the address text shown and saved
                    // follows the device language.
                    Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
                    try {
                        List<Address> addresses = geocoder.getFromLocation(latLngCurrent.latitude, latLngCurrent.longitude, 1);
                        // As with a tap below, a position the geocoder cannot name still gets a pin
                        // with this title.
                        String address = "Unknown address";
                        // getFromLocation is asked for at most one result. When it returns none,
                        // the pin is titled "Unknown address" and the city, country and postal
                        // code fields keep whatever an earlier placement set.
                        if (addresses.size() > 0) {
                            address = addresses.get(0).getAddressLine(0);
                            countryName = addresses.get(0).getCountryName();
                            cityName = addresses.get(0).getLocality();
                            cityZipCode = addresses.get(0).getPostalCode();
                        }
                        // Stores the pin in cur. The pin can be dragged, and createNewApartment
                        // reads its position when the form is submitted. The saved coordinates
                        // therefore follow the pin's final spot, while the address text comes from
                        // the last geocoded tap.
                        cur = googleMap.addMarker(new MarkerOptions().position(latLngCurrent).title(address).draggable(true).icon(pinIcon));
                        cur.showInfoWindow();
                        cur.setDraggable(true);
                        editTextApartmentLocationCreateNewApartment.setText(address);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Zoom 11 frames the area around the device's position; later taps keep
                    // whatever zoom the user has set.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngCurrent, 11));
                    googleMap.getUiSettings().setZoomControlsEnabled(true);
                    // The field has just been filled, so its error styling is cleared here as well
                    // as on key presses.
                    removeErrorApartmentLocation();
                    // Each tap replaces the pin: the old marker is removed first, so the map only
                    // ever shows the pin held in cur.
                    googleMap.setOnMapClickListener(latLng -> {
                        if(null != cur) {
                            cur.remove();
                        }

                        // Read before the camera moves, so the new position is centred at the zoom
                        // the user already had.
                        float currentZoomLevel = googleMap.getCameraPosition().zoom;

                        try {
                            CameraUpdate center = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(currentZoomLevel).build());
                            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                            String address = "Unknown address";

                            if (addresses.size() > 0) {
                                address = addresses.get(0).getAddressLine(0);
                                countryName = addresses.get(0).getCountryName();
                                cityName = addresses.get(0).getLocality();
                                cityZipCode = addresses.get(0).getPostalCode();
                            }

                            cur = googleMap.addMarker(new MarkerOptions().position(latLng).title(address).draggable(true).icon(pinIcon));
                            cur.showInfoWindow();
                            cur.setDraggable(true);
                            googleMap.animateCamera(center);
                            editTextApartmentLocationCreateNewApartment.setText(address);
                            removeErrorApartmentLocation();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    });
                }
            });
        });

        // Both buttons just close the dialog, because the pin and address are stored as soon as
        // they are placed. Closing also fires the dismiss listener that stops location updates.
        final Button buttonSelectMapPosition = mapDialog.findViewById(R.id.buttonSelectMapPosition);
        buttonSelectMapPosition.setOnClickListener(view -> {
            mapDialog.dismiss();
        });

        final ImageButton buttonBackDialogMapView = mapDialog.findViewById(R.id.buttonBackDialogMapView);
        buttonBackDialogMapView.setOnClickListener(view -> {
            mapDialog.dismiss();
        });

        mapDialog.show();
    }

    /**
     * Inflates with a null parent and then attaches the overlay to the window's root view, so it
     * covers the whole screen, not only the content area.
     */
    public void showProgressDialog() {
        if(!isProgressShowing) {
            isProgressShowing = true;
            LayoutInflater inflater = getLayoutInflater();
            ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
            progressView = (ViewGroup) inflater.inflate(R.layout.progressbar_layout, null);
            rootView.addView(progressView);
        }
    }

    /**
     * Removes the stored overlay and clears the flag so a later showProgressDialog can add a new
     * one.
     */
    public void hideProgressDialog() {
        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
        rootView.removeView(progressView);
        isProgressShowing = false;
    }
}

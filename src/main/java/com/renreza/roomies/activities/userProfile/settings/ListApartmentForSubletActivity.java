/*
 * Lets a member of an apartment list it for sublet, with a number of free spots and one of up to
 * five rooms, or remove an existing listing. setupView starts three one-shot Realtime Database
 * reads, each keyed by the apartment id held in shared preferences: the apartment node, its rooms
 * and the users who belong to it. The room read fills listRooms, which then drives the row names,
 * the hidden cards, the per-room roommate counts and the preselected radio button. The apartment
 * read picks which card shows and sets the action button's label. That label later chooses between
 * subletApartment and removeListing, and each of these confirms in a dialog and then writes four
 * child fields of the apartment node one after another.
 */
package com.renreza.roomies.activities.userProfile.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renreza.roomies.R;
import com.renreza.roomies.models.Apartment;
import com.renreza.roomies.models.Room;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.Constants;
import com.renreza.roomies.util.InputFilterMinMax;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Screen whose rows are addressed by position: index i in radioButtons, numberOfRoommatesTextViews
 * and listRooms all refer to the same room row, from 0 for the first card to 4 for the fifth.
 */
public class ListApartmentForSubletActivity extends AppCompatActivity {

    Toolbar toolbar;
    /**
     * Set by showProgressDialog and cleared by hideProgressDialog. It stops a second overlay from
     * being added while one is already attached. There is no counter, so a single hide removes the
     * overlay even if other loads are still pending.
     */
    protected boolean isProgressShowing = false;
    /**
     * The overlay currently attached to the window root, kept so hideProgressDialog can remove
     * that exact view.
     */
    ViewGroup progressView;
    Menu toolbarMenu;
    Context mContext;

    CardView
            listApartmentForSubletApartmentIsListedCardView,
            listApartmentForSubletMainCardView,
            listApartmentForSubletFirstRoomCardView,
            listApartmentForSubletSecondRoomCardView,
            listApartmentForSubletThirdRoomCardView,
            listApartmentForSubletFourthRoomCardView,
            listApartmentForSubletFifthRoomCardView;

    Button
            listApartmentForSubletCancelButton,
            listApartmentForSubletSubletApartmentButton;

    EditText
            listApartmentForSubletNumberOfFreeSpotsEditText;

    RadioButton
            listApartmentForSubletFirstRoomRadioButton,
            listApartmentForSubletSecondRoomRadioButton,
            listApartmentForSubletThirdRoomRadioButton,
            listApartmentForSubletFourthRoomRadioButton,
            listApartmentForSubletFifthRoomRadioButton;

    TextView
            listApartmentForSubletFirstRoomRoomNameTextView,
            listApartmentForSubletSecondRoomRoomNameTextView,
            listApartmentForSubletThirdRoomRoomNameTextView,
            listApartmentForSubletFourthRoomRoomNameTextView,
            listApartmentForSubletFifthRoomRoomNameTextView,
            listApartmentForSubletFirstRoomNumberOfRoommatesValueTextView,
            listApartmentForSubletSecondRoomNumberOfRoommatesValueTextView,
            listApartmentForSubletThirdRoomNumberOfRoommatesValueTextView,
            listApartmentForSubletFourthRoomNumberOfRoommatesValueTextView,
            listApartmentForSubletFifthRoomNumberOfRoommatesValueTextView;

    /**
     * Snapshot of the apartment node from the read in setupView. Only its isListedForSublet flag
     * is used here, to pick the visible card and the button label.
     */
    Apartment currentApartment;

    FirebaseDatabase firebaseDatabase;
    /**
     * databaseReferenceApartment points at apartments/<apartmentId> and is assigned in setupView.
     * Both subletApartmentWithRoom and removeListing write through it, so they depend on setupView
     * having run first.
     */
    DatabaseReference databaseReferenceApartment, databaseReferenceRooms, databaseReferenceUsers;

    /**
     * Fixed order, first to fifth, filled in setupView. subletApartment and the preselect loop use
     * a position in this list as a room index.
     */
    ArrayList<RadioButton> radioButtons;
    /**
     * Same first-to-fifth order as radioButtons, so the roommate count for listRooms entry i goes
     * into entry i here.
     */
    ArrayList<TextView> numberOfRoommatesTextViews;
    /**
     * Rooms of the current apartment, in the order the snapshot yields its children. The size
     * decides how many cards stay visible and which select cases do anything.
     */
    ArrayList<Room> listRooms;
    /**
     * Users whose apartment id matches the current one. They are used only to count occupants per
     * room.
     */
    ArrayList<User> listRoommates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_apartment_for_sublet);

        mContext = this;
        // Tints the status bar for this screen before any views are set up.
        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");

        setupView();
    }

    public void setupView() {
        toolbar = findViewById(R.id.listApartmentForSubletToolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        // Back arrow in the toolbar goes through onBackPressed instead of calling finish directly.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        setToolbarTitle("List Apartment For Sublet");
        toolbarMenu = toolbar.getMenu();
        // Empties any menu items so this screen shows only the title and the back arrow.
        toolbarMenu.clear();

        // Fresh lists on each setupView call, so room rows from an earlier load never pile up in
        // listRooms.
        listRooms = new ArrayList<>();
        listRoommates = new ArrayList<>();
        numberOfRoommatesTextViews = new ArrayList<>();

        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReferenceRooms = firebaseDatabase.getReference("rooms");
        databaseReferenceUsers = firebaseDatabase.getReference("users");

        // The overlay covers all three reads below. Whichever callback runs hideProgressDialog
        // first removes it.
        showProgressDialog();
        // One-shot read of rooms/<apartmentId>. Each child becomes a Room, added in snapshot
        // order. The nested users read starts only after the rooms are known, because counting
        // needs listRooms.
        databaseReferenceRooms.child(SharedPreferenceUtilities.getApartmentId(mContext)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot snap : snapshot.getChildren()) {
                    Room room = snap.getValue(Room.class);
                    listRooms.add(room);
                }

                // A no-op if the overlay from the outer call is still attached. It adds the
                // overlay back if the apartment read already hid it.
                showProgressDialog();
                // Queries users whose apartment-id child equals the current apartment id, so only
                // this apartment's members come back.
                databaseReferenceUsers.orderByChild(Constants.KEY_APARTMENT_ID).equalTo(SharedPreferenceUtilities.getApartmentId(mContext)).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // Cleared so that a repeated callback recounts from scratch instead of
                        // adding users twice.
                        listRoommates.clear();
                        // With no matching users the branch is skipped, and the count text views
                        // keep whatever the layout gave them.
                        if (snapshot.exists()) {
                            for (DataSnapshot snap : snapshot.getChildren()) {
                                User user = snap.getValue(User.class);
                                listRoommates.add(user);
                            }

                            // Count roommates per room
                            for (int i = 0; i < listRooms.size(); i++) {
                                // For each room, counts the users whose roomId matches it and
                                // writes the total into the count view at the same index. For
                                // example, rooms [A, B] and users in A, A and B give "2" and "1".
                                String roomId = listRooms.get(i).roomId;
                                int count = 0;
                                for (int j = 0; j < listRoommates.size(); j++) {
                                    if (listRoommates.get(j).roomId.equals(roomId)) {
                                        count++;
                                    }
                                }
                                numberOfRoommatesTextViews.get(i).setText(String.valueOf(count));
                            }
                        }

                        hideProgressDialog();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        hideProgressDialog();
                    }
                });

                // Names the first n rows and hides cards n+1 to 5. Sizes outside 1 to 5 match no
                // case, so no names are set and all five cards stay visible.
                switch (listRooms.size()) {
                    case 1:
                        listApartmentForSubletFirstRoomRoomNameTextView.setText(listRooms.get(0).roomName);

                        listApartmentForSubletSecondRoomCardView.setVisibility(View.GONE);
                        listApartmentForSubletThirdRoomCardView.setVisibility(View.GONE);
                        listApartmentForSubletFourthRoomCardView.setVisibility(View.GONE);
                        listApartmentForSubletFifthRoomCardView.setVisibility(View.GONE);
                        break;

                    case 2:
                        listApartmentForSubletFirstRoomRoomNameTextView.setText(listRooms.get(0).roomName);
                        listApartmentForSubletSecondRoomRoomNameTextView.setText(listRooms.get(1).roomName);

                        listApartmentForSubletThirdRoomCardView.setVisibility(View.GONE);
                        listApartmentForSubletFourthRoomCardView.setVisibility(View.GONE);
                        listApartmentForSubletFifthRoomCardView.setVisibility(View.GONE);
                        break;

                    case 3:
                        listApartmentForSubletFirstRoomRoomNameTextView.setText(listRooms.get(0).roomName);
                        listApartmentForSubletSecondRoomRoomNameTextView.setText(listRooms.get(1).roomName);
                        listApartmentForSubletThirdRoomRoomNameTextView.setText(listRooms.get(2).roomName);

                        listApartmentForSubletFourthRoomCardView.setVisibility(View.GONE);
                        listApartmentForSubletFifthRoomCardView.setVisibility(View.GONE);
                        break;

                    case 4:
                        listApartmentForSubletFirstRoomRoomNameTextView.setText(listRooms.get(0).roomName);
                        listApartmentForSubletSecondRoomRoomNameTextView.setText(listRooms.get(1).roomName);
                        listApartmentForSubletThirdRoomRoomNameTextView.setText(listRooms.get(2).roomName);
                        listApartmentForSubletFourthRoomRoomNameTextView.setText(listRooms.get(3).roomName);

                        listApartmentForSubletFifthRoomCardView.setVisibility(View.GONE);
                        break;

                    case 5:
                        listApartmentForSubletFirstRoomRoomNameTextView.setText(listRooms.get(0).roomName);
                        listApartmentForSubletSecondRoomRoomNameTextView.setText(listRooms.get(1).roomName);
                        listApartmentForSubletThirdRoomRoomNameTextView.setText(listRooms.get(2).roomName);
                        listApartmentForSubletFourthRoomRoomNameTextView.setText(listRooms.get(3).roomName);
                        listApartmentForSubletFifthRoomRoomNameTextView.setText(listRooms.get(4).roomName);
                        break;
                }

                // Preselect the user's own room
                String roomId = SharedPreferenceUtilities.getRoomId(mContext);
                // Checks the radio button at the index of the room whose id matches the stored
                // room id. No other button is unchecked here, and if no id matches, nothing is
                // checked.
                for (int i = 0; i < listRooms.size(); i++) {
                    if (roomId.equals(listRooms.get(i).roomId)) {
                        radioButtons.get(i).setChecked(true);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                hideProgressDialog();
            }
        });

        showProgressDialog();
        // Kept as a field because the sublet and remove writes reuse this same node reference
        // later.
        databaseReferenceApartment = firebaseDatabase.getReference("apartments").child(SharedPreferenceUtilities.getApartmentId(mContext));
        databaseReferenceApartment.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The listed flag drives both the visible card and the button label. The label is
                // the only state the click handler at the action button consults.
                currentApartment = snapshot.getValue(Apartment.class);

                if (currentApartment.isListedForSublet) {
                    listApartmentForSubletApartmentIsListedCardView.setVisibility(View.VISIBLE);
                    listApartmentForSubletMainCardView.setVisibility(View.GONE);
                    // This label text is compared verbatim in the button's click handler, so both
                    // strings must stay in step.
                    listApartmentForSubletSubletApartmentButton.setText("Remove Listing");
                }
                else {
                    listApartmentForSubletApartmentIsListedCardView.setVisibility(View.GONE);
                    listApartmentForSubletMainCardView.setVisibility(View.VISIBLE);
                    listApartmentForSubletSubletApartmentButton.setText("Sublet Apartment");
                }

                hideProgressDialog();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                hideProgressDialog();
            }
        });
            // The view lookups below run after the three reads are registered. The read callbacks
            // use these fields only when they run on the main thread after this method has
            // returned.
            listApartmentForSubletApartmentIsListedCardView = findViewById(R.id.listApartmentForSubletApartmentIsListedCardView);

            listApartmentForSubletMainCardView = findViewById(R.id.listApartmentForSubletMainCardView);
            // Hidden until the apartment read decides whether to show this card or the
            // already-listed card.
            listApartmentForSubletMainCardView.setVisibility(View.GONE);

                listApartmentForSubletCancelButton = findViewById(R.id.listApartmentForSubletCancelButton);
                listApartmentForSubletCancelButton.setOnClickListener(view -> finish());

                listApartmentForSubletSubletApartmentButton = findViewById(R.id.listApartmentForSubletSubletApartmentButton);
                // Dispatches on the current label set by the apartment read. Before that read
                // completes, the label matches neither string and a tap does nothing.
                listApartmentForSubletSubletApartmentButton.setOnClickListener(view -> {
                    if (listApartmentForSubletSubletApartmentButton.getText().toString().equals("Remove Listing")) {
                        removeListing();
                    }
                    else if (listApartmentForSubletSubletApartmentButton.getText().toString().equals("Sublet Apartment")) {
                        subletApartment();
                    }
                });

                listApartmentForSubletNumberOfFreeSpotsEditText = findViewById(R.id.listApartmentForSubletNumberOfFreeSpotsEditText);
                // Limits what can be typed into the free-spots field using the bounds 1 and 12.
                // subletApartment still checks for an empty value and a value above 0 on its own.
                listApartmentForSubletNumberOfFreeSpotsEditText.setFilters(new InputFilter[] { new InputFilterMinMax("1", "12") });

                // The card and the radio button of each row call the same select method, so
                // tapping anywhere on a row selects it.
                radioButtons = new ArrayList<>();
                listApartmentForSubletFirstRoomCardView = findViewById(R.id.listApartmentForSubletFirstRoomCardView);
                listApartmentForSubletFirstRoomCardView.setOnClickListener(view -> selectFirstRoom());

                listApartmentForSubletSecondRoomCardView = findViewById(R.id.listApartmentForSubletSecondRoomCardView);
                listApartmentForSubletSecondRoomCardView.setOnClickListener(view -> selectSecondRoom());

                listApartmentForSubletThirdRoomCardView= findViewById(R.id.listApartmentForSubletThirdRoomCardView);
                listApartmentForSubletThirdRoomCardView.setOnClickListener(view -> selectThirdRoom());

                listApartmentForSubletFourthRoomCardView = findViewById(R.id.listApartmentForSubletFourthRoomCardView);
                listApartmentForSubletFourthRoomCardView.setOnClickListener(view -> selectFourthRoom());

                listApartmentForSubletFifthRoomCardView = findViewById(R.id.listApartmentForSubletFifthRoomCardView);
                listApartmentForSubletFifthRoomCardView.setOnClickListener(view -> selectFifthRoom());

                listApartmentForSubletFirstRoomRadioButton = findViewById(R.id.listApartmentForSubletFirstRoomRadioButton);
                listApartmentForSubletFirstRoomRadioButton.setOnClickListener(view -> selectFirstRoom());

                listApartmentForSubletSecondRoomRadioButton = findViewById(R.id.listApartmentForSubletSecondRoomRadioButton);
                listApartmentForSubletSecondRoomRadioButton.setOnClickListener(view -> selectSecondRoom());

                listApartmentForSubletThirdRoomRadioButton = findViewById(R.id.listApartmentForSubletThirdRoomRadioButton);
                listApartmentForSubletThirdRoomRadioButton.setOnClickListener(view -> selectThirdRoom());

                listApartmentForSubletFourthRoomRadioButton = findViewById(R.id.listApartmentForSubletFourthRoomRadioButton);
                listApartmentForSubletFourthRoomRadioButton.setOnClickListener(view -> selectFourthRoom());

                listApartmentForSubletFifthRoomRadioButton = findViewById(R.id.listApartmentForSubletFifthRoomRadioButton);
                listApartmentForSubletFifthRoomRadioButton.setOnClickListener(view -> selectFifthRoom());

                // Insertion order fixes the row index used by the preselect loop and by
                // subletApartment.
                radioButtons.add(listApartmentForSubletFirstRoomRadioButton);
                radioButtons.add(listApartmentForSubletSecondRoomRadioButton);
                radioButtons.add(listApartmentForSubletThirdRoomRadioButton);
                radioButtons.add(listApartmentForSubletFourthRoomRadioButton);
                radioButtons.add(listApartmentForSubletFifthRoomRadioButton);

                listApartmentForSubletFirstRoomRoomNameTextView = findViewById(R.id.listApartmentForSubletFirstRoomRoomNameTextView);
                listApartmentForSubletSecondRoomRoomNameTextView = findViewById(R.id.listApartmentForSubletSecondRoomRoomNameTextView);
                listApartmentForSubletThirdRoomRoomNameTextView = findViewById(R.id.listApartmentForSubletThirdRoomRoomNameTextView);
                listApartmentForSubletFourthRoomRoomNameTextView = findViewById(R.id.listApartmentForSubletFourthRoomRoomNameTextView);
                listApartmentForSubletFifthRoomRoomNameTextView = findViewById(R.id.listApartmentForSubletFifthRoomRoomNameTextView);

                listApartmentForSubletFirstRoomNumberOfRoommatesValueTextView = findViewById(R.id.listApartmentForSubletFirstRoomNumberOfRoommatesValueTextView);
                listApartmentForSubletSecondRoomNumberOfRoommatesValueTextView = findViewById(R.id.listApartmentForSubletSecondRoomNumberOfRoommatesValueTextView);
                listApartmentForSubletThirdRoomNumberOfRoommatesValueTextView = findViewById(R.id.listApartmentForSubletThirdRoomNumberOfRoommatesValueTextView);
                listApartmentForSubletFourthRoomNumberOfRoommatesValueTextView = findViewById(R.id.listApartmentForSubletFourthRoomNumberOfRoommatesValueTextView);
                listApartmentForSubletFifthRoomNumberOfRoommatesValueTextView = findViewById(R.id.listApartmentForSubletFifthRoomNumberOfRoommatesValueTextView);

                // Insertion order must match radioButtons, because the roommate count loop writes
                // by room index.
                numberOfRoommatesTextViews.add(listApartmentForSubletFirstRoomNumberOfRoommatesValueTextView);
                numberOfRoommatesTextViews.add(listApartmentForSubletSecondRoomNumberOfRoommatesValueTextView);
                numberOfRoommatesTextViews.add(listApartmentForSubletThirdRoomNumberOfRoommatesValueTextView);
                numberOfRoommatesTextViews.add(listApartmentForSubletFourthRoomNumberOfRoommatesValueTextView);
                numberOfRoommatesTextViews.add(listApartmentForSubletFifthRoomNumberOfRoommatesValueTextView);
    }

    /**
     * The free-spots text must be non-empty and parse to a number above 0. After that, the first
     * checked radio button in order 0 to 4 picks the room. For example, "3" with the third row
     * checked calls subletApartmentWithRoom(2). If no button is checked, nothing happens and no
     * message is shown.
     */
    public void subletApartment() {
        if (!Utilities.isEmpty(listApartmentForSubletNumberOfFreeSpotsEditText.getText().toString()) &&
            Integer.parseInt(listApartmentForSubletNumberOfFreeSpotsEditText.getText().toString()) > 0) {
                if (radioButtons.get(0).isChecked()) {
                    subletApartmentWithRoom(0);
                }
                else if (radioButtons.get(1).isChecked()) {
                    subletApartmentWithRoom(1);
                }
                else if (radioButtons.get(2).isChecked()) {
                    subletApartmentWithRoom(2);
                }
                else if (radioButtons.get(3).isChecked()) {
                    subletApartmentWithRoom(3);
                }
                else if (radioButtons.get(4).isChecked()) {
                    subletApartmentWithRoom(4);
                }
        }
        else {
            Toast.makeText(mContext, "Please input a number of free spots greater than 0.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * number is the row index. It is used both as a radio index and as an index into listRooms. A
     * row with no room behind it, such as one checked in an apartment without rooms, does nothing.
     */
    public void subletApartmentWithRoom(final int number) {
        // Keeps listRooms.get(number) further down within range.
        if (number >= listRooms.size()) return;
        final AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.DatePickerDialog).create();
        dialog.setTitle("Confirm");
        dialog.setCancelable(false);
        dialog.setMessage("Are you sure you want to list this apartment for sublet?");
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", (dialogInterface, i) -> {
            showProgressDialog();
            // Read again when Yes is tapped, so the value saved is whatever the field holds at
            // confirmation time.
            final int freeSpots = Integer.parseInt(listApartmentForSubletNumberOfFreeSpotsEditText.getText().toString());
            // Four writes are chained through success listeners: listed flag, freeSpots,
            // freeRoomId, then freeRoomName. Each write starts only after the one before it
            // succeeds, and the toast and finish come only after all four succeed.
            databaseReferenceApartment.child("isListedForSublet").setValue(true).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    databaseReferenceApartment.child("freeSpots").setValue(freeSpots).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            String roomId = listRooms.get(number).roomId;
                            databaseReferenceApartment.child("freeRoomId").setValue(roomId).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void unused) {
                                    String roomName = listRooms.get(number).roomName;
                                    databaseReferenceApartment.child("freeRoomName").setValue(roomName).addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            hideProgressDialog();
                                            Toast.makeText(mContext, "Apartment successfully listed for sublet!", Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", (dialogInterface, i) -> dialogInterface.dismiss());
        dialog.show();
    }

    /**
     * The select methods keep exactly one row checked by hand: each checks its own button and
     * unchecks the others among the rows that the room count leaves visible. With 0 rooms or more
     * than 5, no case matches and nothing changes.
     */
    public void selectFirstRoom() {
        switch (listRooms.size()) {
            case 1:
                listApartmentForSubletFirstRoomRadioButton.setChecked(true);
                break;

            case 2:
                listApartmentForSubletFirstRoomRadioButton.setChecked(true);
                listApartmentForSubletSecondRoomRadioButton.setChecked(false);
                break;

            case 3:
                listApartmentForSubletFirstRoomRadioButton.setChecked(true);
                listApartmentForSubletSecondRoomRadioButton.setChecked(false);
                listApartmentForSubletThirdRoomRadioButton.setChecked(false);
                break;

            case 4:
                listApartmentForSubletFirstRoomRadioButton.setChecked(true);
                listApartmentForSubletSecondRoomRadioButton.setChecked(false);
                listApartmentForSubletThirdRoomRadioButton.setChecked(false);
                listApartmentForSubletFourthRoomRadioButton.setChecked(false);
                break;

            case 5:
                listApartmentForSubletFirstRoomRadioButton.setChecked(true);
                listApartmentForSubletSecondRoomRadioButton.setChecked(false);
                listApartmentForSubletThirdRoomRadioButton.setChecked(false);
                listApartmentForSubletFourthRoomRadioButton.setChecked(false);
                listApartmentForSubletFifthRoomRadioButton.setChecked(false);
                break;
        }
    }

    /**
     * Only sizes 2 to 5 are handled, because with one room the second card is hidden.
     */
    public void selectSecondRoom() {
        switch (listRooms.size()) {
            case 2:
                listApartmentForSubletFirstRoomRadioButton.setChecked(false);
                listApartmentForSubletSecondRoomRadioButton.setChecked(true);
                break;

            case 3:
                listApartmentForSubletFirstRoomRadioButton.setChecked(false);
                listApartmentForSubletSecondRoomRadioButton.setChecked(true);
                listApartmentForSubletThirdRoomRadioButton.setChecked(false);
                break;

            case 4:
                listApartmentForSubletFirstRoomRadioButton.setChecked(false);
                listApartmentForSubletSecondRoomRadioButton.setChecked(true);
                listApartmentForSubletThirdRoomRadioButton.setChecked(false);
                listApartmentForSubletFourthRoomRadioButton.setChecked(false);
                break;

            case 5:
                listApartmentForSubletFirstRoomRadioButton.setChecked(false);
                listApartmentForSubletSecondRoomRadioButton.setChecked(true);
                listApartmentForSubletThirdRoomRadioButton.setChecked(false);
                listApartmentForSubletFourthRoomRadioButton.setChecked(false);
                listApartmentForSubletFifthRoomRadioButton.setChecked(false);
                break;
        }
    }

    /**
     * Only sizes 3 to 5 are handled, because with fewer rooms the third card is hidden.
     */
    public void selectThirdRoom() {
        switch (listRooms.size()) {
            case 3:
                listApartmentForSubletFirstRoomRadioButton.setChecked(false);
                listApartmentForSubletSecondRoomRadioButton.setChecked(false);
                listApartmentForSubletThirdRoomRadioButton.setChecked(true);
                break;

            case 4:
                listApartmentForSubletFirstRoomRadioButton.setChecked(false);
                listApartmentForSubletSecondRoomRadioButton.setChecked(false);
                listApartmentForSubletThirdRoomRadioButton.setChecked(true);
                listApartmentForSubletFourthRoomRadioButton.setChecked(false);
                break;

            case 5:
                listApartmentForSubletFirstRoomRadioButton.setChecked(false);
                listApartmentForSubletSecondRoomRadioButton.setChecked(false);
                listApartmentForSubletThirdRoomRadioButton.setChecked(true);
                listApartmentForSubletFourthRoomRadioButton.setChecked(false);
                listApartmentForSubletFifthRoomRadioButton.setChecked(false);
                break;
        }
    }

    /**
     * Only sizes 4 and 5 are handled, because with fewer rooms the fourth card is hidden.
     */
    public void selectFourthRoom() {
        switch (listRooms.size()) {
            case 4:
                listApartmentForSubletFirstRoomRadioButton.setChecked(false);
                listApartmentForSubletSecondRoomRadioButton.setChecked(false);
                listApartmentForSubletThirdRoomRadioButton.setChecked(false);
                listApartmentForSubletFourthRoomRadioButton.setChecked(true);
                break;

            case 5:
                listApartmentForSubletFirstRoomRadioButton.setChecked(false);
                listApartmentForSubletSecondRoomRadioButton.setChecked(false);
                listApartmentForSubletThirdRoomRadioButton.setChecked(false);
                listApartmentForSubletFourthRoomRadioButton.setChecked(true);
                listApartmentForSubletFifthRoomRadioButton.setChecked(false);
                break;
        }
    }

    /**
     * Unlike the other select methods, this one does not check the room count and always sets all
     * five buttons.
     */
    public void selectFifthRoom() {
        listApartmentForSubletFirstRoomRadioButton.setChecked(false);
        listApartmentForSubletSecondRoomRadioButton.setChecked(false);
        listApartmentForSubletThirdRoomRadioButton.setChecked(false);
        listApartmentForSubletFourthRoomRadioButton.setChecked(false);
        listApartmentForSubletFifthRoomRadioButton.setChecked(true);
    }

    /**
     * Reverses a listing with its own chain of writes. freeSpots goes to 0, the listed flag to
     * false, and the free room id and name to empty strings. Each write waits for the previous
     * success, and the toast and finish run only after the last one succeeds.
     */
    public void removeListing() {
        final AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.DatePickerDialog).create();
        dialog.setTitle("Confirm");
        dialog.setCancelable(false);
        dialog.setMessage("Are you sure you want to remove this apartment listing?");
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", (dialogInterface, i) -> {
            showProgressDialog();
            databaseReferenceApartment.child("freeSpots").setValue(0).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    databaseReferenceApartment.child("isListedForSublet").setValue(false).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            databaseReferenceApartment.child("freeRoomId").setValue("").addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void unused) {
                                    databaseReferenceApartment.child("freeRoomName").setValue("").addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            hideProgressDialog();
                                            Toast.makeText(mContext, "Listing removed successfully!", Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", (dialogInterface, i) -> dialogInterface.dismiss());
        dialog.show();
    }

    public void setToolbarTitle(String title) {
        // Throws if the activity has no support action bar. setupView calls this only after
        // setSupportActionBar has installed the toolbar.
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Inflates the progress layout and attaches it to the window's root view, so it overlays the
     * whole screen. The view is stored in progressView for removal later.
     */
    public void showProgressDialog(){
        if (!isProgressShowing) {
            isProgressShowing = true;

            LayoutInflater layoutInflater = getLayoutInflater();
            ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.progressbar_layout, null);

            ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
            rootView.addView(viewGroup);

            this.progressView = viewGroup;
        }
    }

    /**
     * Removes whichever overlay progressView holds and resets the flag. It is called from every
     * callback whether or not an overlay is showing, so a later showProgressDialog can attach a
     * new one.
     */
    public void hideProgressDialog() {
        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
        rootView.removeView(progressView);
        isProgressShowing = false;
    }
}

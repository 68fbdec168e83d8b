/*
 * Lets the signed-in user move to another room of their apartment by choosing one of up to five
 * card slots and confirming. onCreate starts a one-time read of the apartment's rooms. When that
 * read returns, it starts a second read of all users with the same apartment id to count the
 * people in each room. setupView binds the cards, radio buttons and text views into lists that
 * line up by index, so slot i on screen, radioButtons.get(i), numberOfRoommatesTextViews.get(i)
 * and listRooms.get(i) all describe the same room. The switch button passes the first checked slot
 * to saveSelectedRoom, which writes the choice to the user's database node and then to shared
 * preferences, while a flag-guarded overlay covers the screen during pending reads and writes.
 */
package com.renreza.roomies.activities.userProfile.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renreza.roomies.R;
import com.renreza.roomies.models.Room;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.Constants;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.util.ArrayList;
import java.util.Objects;

public class SwitchRoomActivity extends AppCompatActivity {
    Context mContext;
    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReferenceRooms, databaseReferenceUsers, databaseReferenceCurrentUser;

    Toolbar toolbar;
    Menu toolbarMenu;

    CardView switchRoomFirstRoomCardView, switchRoomSecondRoomCardView, switchRoomThirdRoomCardView,
            switchRoomFourthRoomCardView, switchRoomFifthRoomCardView;

    RadioButton switchRoomFirstRoomRadioButton, switchRoomSecondRoomRadioButton, switchRoomThirdRoomRadioButton,
            switchRoomFourthRoomRadioButton, switchRoomFifthRoomRadioButton;

    TextView switchRoomFirstRoomRoomNameTextView, switchRoomSecondRoomRoomNameTextView,
            switchRoomThirdRoomRoomNameTextView, switchRoomFourthRoomRoomNameTextView, switchRoomFifthRoomRoomNameTextView,
            switchRoomFirstRoomNumberOfRoommatesValueTextView, switchRoomSecondRoomNumberOfRoommatesValueTextView,
            switchRoomThirdRoomNumberOfRoommatesValueTextView, switchRoomFourthRoomNumberOfRoommatesValueTextView,
            switchRoomFifthRoomNumberOfRoommatesValueTextView;

    Button switchRoomCancelButton, switchRoomSwitchButton;

    /**
     * Rooms of the current apartment, in the order the snapshot returns its children. Index i here
     * is slot i on screen. It is filled once in the rooms callback and never cleared.
     */
    ArrayList<Room> listRooms;
    /**
     * The five slot radio buttons in slot order. They are created in setupView, and the rooms
     * callback and the switch button both index into them.
     */
    ArrayList<RadioButton> radioButtons;
    /**
     * Roommate-count views in slot order, filled in setupView. The users callback writes to them
     * by room index.
     */
    ArrayList<TextView> numberOfRoommatesTextViews;
    /**
     * Every user whose apartment id matches the current one. It is cleared before each refill so
     * the counts are not doubled.
     */
    ArrayList<User> listRoommates;

    /**
     * Guards showProgressDialog so that only one overlay is added at a time. hideProgressDialog
     * resets it.
     */
    protected boolean isProgressShowing = false;
    ViewGroup progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_room);

        mContext = this;
        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");

        listRooms = new ArrayList<>();
        listRoommates = new ArrayList<>();
        numberOfRoommatesTextViews = new ArrayList<>();
        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReferenceRooms = firebaseDatabase.getReference("rooms");
        databaseReferenceUsers = firebaseDatabase.getReference("users");
        // The signed-in user's node, keyed by the UID held in shared preferences. saveSelectedRoom
        // writes the new room id and name under it.
        databaseReferenceCurrentUser = firebaseDatabase.getReference("users").child(SharedPreferenceUtilities.getUID(mContext));

        // The overlay stays up until the users query answers or one of the two reads is cancelled.
        showProgressDialog();

        // Reads rooms/<apartment id> once and maps each child to a Room. The callback uses radio
        // buttons and text views that setupView looks up, and setupView is called at the end of
        // onCreate.
        databaseReferenceRooms.child(SharedPreferenceUtilities.getApartmentId(mContext)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Room room;
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    room = dataSnapshot.getValue(Room.class);
                    listRooms.add(room);
                }

                // This read starts only after the rooms are known, because counts are written by
                // room index. It selects the users whose apartment-id field equals the current
                // apartment id.
                databaseReferenceUsers.orderByChild(Constants.KEY_APARTMENT_ID).equalTo(SharedPreferenceUtilities.getApartmentId(mContext)).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        listRoommates.clear();
                        // With no matching users, the count views keep what the layout shows, but
                        // the overlay is still hidden below.
                        if (snapshot.exists()) {
                            User user;
                            for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                                user = dataSnapshot.getValue(User.class);
                                listRoommates.add(user);
                            }

                            String roomId;
                            int numberOfRoommates;
                            // For each room, scans all roommates for a matching roomId. For
                            // example, rooms r1 and r2 with users in r1, r1 and r2 give 2 in slot
                            // 0 and 1 in slot 1.
                            for (int i = 0; i < listRooms.size(); i++) {
                                roomId = listRooms.get(i).roomId;

                                numberOfRoommates = 0;
                                for (int j = 0; j < listRoommates.size(); j++) {
                                    if (listRoommates.get(j).roomId.equals(roomId)) {
                                        numberOfRoommates += 1;
                                    }
                                }
                                numberOfRoommatesTextViews.get(i).setText(String.valueOf(numberOfRoommates));
                            }
                        }

                        // On a successful load this is the only place the overlay is removed, and
                        // it runs whether or not any users matched.
                        hideProgressDialog();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        hideProgressDialog();
                    }
                });

                // Names the first n slots and hides the cards after slot n. With 3 rooms, for
                // example, cards four and five become GONE. A size outside 1 to 5 matches no case,
                // so no card is named or hidden.
                switch (listRooms.size()) {
                    case 1:
                        switchRoomFirstRoomRoomNameTextView.setText(listRooms.get(0).roomName);
                        switchRoomSecondRoomCardView.setVisibility(View.GONE);
                        switchRoomThirdRoomCardView.setVisibility(View.GONE);
                        switchRoomFourthRoomCardView.setVisibility(View.GONE);
                        switchRoomFifthRoomCardView.setVisibility(View.GONE);
                        break;
                    case 2:
                        switchRoomFirstRoomRoomNameTextView.setText(listRooms.get(0).roomName);
                        switchRoomSecondRoomRoomNameTextView.setText(listRooms.get(1).roomName);
                        switchRoomThirdRoomCardView.setVisibility(View.GONE);
                        switchRoomFourthRoomCardView.setVisibility(View.GONE);
                        switchRoomFifthRoomCardView.setVisibility(View.GONE);
                        break;
                    case 3:
                        switchRoomFirstRoomRoomNameTextView.setText(listRooms.get(0).roomName);
                        switchRoomSecondRoomRoomNameTextView.setText(listRooms.get(1).roomName);
                        switchRoomThirdRoomRoomNameTextView.setText(listRooms.get(2).roomName);
                        switchRoomFourthRoomCardView.setVisibility(View.GONE);
                        switchRoomFifthRoomCardView.setVisibility(View.GONE);
                        break;
                    case 4:
                        switchRoomFirstRoomRoomNameTextView.setText(listRooms.get(0).roomName);
                        switchRoomSecondRoomRoomNameTextView.setText(listRooms.get(1).roomName);
                        switchRoomThirdRoomRoomNameTextView.setText(listRooms.get(2).roomName);
                        switchRoomFourthRoomRoomNameTextView.setText(listRooms.get(3).roomName);
                        switchRoomFifthRoomCardView.setVisibility(View.GONE);
                        break;
                    case 5:
                        switchRoomFirstRoomRoomNameTextView.setText(listRooms.get(0).roomName);
                        switchRoomSecondRoomRoomNameTextView.setText(listRooms.get(1).roomName);
                        switchRoomThirdRoomRoomNameTextView.setText(listRooms.get(2).roomName);
                        switchRoomFourthRoomRoomNameTextView.setText(listRooms.get(3).roomName);
                        switchRoomFifthRoomRoomNameTextView.setText(listRooms.get(4).roomName);
                        break;
                }

                // Pre-checks the slot of the room stored in preferences, so the current room shows
                // as selected. If no room id matches, nothing is checked and the switch button
                // does nothing until a slot is picked.
                String roomId = SharedPreferenceUtilities.getRoomId(mContext);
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
        setupView();
    }

    /**
     * Binds the toolbar and the five slots. Each card and its radio button route to the same
     * select method, so tapping either one has the same effect.
     */
    public void setupView() {
        toolbar = findViewById(R.id.switchRoomToolbar);
        // setSupportActionBar must come before setToolbarTitle, because that method requires a
        // non-null support action bar.
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        setToolbarTitle("Switch Room");
        toolbarMenu = toolbar.getMenu();
        // Clearing the menu leaves the toolbar with only the back arrow and the title.
        toolbarMenu.clear();

        // Created here rather than in onCreate; the rooms callback indexes into it by slot.
        radioButtons = new ArrayList<>();
        switchRoomFirstRoomCardView = findViewById(R.id.switchRoomFirstRoomCardView);
        switchRoomFirstRoomCardView.setOnClickListener(view -> selectFirstRoom());
        switchRoomSecondRoomCardView = findViewById(R.id.switchRoomSecondRoomCardView);
        switchRoomSecondRoomCardView.setOnClickListener(view -> selectSecondRoom());
        switchRoomThirdRoomCardView = findViewById(R.id.switchRoomThirdRoomCardView);
        switchRoomThirdRoomCardView.setOnClickListener(view -> selectThirdRoom());
        switchRoomFourthRoomCardView = findViewById(R.id.switchRoomFourthRoomCardView);
        switchRoomFourthRoomCardView.setOnClickListener(view -> selectFourthRoom());
        switchRoomFifthRoomCardView = findViewById(R.id.switchRoomFifthRoomCardView);
        switchRoomFifthRoomCardView.setOnClickListener(view -> selectFifthRoom());

        switchRoomFirstRoomRadioButton = findViewById(R.id.switchRoomFirstRoomRadioButton);
        switchRoomFirstRoomRadioButton.setOnClickListener(view -> selectFirstRoom());
        switchRoomSecondRoomRadioButton = findViewById(R.id.switchRoomSecondRoomRadioButton);
        switchRoomSecondRoomRadioButton.setOnClickListener(view -> selectSecondRoom());
        switchRoomThirdRoomRadioButton = findViewById(R.id.switchRoomThirdRoomRadioButton);
        switchRoomThirdRoomRadioButton.setOnClickListener(view -> selectThirdRoom());
        switchRoomFourthRoomRadioButton = findViewById(R.id.switchRoomFourthRoomRadioButton);
        switchRoomFourthRoomRadioButton.setOnClickListener(view -> selectFourthRoom());
        switchRoomFifthRoomRadioButton = findViewById(R.id.switchRoomFifthRoomRadioButton);
        switchRoomFifthRoomRadioButton.setOnClickListener(view -> selectFifthRoom());

        // The order of these adds defines slot indices 0 to 4, matching listRooms and the order
        // the switch button checks.
        radioButtons.add(switchRoomFirstRoomRadioButton);
        radioButtons.add(switchRoomSecondRoomRadioButton);
        radioButtons.add(switchRoomThirdRoomRadioButton);
        radioButtons.add(switchRoomFourthRoomRadioButton);
        radioButtons.add(switchRoomFifthRoomRadioButton);

        switchRoomFirstRoomRoomNameTextView = findViewById(R.id.switchRoomFirstRoomRoomNameTextView);
        switchRoomSecondRoomRoomNameTextView = findViewById(R.id.switchRoomSecondRoomRoomNameTextView);
        switchRoomThirdRoomRoomNameTextView = findViewById(R.id.switchRoomThirdRoomRoomNameTextView);
        switchRoomFourthRoomRoomNameTextView = findViewById(R.id.switchRoomFourthRoomRoomNameTextView);
        switchRoomFifthRoomRoomNameTextView = findViewById(R.id.switchRoomFifthRoomRoomNameTextView);

        switchRoomFirstRoomNumberOfRoommatesValueTextView = findViewById(R.id.switchRoomFirstRoomNumberOfRoommatesValueTextView);
        switchRoomSecondRoomNumberOfRoommatesValueTextView = findViewById(R.id.switchRoomSecondRoomNumberOfRoommatesValueTextView);
        switchRoomThirdRoomNumberOfRoommatesValueTextView = findViewById(R.id.switchRoomThirdRoomNumberOfRoommatesValueTextView);
        switchRoomFourthRoomNumberOfRoommatesValueTextView = findViewById(R.id.switchRoomFourthRoomNumberOfRoommatesValueTextView);
        switchRoomFifthRoomNumberOfRoommatesValueTextView = findViewById(R.id.switchRoomFifthRoomNumberOfRoommatesValueTextView);

        numberOfRoommatesTextViews.add(switchRoomFirstRoomNumberOfRoommatesValueTextView);
        numberOfRoommatesTextViews.add(switchRoomSecondRoomNumberOfRoommatesValueTextView);
        numberOfRoommatesTextViews.add(switchRoomThirdRoomNumberOfRoommatesValueTextView);
        numberOfRoommatesTextViews.add(switchRoomFourthRoomNumberOfRoommatesValueTextView);
        numberOfRoommatesTextViews.add(switchRoomFifthRoomNumberOfRoommatesValueTextView);

        switchRoomCancelButton = findViewById(R.id.switchRoomCancelButton);
        // Cancel closes the screen without writing anything.
        switchRoomCancelButton.setOnClickListener(view -> finish());
        switchRoomSwitchButton = findViewById(R.id.switchRoomSwitchButton);
        // Saves the lowest-index checked slot; if no slot is checked, the click does nothing. The
        // select methods uncheck the other slots that have rooms, so normally only one is checked.
        switchRoomSwitchButton.setOnClickListener(view -> {
            if (radioButtons.get(0).isChecked()) saveSelectedRoom(0);
            else if (radioButtons.get(1).isChecked()) saveSelectedRoom(1);
            else if (radioButtons.get(2).isChecked()) saveSelectedRoom(2);
            else if (radioButtons.get(3).isChecked()) saveSelectedRoom(3);
            else if (radioButtons.get(4).isChecked()) saveSelectedRoom(4);
        });
    }

    /**
     * number is the slot index, 0 to 4. A slot with no room behind it, such as a radio button
     * that checked itself in an apartment without rooms, does nothing.
     */
    public void saveSelectedRoom(int number) {
        if (number >= listRooms.size()) return;
        // The dialog is not cancelable, so only Yes or No can close it.
        final AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.DatePickerDialog).create();
        alertDialog.setTitle("Confirm");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Are you sure you want to switch the room you're in?");
        // On Yes the overlay covers the screen until the room-name write succeeds or fails.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", (dialog, which) -> {
            showProgressDialog();
            // This write is not awaited. Only the room-name write below drives updating the
            // preferences, hiding the overlay, the toast and closing the screen. If that write
            // fails, the overlay goes, an error shows and the preferences keep the old room.
            databaseReferenceCurrentUser.child(Constants.KEY_ROOM_ID).setValue(listRooms.get(number).roomId);
            databaseReferenceCurrentUser.child(Constants.KEY_ROOM_NAME).setValue(listRooms.get(number).roomName)
                    .addOnSuccessListener(v -> {
                        // Preferences change only after the database accepts the name, so on the
                        // next visit onCreate pre-checks the room the server holds.
                        SharedPreferenceUtilities.setRoomId(listRooms.get(number).roomId, mContext);
                        SharedPreferenceUtilities.setRoomName(listRooms.get(number).roomName, mContext);
                        hideProgressDialog();
                        Toast.makeText(mContext, "Successfully switched room!", Toast.LENGTH_SHORT).show();
                        // finish plays the slide transition set in the override below.
                        finish();
                    })
                    .addOnFailureListener(e -> {
                        hideProgressDialog();
                        Toast.makeText(mContext, "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
                    });
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * Checks slot 0 and unchecks the other slots that have a room. Slots after the room count are
     * hidden and left alone. With no rooms loaded (size 0) no case matches and nothing changes.
     */
    public void selectFirstRoom() {
        switch (listRooms.size()) {
            case 1:
                switchRoomFirstRoomRadioButton.setChecked(true);
                break;
            case 2:
                switchRoomFirstRoomRadioButton.setChecked(true);
                switchRoomSecondRoomRadioButton.setChecked(false);
                break;
            case 3:
                switchRoomFirstRoomRadioButton.setChecked(true);
                switchRoomSecondRoomRadioButton.setChecked(false);
                switchRoomThirdRoomRadioButton.setChecked(false);
                break;
            case 4:
                switchRoomFirstRoomRadioButton.setChecked(true);
                switchRoomSecondRoomRadioButton.setChecked(false);
                switchRoomThirdRoomRadioButton.setChecked(false);
                switchRoomFourthRoomRadioButton.setChecked(false);
                break;
            case 5:
                switchRoomFirstRoomRadioButton.setChecked(true);
                switchRoomSecondRoomRadioButton.setChecked(false);
                switchRoomThirdRoomRadioButton.setChecked(false);
                switchRoomFourthRoomRadioButton.setChecked(false);
                switchRoomFifthRoomRadioButton.setChecked(false);
                break;
        }
    }

    /**
     * Same pattern for slot 1. With fewer than two rooms no case matches and nothing changes,
     * because the second card is hidden in that case.
     */
    public void selectSecondRoom() {
        switch (listRooms.size()) {
            case 2:
                switchRoomFirstRoomRadioButton.setChecked(false);
                switchRoomSecondRoomRadioButton.setChecked(true);
                break;
            case 3:
                switchRoomFirstRoomRadioButton.setChecked(false);
                switchRoomSecondRoomRadioButton.setChecked(true);
                switchRoomThirdRoomRadioButton.setChecked(false);
                break;
            case 4:
                switchRoomFirstRoomRadioButton.setChecked(false);
                switchRoomSecondRoomRadioButton.setChecked(true);
                switchRoomThirdRoomRadioButton.setChecked(false);
                switchRoomFourthRoomRadioButton.setChecked(false);
                break;
            case 5:
                switchRoomFirstRoomRadioButton.setChecked(false);
                switchRoomSecondRoomRadioButton.setChecked(true);
                switchRoomThirdRoomRadioButton.setChecked(false);
                switchRoomFourthRoomRadioButton.setChecked(false);
                switchRoomFifthRoomRadioButton.setChecked(false);
                break;
        }
    }

    /**
     * Same pattern for slot 2. It acts only with three to five rooms and unchecks the other slots
     * that have rooms.
     */
    public void selectThirdRoom() {
        switch (listRooms.size()) {
            case 3:
                switchRoomFirstRoomRadioButton.setChecked(false);
                switchRoomSecondRoomRadioButton.setChecked(false);
                switchRoomThirdRoomRadioButton.setChecked(true);
                break;
            case 4:
                switchRoomFirstRoomRadioButton.setChecked(false);
                switchRoomSecondRoomRadioButton.setChecked(false);
                switchRoomThirdRoomRadioButton.setChecked(true);
                switchRoomFourthRoomRadioButton.setChecked(false);
                break;
            case 5:
                switchRoomFirstRoomRadioButton.setChecked(false);
                switchRoomSecondRoomRadioButton.setChecked(false);
                switchRoomThirdRoomRadioButton.setChecked(true);
                switchRoomFourthRoomRadioButton.setChecked(false);
                switchRoomFifthRoomRadioButton.setChecked(false);
                break;
        }
    }

    /**
     * Same pattern for slot 3. It acts only with four or five rooms.
     */
    public void selectFourthRoom() {
        switch (listRooms.size()) {
            case 4:
                switchRoomFirstRoomRadioButton.setChecked(false);
                switchRoomSecondRoomRadioButton.setChecked(false);
                switchRoomThirdRoomRadioButton.setChecked(false);
                switchRoomFourthRoomRadioButton.setChecked(true);
                break;
            case 5:
                switchRoomFirstRoomRadioButton.setChecked(false);
                switchRoomSecondRoomRadioButton.setChecked(false);
                switchRoomThirdRoomRadioButton.setChecked(false);
                switchRoomFourthRoomRadioButton.setChecked(true);
                switchRoomFifthRoomRadioButton.setChecked(false);
                break;
        }
    }

    /**
     * Like the others, it changes nothing unless there are five rooms: with no rooms (or before
     * they load) the fifth card is still visible.
     */
    public void selectFifthRoom() {
        if (listRooms.size() != 5) return;
        switchRoomFirstRoomRadioButton.setChecked(false);
        switchRoomSecondRoomRadioButton.setChecked(false);
        switchRoomThirdRoomRadioButton.setChecked(false);
        switchRoomFourthRoomRadioButton.setChecked(false);
        switchRoomFifthRoomRadioButton.setChecked(true);
    }

    /**
     * Throws NullPointerException if no support action bar has been set, which is why setupView
     * calls setSupportActionBar first.
     */
    public void setToolbarTitle(String title) {
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    /**
     * The cancel button and a successful switch both close the screen through here, so each of
     * them plays the slide-left and slide-right transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Inflates a fresh overlay and adds it on top of the window's root view. The flag stops a
     * second call from stacking another overlay, which hide could not remove because only the
     * latest overlay is kept in progressView.
     */
    public void showProgressDialog() {
        if (!isProgressShowing) {
            isProgressShowing = true;
            progressView = (ViewGroup) getLayoutInflater().inflate(R.layout.progressbar_layout, null);

            ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
            rootView.addView(progressView);
        }
    }

    /**
     * Removes the overlay last added and clears the flag, so a later show adds a new one. Both
     * reads' outcomes and the failed or successful write all end here.
     */
    public void hideProgressDialog() {
        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
        rootView.removeView(progressView);
        isProgressShowing = false;
    }
}

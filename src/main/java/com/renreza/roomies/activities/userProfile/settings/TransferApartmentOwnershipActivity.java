/*
 * Lets the current user pick another member of their apartment and make that member the
 * apartment's responsible user. onCreate builds the toolbar and buttons, then reads the users
 * whose apartmentId matches the stored apartment id, skipping the current user. For each roommate
 * found, a second one-time read fetches their room so that a row with their name, room name and a
 * radio button can be added. The shared click listener makes the radio buttons behave as a single
 * choice. After confirmation, the Transfer button writes the chosen roommate's userId to the
 * apartment's responsibleUserId. An overlay view, guarded by isProgressShowing, covers the screen
 * while reads and the write are in flight.
 */
package com.renreza.roomies.activities.userProfile.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renreza.roomies.R;
import com.renreza.roomies.models.Room;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.util.ArrayList;
import java.util.Objects;

public class TransferApartmentOwnershipActivity extends AppCompatActivity {

    Context mContext;
    /**
     * roommateNames, roomNames and roommateRadioButtons grow together, one entry per row, in the
     * order rows are added, so index k in each refers to the same row.
     */
    ArrayList<String> roommateNames;
    ArrayList<String> roomNames;
    ArrayList<RadioButton> roommateRadioButtons;
    /**
     * Apartment members other than the current user, in query result order; each radio button's
     * tag is an index into this list.
     */
    ArrayList<User> listRoommates;
    View.OnClickListener radioButtonClickListener;
    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReferenceApartment, databaseReferenceRoommates, databaseReferenceRooms;
    Toolbar toolbar;
    Menu toolbarMenu;
    Button transferApartmentOwnershipTransferButton, transferApartmentOwnershipCancelButton;
    TextView transferApartmentOwnershipNoRoommatesLabelTextView;
    ViewGroup progressView;
    /**
     * True while progressView is attached to the root view; it stops showProgressDialog from
     * adding a second overlay.
     */
    protected boolean isProgressShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_apartment_ownership);

        mContext = this;
        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");

        // Created before getRoommates runs, because its callback clears and fills this list.
        listRoommates = new ArrayList<>();

        // Must run before getRoommates, since the read callbacks use the label, the Transfer
        // button and the lists that setupView assigns.
        setupView();

        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReferenceRoommates = firebaseDatabase.getReference("users");
        databaseReferenceApartment = firebaseDatabase.getReference("apartments");
        // Rooms are stored under the apartment id and then the room id, so showRoommates looks
        // each one up with child(roommate.roomId).
        databaseReferenceRooms = firebaseDatabase.getReference("rooms").child(SharedPreferenceUtilities.getApartmentId(mContext));

        getRoommates();
    }

    public void getRoommates() {
        showProgressDialog();
        // One-time query that returns only users whose apartmentId child equals the stored
        // apartment id.
        databaseReferenceRoommates.orderByChild("apartmentId").equalTo(SharedPreferenceUtilities.getApartmentId(mContext)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                listRoommates.clear();
                if (snapshot.exists()) {
                    for (DataSnapshot roommateSnapshot : snapshot.getChildren()) {
                        User roommate = roommateSnapshot.getValue(User.class);
                        if (!roommate.userId.equals(SharedPreferenceUtilities.getUID(mContext))) { // Skip the current user
                            listRoommates.add(roommate);
                        }
                    }

                    // If the current user is the only member, the snapshot exists but the list
                    // stays empty, so the no-roommates state is shown; showRoommates still runs,
                    // but its loop does nothing.
                    if (listRoommates.size() == 0) {
                        handleNoRoommatesFound();
                    } else {
                        transferApartmentOwnershipNoRoommatesLabelTextView.setVisibility(View.GONE);
                    }

                    showRoommates();

                } else { // If no users belong to the apartment
                    handleNoRoommatesFound();
                }
                hideProgressDialog();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Failed to read value
                hideProgressDialog();
                // On a failed read no rows are built, and the lists stay as they were.
                Toast.makeText(mContext, "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showRoommates() {
        showProgressDialog();
        for (int i = 0; i < listRoommates.size(); i++) {
            User roommate = listRoommates.get(i);
            // Inflated without a parent so the row can be attached to the LinearLayout later,
            // inside the room callback.
            ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(mContext).inflate(R.layout.list_item_transfer_apartment_ownership_roommates, null, false);

            // Copy of i that the callback can capture; it equals the roommate's index in
            // listRoommates, for example 2 for the third roommate.
            int tag = i;

            databaseReferenceRooms.child(roommate.roomId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // The room name is read from this Room once the lookup for the roommate's
                    // roomId answers.
                    Room room = snapshot.getValue(Room.class);

                    RadioButton button = ((RadioButton) layout.findViewById(R.id.listItemTransferApartmentOwnershipSelectRoommateRadioButton));
                    button.setTag(tag);
                    button.setOnClickListener(radioButtonClickListener);

                    TextView roommateNameView = ((TextView) layout.findViewById(R.id.listItemTransferApartmentOwnershipRoommateNameTextView));
                    roommateNameView.setText(roommate.fullName);
                    TextView roomNameView = ((TextView) layout.findViewById(R.id.listItemTransferApartmentOwnershipRoomNameTextView));
                    roomNameView.setText(room.roomName);

                    // The button, the name and the room name are appended together so the three
                    // lists stay aligned.
                    roommateRadioButtons.add(button);
                    roommateNames.add(roommateNameView.getText().toString());
                    roomNames.add(roomNameView.getText().toString());

                    ((LinearLayout) findViewById(R.id.transferApartmentOwnershipRoommatesLinearLayout)).addView(layout);

                    hideProgressDialog();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    hideProgressDialog();
                }
            });
        }
    }

    public void setupView() {
        toolbar = findViewById(R.id.transferApartmentOwnershipToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(v -> {
            onBackPressed();
        });
        setToolbarTitle("Transfer Apartment Ownership");
        toolbarMenu = toolbar.getMenu();
        toolbarMenu.clear();

        transferApartmentOwnershipNoRoommatesLabelTextView = findViewById(R.id.transferApartmentOwnershipNoRoommatesLabelTextView);

        transferApartmentOwnershipTransferButton = (Button) findViewById(R.id.transferApartmentOwnershipTransferButton);
        transferApartmentOwnershipTransferButton.setOnClickListener(v -> transferOwnership());

        transferApartmentOwnershipCancelButton = (Button) findViewById(R.id.transferApartmentOwnershipCancelButton);
        transferApartmentOwnershipCancelButton.setOnClickListener(v -> finish());

        roommateNames = new ArrayList<>();
        roomNames = new ArrayList<>();
        roommateRadioButtons = new ArrayList<>();
        // A click unchecks every button whose tag differs from the clicked button's tag, so the
        // clicked button is the only one left checked.
        radioButtonClickListener = v -> {
            for (int i = 0; i < roommateRadioButtons.size(); i++) {
                if (roommateRadioButtons.get(i).getTag() != v.getTag()) {
                    roommateRadioButtons.get(i).setChecked(false);
                }
            }
        };
    }

    public void transferOwnership() {
        // The dialog cannot be dismissed by tapping outside it or pressing back, so the user must
        // answer Yes or No.
        AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.DatePickerDialog).create();
        alertDialog.setTitle("Confirm");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Are you sure you want to transfer the ownership of this apartment?");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", (dialog, which) -> {
            showProgressDialog();
            // Uses the roommate of the first checked button, whose tag is its index in
            // listRoommates (rows are added in the order their room lookups answer).
            int selectedIndex = -1;
            for (int i = 0; i < roommateRadioButtons.size(); i++) {
                if (roommateRadioButtons.get(i).isChecked()) {
                    // getTag returns the Integer set in showRoommates, and the cast unboxes it
                    // back to the listRoommates index.
                    selectedIndex = (int) roommateRadioButtons.get(i).getTag();
                    break;
                }
            }
            // No roommate checked: ownership stays as it is.
            if (selectedIndex == -1) {
                hideProgressDialog();
                Toast.makeText(mContext, "Please select a roommate!", Toast.LENGTH_SHORT).show();
                return;
            }

            // Maps the tag back to a roommate; for example, tag 1 selects the second roommate
            // returned by the query, whatever the row's position on screen.
            String newApartmentResponsibleId = listRoommates.get(selectedIndex).userId;

            // Writes only the apartment's responsibleUserId field; the activity closes once the
            // write succeeds, and a failure shows an error.
            databaseReferenceApartment.child(SharedPreferenceUtilities.getApartmentId(mContext)).child("responsibleUserId").setValue(newApartmentResponsibleId).addOnSuccessListener(task -> {
                hideProgressDialog();
                Toast.makeText(mContext, "Apartment ownership transferred successfully!", Toast.LENGTH_SHORT).show();
                finish();
            }).addOnFailureListener(e -> {
                hideProgressDialog();
                Toast.makeText(mContext, "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
            });
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", (dialog, which) -> {
            dialog.dismiss();
        });
        alertDialog.show();
    }

    public void handleNoRoommatesFound() {
        transferApartmentOwnershipNoRoommatesLabelTextView.setVisibility(View.VISIBLE);
        // With Transfer hidden, Cancel's end constraint is replaced by one to the parent's end
        // with a 24dp margin.
        transferApartmentOwnershipTransferButton.setVisibility(View.GONE);

        ConstraintSet set = new ConstraintSet();
        ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.transferApartmentOwnershipParentConstraintLayout);
        // Copying the current constraints first means that only Cancel's end anchor changes when
        // the set is applied.
        set.clone(layout);
        set.clear(R.id.transferApartmentOwnershipCancelButton, ConstraintSet.END);
        set.connect(R.id.transferApartmentOwnershipCancelButton, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, Utilities.dpToPx(24, mContext));
        set.applyTo(layout);
    }

    public void setToolbarTitle(String title) {
        // Throws if no action bar is set; setupView calls setSupportActionBar before this.
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    @Override
    public void finish() {
        super.finish();
        // Every exit, including Cancel and a successful transfer, uses the slide animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void showProgressDialog() {
        if (!isProgressShowing) {
            isProgressShowing = true;
            LayoutInflater layoutInflater = getLayoutInflater();
            // A new overlay is inflated for each show and kept in progressView so that
            // hideProgressDialog can remove that same view.
            progressView = (ViewGroup) layoutInflater.inflate(R.layout.progressbar_layout, null);

            ((ViewGroup) findViewById(android.R.id.content).getRootView()).addView(progressView);
        }
    }

    public void hideProgressDialog() {
        ((ViewGroup) findViewById(android.R.id.content).getRootView()).removeView(progressView);
        // Resetting the flag lets the next showProgressDialog call add a fresh overlay.
        isProgressShowing = false;
    }
}

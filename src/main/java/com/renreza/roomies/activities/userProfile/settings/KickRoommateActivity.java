/*
 * Shows the other users whose apartmentId matches the apartment stored in shared preferences, and
 * lets the current user pick one to remove from that apartment after giving them a rating from one
 * to five stars. getRoommates queries the users node, showRoommates adds one radio row per
 * roommate once that roommate's room is read, and kickRoommate runs the confirm dialog, the rating
 * dialog and then a chain of database writes. The rows and the removal share listRoommates and
 * roommateRadioButtons, linked through each button's tag, and roommateRatingNumber carries the
 * chosen star count. One progress overlay, guarded by isProgressShowing, covers the window while
 * reads and writes run.
 */
package com.renreza.roomies.activities.userProfile.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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

public class KickRoommateActivity extends AppCompatActivity {
    FirebaseDatabase firebaseDatabase;
    /**
     * Points at the whole users node; getRoommates filters it by apartmentId instead of reading a
     * subtree.
     */
    DatabaseReference databaseReferenceRoommates;
    DatabaseReference databaseReferenceApartment;
    DatabaseReference databaseReferenceUserToBeKickedOut;
    /**
     * Rooms of the current apartment, keyed by room id; each roommate's room is read through their
     * roomId.
     */
    DatabaseReference databaseReferenceRooms;
    ArrayList<User> listRoommates;
    Context mContext;
    ArrayList<String> roommateNames;
    ArrayList<String> roomNames;
    /**
     * Filled in the order the room lookups answer. Each button's tag is the roommate's index in
     * listRoommates, so this list's order need not match listRoommates.
     */
    ArrayList<RadioButton> roommateRadioButtons;
    View.OnClickListener radioButtonClickListener;
    TextView kickRoommateNoRoommatesLabelTextView;
    Button kickRoommateKickRoommateButton;
    Button kickRoommateCancelButton;
    /**
     * Stops showProgressDialog from adding a second overlay while one is already attached.
     */
    protected boolean isProgressShowing = false;
    /**
     * Zero means no star chosen yet. The save button checks it, a star tap sets it to 1–5, and
     * cancelling or an unselected roommate sets it back to 0.
     */
    int roommateRatingNumber;

    Toolbar toolbar;
    Menu toolbarMenu;
    ViewGroup progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout has to be set before setupView, because setupView looks up its toolbar,
        // buttons and label.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kick_roommate);

        mContext = KickRoommateActivity.this;
        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");
        listRoommates = new ArrayList<>();

        setupView();
        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReferenceRoommates = firebaseDatabase.getReference("users");
        // The same stored apartment id is used for the apartment node, the rooms subtree and the
        // query in getRoommates.
        databaseReferenceApartment = firebaseDatabase.getReference("apartments").child(SharedPreferenceUtilities.getApartmentId(mContext));
        databaseReferenceUserToBeKickedOut = firebaseDatabase.getReference("users");
        databaseReferenceRooms = firebaseDatabase.getReference("rooms").child(SharedPreferenceUtilities.getApartmentId(mContext));

        // Needs the references above, because the query and the room lookups read them.
        getRoommates();
    }

    /**
     * Reads every user in the current apartment once, keeps all but the signed-in user, and either
     * builds the rows or shows the empty state.
     */
    public void getRoommates() {
        showProgressDialog();
        databaseReferenceRoommates.orderByChild("apartmentId").equalTo(SharedPreferenceUtilities.getApartmentId(mContext)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Cleared before refilling, so running the query again does not duplicate
                // roommates.
                listRoommates.clear();
                if (snapshot.exists()) {
                    for (DataSnapshot ds : snapshot.getChildren()) {
                        User user = ds.getValue(User.class);
                        // Drops the signed-in user by comparing with the stored UID. If the
                        // apartment holds only that user, the list ends up empty.
                        if (!user.userId.equals(SharedPreferenceUtilities.getUID(mContext)))
                            listRoommates.add(user);
                    }
                    // An empty list here still reaches showRoommates, whose loop then runs zero
                    // times, so only the empty-state label and layout change.
                    if (listRoommates.size() == 0) {
                        handleNoRoommatesFound();
                    }else {
                        kickRoommateNoRoommatesLabelTextView.setVisibility(View.GONE);
                    }
                    showRoommates();
                } else {
                    // No user matched the apartment id at all, so it gets the same empty-state
                    // handling as when only the current user was found.
                    handleNoRoommatesFound();
                }
                hideProgressDialog();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                hideProgressDialog();
            }
        });
    }

    /**
     * Inflates one row per roommate at once but fills it and adds it to the list only when that
     * roommate's room read answers. The rows therefore appear in answer order, not in
     * listRoommates order.
     */
    public void showRoommates() {
        showProgressDialog();
        for (int i = 0; i < listRoommates.size(); i++) {
            // An effectively final copy of the loop index, so the callback can capture it as the
            // radio button's tag.
            int tag = i;
            User user = listRoommates.get(i);

            ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(mContext).inflate(R.layout.list_item_transfer_apartment_ownership_roommates, null, false);

            // Calls while the overlay is up do nothing because of the isProgressShowing guard. The
            // closing hide after the loop runs as soon as the reads are queued, before any of them
            // answers.
            showProgressDialog();
            databaseReferenceRooms.child(user.roomId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    Room room = snapshot.getValue(Room.class);

                    RadioButton rb = layout.findViewById(R.id.listItemTransferApartmentOwnershipSelectRoommateRadioButton);
                    // The tag stores the index into listRoommates. kickRoommate reads it back to
                    // find which user to remove.
                    rb.setTag(tag);
                    rb.setOnClickListener(radioButtonClickListener);

                    TextView nameTextView = layout.findViewById(R.id.listItemTransferApartmentOwnershipRoommateNameTextView);
                    nameTextView.setText(user.fullName);

                    TextView roomNameTextView = layout.findViewById(R.id.listItemTransferApartmentOwnershipRoomNameTextView);
                    roomNameTextView.setText(room.roomName);

                    // The three lists are appended together, so the same position in each refers
                    // to the same row.
                    roommateRadioButtons.add(rb);
                    roommateNames.add(nameTextView.getText().toString());
                    roomNames.add(roomNameTextView.getText().toString());

                    ((LinearLayout) findViewById(R.id.kickRoommateRoommatesLinearLayout)).addView(layout);
                    hideProgressDialog();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    hideProgressDialog();

                }
            });

        }
        hideProgressDialog();
    }

    /**
     * Wires the toolbar, buttons and selection lists. It must run before getRoommates, because
     * showRoommates appends to the lists created here.
     */
    public void setupView() {
        roommateRatingNumber = 0;

        toolbar = findViewById(R.id.kickRoommateToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        setToolbarTitle("Kick Roommate");
        toolbarMenu = toolbar.getMenu();
        // Clears any items left on the toolbar menu, so only the back arrow and the title show.
        toolbarMenu.clear();

        kickRoommateNoRoommatesLabelTextView = findViewById(R.id.kickRoommateNoRoommatesLabelTextView);

        kickRoommateKickRoommateButton = findViewById(R.id.kickRoommateKickRoommateButton);
        kickRoommateKickRoommateButton.setOnClickListener(v -> kickRoommate());
        kickRoommateCancelButton = findViewById(R.id.kickRoommateCancelButton);
        kickRoommateCancelButton.setOnClickListener(v -> finish());

        roommateNames = new ArrayList<>();
        roomNames = new ArrayList<>();
        roommateRadioButtons = new ArrayList<>();
        // The rows come from separate inflated layouts and share no RadioGroup. Clicking one
        // button therefore unchecks every button whose tag differs from the clicked one, so at
        // most one stays checked.
        radioButtonClickListener = v -> {
            for (int i = 0; i < roommateRadioButtons.size(); i++) {
                if (roommateRadioButtons.get(i).getTag() != v.getTag()) {
                    roommateRadioButtons.get(i).setChecked(false);
                }
            }
        };

    }

    /**
     * First asks for confirmation. "Yes" opens a rating dialog, and saving a rating starts the
     * removal of whichever roommate is checked at that moment.
     */
    public void kickRoommate() {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.DatePickerDialog).create();
        alertDialog.setTitle("Confirm");
        // Not cancelable, so the user has to answer with Yes or No.
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Are you sure you want to kick this roommate out of this apartment?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", ((dialogInterface, i) -> {
            hideProgressDialog();
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_leave_user_rating, null);
            ImageView star1 = dialogView.findViewById(R.id.dialogLeaveUserRatingImageViewStar1);
            ImageView star2 = dialogView.findViewById(R.id.dialogLeaveUserRatingImageViewStar2);
            ImageView star3 = dialogView.findViewById(R.id.dialogLeaveUserRatingImageViewStar3);
            ImageView star4 = dialogView.findViewById(R.id.dialogLeaveUserRatingImageViewStar4);
            ImageView star5 = dialogView.findViewById(R.id.dialogLeaveUserRatingImageViewStar5);
            TextView errorMessage = dialogView.findViewById(R.id.dialogLeaveUserRatingErrorMessageNoRating);
            errorMessage.setVisibility(View.GONE);
            Button saveRatingButton = dialogView.findViewById(R.id.dialogLeaveUserRatingSaveRatingButton);
            Button cancelRatingButton = dialogView.findViewById(R.id.dialogLeaveUserRatingCancelButton);

            // Each star fills itself and all stars before it, outlines the rest, and sets the
            // rating to its position. For example, tapping star 3 fills stars 1–3, outlines 4 and
            // 5, and sets roommateRatingNumber to 3.
            star1.setOnClickListener(view -> {
                errorMessage.setVisibility(View.GONE);
                star1.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_24));
                star2.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_outline_24));
                star3.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_outline_24));
                star4.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_outline_24));
                star5.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_outline_24));
                roommateRatingNumber = 1;
            });
            star2.setOnClickListener(view -> {
                errorMessage.setVisibility(View.GONE);
                star1.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_24));
                star2.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_24));
                star3.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_outline_24));
                star4.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_outline_24));
                star5.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_outline_24));
                roommateRatingNumber = 2;
            });
            star3.setOnClickListener(view -> {
                errorMessage.setVisibility(View.GONE);
                star1.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_24));
                star2.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_24));
                star3.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_24));
                star4.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_outline_24));
                star5.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_outline_24));
                roommateRatingNumber = 3;
            });
            star4.setOnClickListener(view -> {
                errorMessage.setVisibility(View.GONE);
                star1.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_24));
                star2.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_24));
                star3.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_24));
                star4.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_24));
                star5.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_outline_24));
                roommateRatingNumber = 4;
            });
            star5.setOnClickListener(view -> {
                errorMessage.setVisibility(View.GONE);
                star1.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_24));
                star2.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_24));
                star3.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_24));
                star4.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_24));
                star5.setImageDrawable(getDrawable(R.drawable.ic_baseline_star_24));
                roommateRatingNumber = 5;
            });

            // Each "Yes" inflates a fresh dialog view, so the stars start outlined again, but
            // roommateRatingNumber keeps any value that was not reset.
            dialogBuilder.setView(dialogView);
            final AlertDialog leaveRatingAlertDialog = dialogBuilder.create();
            leaveRatingAlertDialog.setCancelable(false);
            leaveRatingAlertDialog.show();

            // Validates in order: a star must be chosen, then a roommate must be checked. Only
            // then does it start reading the apartment's userIds.
            saveRatingButton.setOnClickListener(view -> {
                // With no star chosen, the error message shows and the dialog stays open. A star
                // tap hides the message again.
                if (roommateRatingNumber == 0) {
                    errorMessage.setVisibility(View.VISIBLE);
                } else {
                    leaveRatingAlertDialog.dismiss();
                    showProgressDialog();

                    // get the roommate to be kicked
                    int roommateToBeKickedOutIndex = -1;
                    // Takes the first checked button. Its tag is the roommate's position in
                    // listRoommates, because rows are added in the order their lookups answer.
                    for (int j = 0; j < roommateRadioButtons.size(); j++) {
                        if (roommateRadioButtons.get(j).isChecked()) {
                            roommateToBeKickedOutIndex = (int) roommateRadioButtons.get(j).getTag();
                            break;
                        }
                    }
                    // No roommate checked: nobody is kicked, and the next attempt again needs a star.
                    if (roommateToBeKickedOutIndex == -1) {
                        hideProgressDialog();
                        roommateRatingNumber = 0;
                        Toast.makeText(mContext, "Please select a roommate!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // kick the roommate out, update apartment userIds
                    String userId = listRoommates.get(roommateToBeKickedOutIndex).userId;
                    // userIds is a map from generated keys to user ids. The key whose value equals
                    // userId is found first, because removal needs that key and not the id.
                    databaseReferenceApartment.child("userIds").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            String userIdKeyToBeKickedOut = "";
                            for (DataSnapshot ds : snapshot.getChildren()) {
                                if (ds.getValue(String.class).equals(userId)) {
                                    userIdKeyToBeKickedOut = ds.getKey();
                                    break;
                                }
                            }
                            // If no entry matches, the key stays empty and nothing further is read
                            // or written.
                            if (!userIdKeyToBeKickedOut.equals("")) {
                                // Each step starts in the previous step's completion callback, so
                                // the fields are cleared in this order. Only the first removal's
                                // error stops the steps; the later ones run regardless.
                                databaseReferenceApartment.child("userIds").child(userIdKeyToBeKickedOut).removeValue((error, ref) -> {
                                    if (error != null) {
                                        hideProgressDialog();
                                        Toast.makeText(mContext, "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // update user node
                                    databaseReferenceUserToBeKickedOut.child(userId).child("apartmentId").removeValue((error1, ref1) -> {
                                        databaseReferenceUserToBeKickedOut.child(userId).child("apartmentName").removeValue((error2, ref2) -> {
                                                databaseReferenceUserToBeKickedOut.child(userId).child("roomId").removeValue((error3, ref3) -> {
                                                    databaseReferenceUserToBeKickedOut.child(userId).child("roomName").removeValue((error4, ref4) -> {
                                                        databaseReferenceUserToBeKickedOut.child(userId).child("currentAddress").removeValue((error5, ref5) -> {
                                                            // Uses the returned Task instead of a completion
                                                            // listener. Success and failure are handled
                                                            // separately here, and the failure handler hides the
                                                            // overlay and shows a toast.
                                                            databaseReferenceUserToBeKickedOut.child(userId).child("currentStatus").setValue("noApartment").addOnSuccessListener(aVoid -> {
                                                                // Stores the star count under the roommate's
                                                                // previousApartments entry for this apartment id.
                                                                // The write is started without waiting before finish
                                                                // closes the screen.
                                                                databaseReferenceUserToBeKickedOut.child(userId).child("previousApartments").child(SharedPreferenceUtilities.getApartmentId(mContext)).child("rating").setValue(roommateRatingNumber);
                                                                Toast.makeText(mContext, "Roommate kicked out successfully!", Toast.LENGTH_SHORT).show();
                                                                finish();
                                                            }).addOnFailureListener(e -> {
                                                                hideProgressDialog();
                                                                Toast.makeText(mContext, "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
                                                            });
                                                        });
                                                    });
                                                });
                                        });
                                    });
                                });
                            }
                        }

                        // A failed or cancelled userIds read only removes the overlay and shows no
                        // message.
                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            hideProgressDialog();
                        }
                    });
                }
            });
            // Resets the rating so the next "Yes" again requires a star before saving.
            cancelRatingButton.setOnClickListener(view -> {
                roommateRatingNumber = 0;
                leaveRatingAlertDialog.dismiss();
            });
        }));
        // "No" only closes the confirmation. No rating dialog opens and nothing is written.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", (dialog, i) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * Shows the no-roommates label and hides the kick button, leaving only the cancel button.
     */
    public void handleNoRoommatesFound() {
        // show the message
        kickRoommateNoRoommatesLabelTextView.setVisibility(View.VISIBLE);
        // hide kick button
        kickRoommateKickRoommateButton.setVisibility(View.GONE);
        // reattach the end side of the cancel button to the parent
        ConstraintSet cs = new ConstraintSet();
        ConstraintLayout constraintLayout = findViewById(R.id.kickRoommateParentConstraintLayout);
        cs.clone(constraintLayout);
        // The cancel button's old end constraint is cleared before the new one is added. It is
        // then pinned to the parent's end with a 24 dp margin, converted to pixels by
        // Utilities.dpToPx.
        cs.clear(R.id.kickRoommateCancelButton, ConstraintSet.END);
        cs.connect(R.id.kickRoommateCancelButton, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, Utilities.dpToPx(24, mContext));
        cs.applyTo(constraintLayout);
    }

    public void setToolbarTitle(String title) {
        // Requires the support action bar that setupView sets from the toolbar. Calling this
        // before setSupportActionBar throws a NullPointerException.
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    /**
     * Every finish, including the cancel button and the one after a successful removal, plays the
     * slide-in-left and slide-out-right transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Adds the overlay to the window's root view instead of the content view, so it also covers
     * the toolbar.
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
     * Removes whichever overlay was last inflated and clears the flag with no check, so the next
     * show inflates and attaches a new overlay.
     */
    public void hideProgressDialog() {
        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
        rootView.removeView(progressView);
        isProgressShowing = false;
    }
}

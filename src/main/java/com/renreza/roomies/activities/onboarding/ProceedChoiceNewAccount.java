/*
 * Lets a newly registered user choose between creating an apartment and looking for one, or put
 * the choice off. setupView starts a one-time read of the user's record under "users" (keyed by
 * the stored UID) and wires the two cards and the later button. Tapping a card stores the choice
 * in state and reveals the proceed button, and proceed then dispatches on that state.
 * findApartment and chooseLater both reset the user's apartment links and counters, save them
 * locally and in the database, and open NoApartmentMainActivity once the write succeeds. While
 * that work runs, a progress overlay is added to the window root.
 */
package com.renreza.roomies.activities.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renreza.roomies.R;
import com.renreza.roomies.activities.NoApartmentMainActivity;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.Constants;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

public class ProceedChoiceNewAccount extends AppCompatActivity {

    TextView textViewFindApartmentCard, textViewCreateNewApartmentCard;
    CardView cardViewFindApartment, cardViewCreateNewApartment;
    ImageView imageViewCheckmarkFindApartmentCard, imageViewCheckmarkCreateNewApartmentCard;
    Button buttonProceedChoice, proceedChoiceChooseLaterButton;

    protected boolean isProgressShowing = false;
    ViewGroup progressView;

    /**
     * Holds the current choice: 0 means no card tapped yet, 1 means create a new apartment, 2
     * means find one. Only makeSelection changes it, and proceed acts only on 1 or 2.
     */
    int state = 0;

    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReferenceUser;
    User currentUser;
    Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proceed_choice_new_account);

        mContext = this;

        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");

        setupView();
    }

    public void setupView() {
        // A blank User is in place before the read below returns. It has no userId, and
        // findApartment and chooseLater write nothing until the stored record has replaced it.
        currentUser = new User();
        firebaseDatabase = FirebaseDatabase.getInstance();
        // Points at users/<uid>, where uid is the value kept in shared preferences. findApartment
        // and chooseLater later overwrite this same node.
        databaseReferenceUser = firebaseDatabase.getReference("users").child(SharedPreferenceUtilities.getUID(mContext));
        databaseReferenceUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Replaces the blank User with the stored record. Until this callback runs, the
                // userId guards in findApartment and chooseLater turn their taps into no-ops.
                currentUser = snapshot.getValue(User.class);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Only a toast is shown, and the blank User stays in place. Because of that, the
                // two write actions keep returning early.
                Toast.makeText(mContext, "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
            }
        });

        textViewCreateNewApartmentCard = findViewById(R.id.textViewCreateNewApartmentCard);
        textViewFindApartmentCard = findViewById(R.id.textViewFindApartmentCard);
        buttonProceedChoice = findViewById(R.id.buttonProceedChoice);
        // The proceed button stays hidden until a card is tapped, so it can't be pressed while
        // state is still 0.
        buttonProceedChoice.setVisibility(View.INVISIBLE);

        imageViewCheckmarkCreateNewApartmentCard = findViewById(R.id.imageViewCheckmarkCreateNewApartmentCard);
        imageViewCheckmarkCreateNewApartmentCard.setVisibility(View.INVISIBLE);

        imageViewCheckmarkFindApartmentCard = findViewById(R.id.imageViewCheckmarkFindApartmentCard);
        imageViewCheckmarkFindApartmentCard.setVisibility(View.INVISIBLE);

        cardViewCreateNewApartment = findViewById(R.id.cardViewCreateNewApartment);
        // Both cards start grey. makeSelection paints the chosen card purple.
        cardViewCreateNewApartment.setBackgroundResource(R.drawable.card_background_grey);
        cardViewCreateNewApartment.setOnClickListener(view -> {
            makeSelection(true);
        });

        cardViewFindApartment = findViewById(R.id.cardViewFindApartment);
        cardViewFindApartment.setBackgroundResource(R.drawable.card_background_grey);
        cardViewFindApartment.setOnClickListener(view -> {
            makeSelection(false);
        });

        proceedChoiceChooseLaterButton = findViewById(R.id.proceedChoiceChooseLaterButton);
        proceedChoiceChooseLaterButton.setOnClickListener(view -> {
            chooseLater();
        });
    }

    /**
     * true selects create and false selects find. Each branch sets both cards, both checkmarks and
     * both text colours, so exactly one card looks selected at a time. For example, tapping find
     * after create moves state from 1 to 2, hides the create checkmark and turns that card grey
     * again.
     */
    public void makeSelection(boolean selection) {
        if (selection) { // Create New Apartment selected
            state = 1;

            // Image
            imageViewCheckmarkFindApartmentCard.setVisibility(View.INVISIBLE);
            cardViewFindApartment.setBackgroundResource(R.drawable.card_background_grey);
            imageViewCheckmarkCreateNewApartmentCard.setVisibility(View.VISIBLE);
            cardViewCreateNewApartment.setBackgroundResource(R.drawable.card_background_purple);

            textViewCreateNewApartmentCard.setTextColor(getColor(R.color.defaultPurple));
            textViewFindApartmentCard.setTextColor(getColor(R.color.grey));

        } else { // Find Apartment selected
            state = 2;

            imageViewCheckmarkFindApartmentCard.setVisibility(View.VISIBLE);
            cardViewFindApartment.setBackgroundResource(R.drawable.card_background_purple);
            imageViewCheckmarkCreateNewApartmentCard.setVisibility(View.INVISIBLE);
            cardViewCreateNewApartment.setBackgroundResource(R.drawable.card_background_grey);

            textViewFindApartmentCard.setTextColor(getColor(R.color.defaultPurple));
            textViewCreateNewApartmentCard.setTextColor(getColor(R.color.grey));

        }
        buttonProceedChoice.setVisibility(View.VISIBLE);
    }

    /**
     * A tap while state is 0 falls through both branches and does nothing.
     */
    public void proceed(View view) {
        if (state == 1) {
            createApartment();
        } else if (state == 2) {
            findApartment();
        }
    }

    /**
     * No database write happens on this path. startActivity returns at once, so the overlay is
     * added and removed almost immediately. finish() then takes this screen off the back stack.
     */
    public void createApartment() {
        showProgressDialog();
        startActivity(new Intent(this, CreateNewApartment.class));
        hideProgressDialog();
        finish();
    }

    public void findApartment() {
        // Returns early until the read in setupView has filled currentUser with a record that has
        // a userId.
        if (currentUser.userId == null) return;
        showProgressDialog();
        currentUser.currentStatus = "noApartment";
        // The local preferences are written before the database write starts, so they change even
        // if that write never completes.
        SharedPreferenceUtilities.setEmail(currentUser.email, mContext);
        SharedPreferenceUtilities.setCurrentStatus(currentUser.currentStatus, mContext);
        SharedPreferenceUtilities.setStep(Constants.STEP_REGISTERED, mContext);

        // Clears every apartment and room link, zeroes the five counters, and marks the user
        // online and at the registered step.
        currentUser.roomName = "";
        currentUser.apartmentId = "";
        currentUser.roomId = "";
        currentUser.status = "online";
        currentUser.step = "registered";
        currentUser.currentAddress = "";
        currentUser.numberOfPreviousApartments = 0;
        currentUser.numberOfComplaintsSubmitted = 0;
        currentUser.numberOfComplaintsResolved = 0;
        currentUser.numberOfComplaintsAgainstMe = 0;
        currentUser.numberOfChoresCompleted = 0;

        // setValue replaces the whole users/<uid> node with this object. The next screen opens
        // only inside the success listener.
        databaseReferenceUser.setValue(currentUser).addOnSuccessListener(unused -> {
            Intent i = new Intent(this, NoApartmentMainActivity.class);
            // This "fromActivity" extra is the only difference from chooseLater, which starts the
            // same activity without it.
            i.putExtra("fromActivity", "newAccount");
            startActivity(i);
            hideProgressDialog();
            finish();
        });
    }

    /**
     * Applies the same reset and write as findApartment, under the same userId guard, but opens
     * NoApartmentMainActivity without the "fromActivity" extra.
     */
    public void chooseLater() {
        if (currentUser.userId == null) return;
        showProgressDialog();
        currentUser.currentStatus = "noApartment";
        SharedPreferenceUtilities.setEmail(currentUser.email, mContext);
        SharedPreferenceUtilities.setCurrentStatus(currentUser.currentStatus, mContext);
        SharedPreferenceUtilities.setStep(Constants.STEP_REGISTERED, mContext);

        currentUser.roomName = "";
        currentUser.apartmentId = "";
        currentUser.roomId = "";
        currentUser.status = "online";
        currentUser.step = "registered";
        currentUser.currentAddress = "";
        currentUser.numberOfPreviousApartments = 0;
        currentUser.numberOfComplaintsSubmitted = 0;
        currentUser.numberOfComplaintsResolved = 0;
        currentUser.numberOfComplaintsAgainstMe = 0;
        currentUser.numberOfChoresCompleted = 0;

        databaseReferenceUser.setValue(currentUser).addOnSuccessListener(unused -> {
            Intent i = new Intent(this, NoApartmentMainActivity.class);
            startActivity(i);
            hideProgressDialog();
            finish();
        });
    }

    /**
     * The flag means repeated calls add only one overlay. The view is inflated without a parent
     * and attached to the window root, so it sits over the whole screen.
     */
    public void showProgressDialog() {
        if (!isProgressShowing) {
            isProgressShowing = true;
            LayoutInflater layoutInflater = getLayoutInflater();
            progressView = (ViewGroup) layoutInflater.inflate(R.layout.progressbar_layout, null);
            ((ViewGroup) findViewById(android.R.id.content).getRootView()).addView(progressView);
        }
    }

    /**
     * Removes whichever overlay progressView currently holds and clears the flag, so the next show
     * inflates a fresh one.
     */
    public void hideProgressDialog() {
        ((ViewGroup) findViewById(android.R.id.content).getRootView()).removeView(progressView);
        isProgressShowing = false;
    }
}

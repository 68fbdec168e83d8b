/*
 * Shows one complaint from the user's apartment and lets the person who filed it resolve it.
 * onCreate reads the complaint once from complaints/<apartment id>/<complaint id> and fills the
 * text views. It then reads the user the complaint is against from users/<uid>, keeping that user
 * and both database references in fields. The resolve button uses those fields: it raises that
 * user's resolved count, then deletes the complaint. A progress overlay covers the window from the
 * start of loading until the second read finishes or either read is cancelled.
 */
package com.renreza.roomies.activities.details;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renreza.roomies.R;
import com.renreza.roomies.models.Complaint;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.text.SimpleDateFormat;

public class ComplaintDetails extends AppCompatActivity {
    Button complaintDetailsBackButton, complaintDetailsMarkResolvedButton;
    TextView complaintDetailsComplaintNameTextView, complaintDetailsSubmittedByValueTextView, complaintDetailsSubmittedAgainstValueTextView,
            complaintDetailsCreatedDateValueTextView, complaintDetailsComplaintDescriptionValueTextView;
    Complaint currentComplaint;
    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReferenceComplaints, databaseReferenceUser;
    /**
     * Starts as an empty User so the field is not null before the user read returns; resolving
     * uses its numberOfComplaintsResolved as the base for the new count.
     */
    User userComplaintAgainst;
    Context context;

    /**
     * Lets showProgressDialog skip adding a second overlay while one is already up;
     * hideProgressDialog sets it back to false.
     */
    protected boolean isProgressShowing = false;
    ViewGroup progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint_details);
        // The id comes from the starting intent under the key complaintId and becomes the last
        // path segment of the complaint reference below.
        String complaintId = getIntent().getStringExtra("complaintId");

        context = this;

        Utilities.changeStatusBarColor(getWindow(), context, "Purple");

        userComplaintAgainst = new User();

        complaintDetailsComplaintNameTextView = findViewById(R.id.complaintDetailsComplaintNameTextView);
        complaintDetailsSubmittedByValueTextView = findViewById(R.id.complaintDetailsSubmittedByValueTextView);
        complaintDetailsSubmittedAgainstValueTextView = findViewById(R.id.complaintDetailsSubmittedAgainstValueTextView);
        complaintDetailsCreatedDateValueTextView = findViewById(R.id.complaintDetailsCreatedDateValueTextView);
        complaintDetailsComplaintDescriptionValueTextView = findViewById(R.id.complaintDetailsComplaintDescriptionValueTextView);

        firebaseDatabase = FirebaseDatabase.getInstance();

        // The overlay stays up across two chained reads; every success or cancel branch below
        // hides it.
        showProgressDialog();

        // The apartment id stored in shared preferences picks the apartment's complaint list, and
        // complaintId picks the single complaint in it.
        databaseReferenceComplaints = firebaseDatabase.getReference("complaints")
                .child(SharedPreferenceUtilities.getApartmentId(context)).child(complaintId);
        databaseReferenceComplaints.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Maps the stored node onto a Complaint; a non-null value here is what the resolve
                // button checks to know loading succeeded.
                currentComplaint = snapshot.getValue(Complaint.class);
                // A complaint resolved meanwhile (e.g. from another phone) is no longer stored.
                if (currentComplaint == null) {
                    hideProgressDialog();
                    return;
                }

                complaintDetailsComplaintNameTextView.setText(currentComplaint.complaintName);
                complaintDetailsSubmittedByValueTextView.setText(currentComplaint.createdByUserName);
                complaintDetailsSubmittedAgainstValueTextView.setText(currentComplaint.complaintAgainstUserName);
                complaintDetailsComplaintDescriptionValueTextView.setText(currentComplaint.complaintDescription);

                // Formats the creation time as two-digit day, two-digit month and four-digit year,
                // separated by dashes.
                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                String date = simpleDateFormat.format(currentComplaint.dateCreated);
                complaintDetailsCreatedDateValueTextView.setText(date);

                // This is set in the same callback as currentComplaint, and only after that value
                // is non-null, so the resolve button's non-null check also means this reference is
                // set.
                databaseReferenceUser = firebaseDatabase.getReference("users")
                        .child(currentComplaint.complaintAgainstUserId);

                // Chained inside the first read because the user id is only known once the
                // complaint has been loaded.
                databaseReferenceUser.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Replaces the placeholder with the stored user, whose resolved count
                        // becomes the base for the write on resolve.
                        userComplaintAgainst = snapshot.getValue(User.class);
                        hideProgressDialog();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        hideProgressDialog();
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                hideProgressDialog();
            }
        });

        complaintDetailsBackButton = findViewById(R.id.complaintDetailsBackButton);
        complaintDetailsBackButton.setOnClickListener(v -> finish());

        complaintDetailsMarkResolvedButton = findViewById(R.id.complaintDetailsMarkResolvedButton);
        complaintDetailsMarkResolvedButton.setOnClickListener(v -> {
            // Nothing to resolve when the complaint was not loaded (read cancelled or missing).
            if (currentComplaint == null) return;
            // Only the complaint's creator, matched against the UID kept in shared preferences,
            // gets the confirm dialog; anyone else gets the refusal in the else branch.
            if(currentComplaint.createdByUserId.equals(
                    SharedPreferenceUtilities.getUID(getApplicationContext()))){
                // The dialog is not cancelable, so it closes only through Yes or No.
                AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.DatePickerDialog).create();
                alertDialog.setTitle("Confirm");
                alertDialog.setCancelable(false);
                alertDialog.setMessage("Are you sure you want to resolve this complaint?\nIt will be deleted, and the user which the complaint was against will receive 1 point in Complaints Resolved.");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"Yes", (dialog, which) -> {
                    showProgressDialog();

                    // The new count is the value read when the screen loaded plus one, so a stored
                    // 3 is written as 4. The complaint is removed only after this write succeeds,
                    // so a failed write leaves the complaint in place. A failed write or removal
                    // keeps the screen open with a message.
                    databaseReferenceUser.child("numberOfComplaintsResolved")
                            .setValue(userComplaintAgainst.numberOfComplaintsResolved + 1)
                            .addOnSuccessListener(unused -> databaseReferenceComplaints.removeValue((error, ref) -> {
                                // Hidden before checking the error, so the overlay goes away
                                // whether or not the removal worked.
                                hideProgressDialog();

                                if (error != null) {
                                    // The complaint stays, so the count goes back to its old value.
                                    databaseReferenceUser.child("numberOfComplaintsResolved").setValue(userComplaintAgainst.numberOfComplaintsResolved);
                                    Toast.makeText(context, "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // Reached only when both the count write and the removal
                                // succeeded.
                                Toast.makeText(context, "Complaint successfully resolved!", Toast.LENGTH_SHORT).show();

                                // Close this activity
                                finish();
                            }))
                            .addOnFailureListener(e -> {
                                // Reached when the count write fails; the removal is never
                                // started, so the complaint stays.
                                hideProgressDialog();
                                Toast.makeText(context, "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
                            });
                });
                // No just closes the dialog and writes nothing.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"No", (dialog, which) -> dialog.dismiss());
                alertDialog.show();
            } else{
                AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.DatePickerDialog).create();
                alertDialog.setTitle("Sorry");
                alertDialog.setCancelable(false);
                alertDialog.setMessage("You cannot resolve a complaint that you didn't create.");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK", (dialog, which) -> dialog.dismiss());
                alertDialog.show();
            }
        });
    }

    /******************************
     * SHOW / HIDE PROGRESS DIALOG
     **************************/

    public void showProgressDialog() {
        if(!isProgressShowing){
            isProgressShowing = true;
            LayoutInflater inflater = getLayoutInflater();
            // Inflates a fresh overlay with no parent on each show, and it is kept in progressView
            // so hideProgressDialog can remove that same view.
            progressView = (ViewGroup) inflater.inflate(R.layout.progressbar_layout, null);
            // Adding the overlay to the root view of the content frame lets it cover the whole
            // window rather than only the layout area.
            ViewGroup view = (ViewGroup) findViewById(android.R.id.content).getRootView();
            view.addView(progressView);
        }

    }

    /**
     * Removes the overlay last stored by showProgressDialog and clears the flag, so the next show
     * call inflates a new one.
     */
    public void hideProgressDialog() {
        ViewGroup view = (ViewGroup) findViewById(android.R.id.content).getRootView();
        view.removeView(progressView);
        isProgressShowing = false;
    }
}

/*
 * Shows one note from the user's room and lets the user delete it after confirming. onCreate wires
 * up the back and delete buttons, then reads the note once from roomNotes/<apartment id>/<room
 * id>/<note id> and fills the text views. That same reference is kept in a field and reused by the
 * delete button. A progress overlay, tracked by a flag, is added when loading and deletion start
 * and is removed by hideProgressDialog.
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
import com.renreza.roomies.models.RoomNote;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.text.SimpleDateFormat;

public class NoteDetails extends AppCompatActivity {
    TextView noteDetailsNoteDescriptionValueTextView, noteDetailsCreatedDateValueTextView, noteDetailsCreatedByValueTextView, noteDetailsNoteNameTextView;
    Button noteDetailsBackButton, noteDetailsDeleteButton;
    RoomNote currentNote;
    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReferenceRoomNotes;
    Context context;

    protected boolean isProgressShowing = false;
    ViewGroup progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_details);

        showProgressDialog();

        // The id comes from the starting intent under the key noteId and becomes the last path
        // segment of the note reference.
        String noteId = getIntent().getStringExtra("noteId");

        context = this;

        Utilities.changeStatusBarColor(getWindow(), context, "Purple");

        // Placeholder until the read below replaces it with the stored note.
        currentNote = new RoomNote();

        noteDetailsNoteDescriptionValueTextView = findViewById(R.id.noteDetailsNoteDescriptionValueTextView);
        noteDetailsCreatedDateValueTextView = findViewById(R.id.noteDetailsCreatedDateValueTextView);
        noteDetailsCreatedByValueTextView = findViewById(R.id.noteDetailsCreatedByValueTextView);
        noteDetailsNoteNameTextView = findViewById(R.id.noteDetailsNoteNameTextView);

        noteDetailsBackButton = findViewById(R.id.noteDetailsBackButton);
        noteDetailsBackButton.setOnClickListener(v -> finish());

        noteDetailsDeleteButton = findViewById(R.id.noteDetailsDeleteButton);
        noteDetailsDeleteButton.setOnClickListener(v -> {
            AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.DatePickerDialog).create();
            alertDialog.setTitle("Confirm");
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Are you sure you want to delete this note?");
            // Yes shows the overlay and removes the note's node; the dialog is not cancelable, so
            // it closes only through Yes or No.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"Yes", (dialog, which) -> {
                showProgressDialog();

                // databaseReferenceRoomNotes is assigned further down in onCreate; clicks are
                // handled only after onCreate returns, so the reference is set by then.
                databaseReferenceRoomNotes.removeValue((error, ref) -> {
                    hideProgressDialog();

                    Toast.makeText(context, "Note successfully deleted!", Toast.LENGTH_SHORT).show();

                    // Close this activity
                    finish();
                });
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"No", (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        });

        firebaseDatabase = FirebaseDatabase.getInstance();

        // The note sits under both the apartment id and the room id stored in shared preferences,
        // so only notes of the room saved on this device are found.
        databaseReferenceRoomNotes = firebaseDatabase.getReference("roomNotes")
                .child(SharedPreferenceUtilities.getApartmentId(context))
                .child(SharedPreferenceUtilities.getRoomId(context))
                .child(noteId);
        databaseReferenceRoomNotes.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Maps the stored node onto a RoomNote, replacing the placeholder.
                currentNote = snapshot.getValue(RoomNote.class);

                noteDetailsNoteDescriptionValueTextView.setText(currentNote.noteDescription);
                noteDetailsCreatedByValueTextView.setText(currentNote.createdByUserName);
                noteDetailsNoteNameTextView.setText(currentNote.noteName);

                // Formats the creation time as two-digit day, two-digit month and four-digit year,
                // separated by dashes.
                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                String date = simpleDateFormat.format(currentNote.dateCreated);
                noteDetailsCreatedDateValueTextView.setText(date);

                hideProgressDialog();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                hideProgressDialog();
            }
        });

        // Runs as soon as the read is registered, before its result arrives, so the overlay is
        // removed here and the listener's hide calls run later.
        hideProgressDialog();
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

/*
 * Lists an apartment's chores. The assigned user can mark a chore complete and its creator can
 * delete it, each after a confirmation dialog. Chores are stored under
 * chores/<apartmentId>/<choreId> and users under users/<userId>, and the apartment id and
 * signed-in user id are read from shared preferences when a button is clicked. Completing a chore
 * sets its isCompleted flag, then reads the assignee's user record once to raise their
 * completed-chore count by one. Deleting removes the chore remotely, then drops it from the local
 * list and asks MainActivity's chores fragment to reload, so the adapter expects to be hosted by a
 * MainActivity.
 */
package com.renreza.roomies.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renreza.roomies.R;
import com.renreza.roomies.activities.MainActivity;
import com.renreza.roomies.models.Chore;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.SharedPreferenceUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AdapterChores extends RecyclerView.Adapter<AdapterChores.CustomViewHolder> {
    private final Activity activity;
    private final ArrayList<Chore> listChores;
    /**
     * Reset to a blank User on every bind and replaced by the snapshot read when a chore is
     * completed. It only carries the value used for the counter update.
     */
    User currentUser;

    public AdapterChores(Activity activity, ArrayList<Chore> listChores) {
        this.activity = activity;
        this.listChores = listChores;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_chores, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {

        currentUser = new User();
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference databaseReferenceChores = firebaseDatabase.getReference("chores");
        Chore chore = listChores.get(position);
        // Points at the assignee's record, not the signed-in user's. The click check makes sure
        // the two are the same person before anything is written.
        DatabaseReference databaseReferenceUser = firebaseDatabase.getReference("users").child(
                chore.assignedToUserId);
        holder.textViewListItemChoreName.setText(chore.choreName);
        holder.listItemChoresCheckboxIsCompleted.setChecked(chore.isCompleted);
        holder.textViewListItemChoresAssignedToUserName.setText(chore.assignedToUserName);

        // Both day and month are padded to two digits.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        String dateDue = simpleDateFormat.format(chore.dateDue);

        holder.textViewListItemChoresDueDate.setText(dateDue);

        // A completed chore cannot be ticked again, so its checkbox is disabled and gets no
        // listener. A recycled row of a completed chore is enabled again for an open one.
        if (chore.isCompleted) {
            holder.listItemChoresCheckboxIsCompleted.setEnabled(false);
        } else {
            holder.listItemChoresCheckboxIsCompleted.setEnabled(true);
            holder.listItemChoresCheckboxIsCompleted.setOnClickListener(view -> {
                // Only the assigned user may tick the box. Anyone else gets the MainActivity
                // dialog, and the click's toggle is reversed so the box shows its old state again.
                if (SharedPreferenceUtilities.getUID(activity.getApplicationContext()).equals(chore.assignedToUserId)) {
                    // The dialog is offered only when the click left the box checked and an
                    // apartment id is stored. In any other case nothing is written and the box
                    // stays as the user set it.
                    if (holder.listItemChoresCheckboxIsCompleted.isChecked() && SharedPreferenceUtilities.getApartmentId(activity.getApplicationContext()) != null) {
                        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.DatePickerDialog).create();
                        dialog.setTitle("Confirm");
                        dialog.setCancelable(false);
                        dialog.setMessage("Are you sure you want to complete this chore?");
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", (dialogInterface, i) -> {
                            // The flag is written and the box disabled right away, before the
                            // counter read returns, so the chore cannot be confirmed a second time
                            // while that read is pending.
                            databaseReferenceChores.child(SharedPreferenceUtilities.getApartmentId(
                                    activity.getApplicationContext()))
                                    .child(chore.choreId)
                                    .child("isCompleted")
                                    .setValue(true);
                            holder.listItemChoresCheckboxIsCompleted.setEnabled(false);
                            // The record is read once, not watched, and the counter is written
                            // back as the value read plus one; for example, 4 becomes 5.
                            databaseReferenceUser.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    currentUser = snapshot.getValue(User.class);
                                    databaseReferenceUser.child("numberOfChoresCompleted")
                                            .setValue(currentUser.numberOfChoresCompleted + 1);
                                    Snackbar.make(holder.itemView, "Chore successfully completed!", Snackbar.LENGTH_LONG)
                                            .setBackgroundTint(activity.getResources().getColor(R.color.defaultPurple,
                                                    activity.getResources().newTheme())).show();
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                        });
                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            // Answering No unticks the box again so it matches the data, which has
                            // not changed.
                            holder.listItemChoresCheckboxIsCompleted.setChecked(false);
                        });
                        dialog.show();
                    }
                } else {
                    ((MainActivity) activity).displayDialogChoresCannotComplete();
                    holder.listItemChoresCheckboxIsCompleted.setChecked(!holder.listItemChoresCheckboxIsCompleted.isChecked());

                }
            });

        }

        holder.imageButtonDeleteChoreItemChores.setOnClickListener(view -> {
            // Only the chore's creator may delete it. Anyone else gets the same MainActivity
            // dialog that completion uses.
            if (SharedPreferenceUtilities.getUID(activity.getApplicationContext()).equals(chore.createdByUserId)) {
                AlertDialog dialog = new AlertDialog.Builder(activity, R.style.DatePickerDialog).create();
                dialog.setTitle("Confirm");
                dialog.setMessage("Are you sure you want to delete this chore?");
                dialog.setCancelable(false);
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", (dialogInterface, i) -> {
                    // The button stops taking taps while the removal runs, so a second tap cannot
                    // send another delete. It takes taps again only if the removal fails.
                    holder.imageButtonDeleteChoreItemChores.setClickable(false);
                    databaseReferenceChores.child(SharedPreferenceUtilities.getApartmentId(activity.getApplicationContext()))
                            .child(chore.choreId)
                            .removeValue()
                            .addOnSuccessListener(unused -> {
                                // After the removal succeeds, this row's chore is dropped
                                // locally (not the position captured at bind time, which an
                                // earlier removal may have shifted). The chores fragment then
                                // reloads its data.
                                listChores.remove(chore);
                                ((MainActivity) activity).fragmentChores.getChores();
                                // A full refresh is used because every row after the removed one
                                // has moved up a position.
                                notifyDataSetChanged();
                                // The row may have been recycled off the screen by an earlier
                                // removal, so the message is shown on the activity's content.
                                Snackbar.make(activity.findViewById(android.R.id.content), "Chore successfully deleted!", Snackbar.LENGTH_LONG)
                                        .setBackgroundTint(activity.getResources().getColor(R.color.defaultPurple,
                                        activity.getResources().newTheme())).show();
                            })
                            .addOnFailureListener(e -> {
                                holder.imageButtonDeleteChoreItemChores.setClickable(true);
                                Toast.makeText(activity, "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
                            });
                });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                });
                dialog.show();
            } else {
                ((MainActivity) activity).displayDialogChoresCannotComplete();
            }
        });

        holder.itemView.setOnClickListener(v -> {

        });

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (listChores != null)
            return listChores.size();
        return 0;
    }

    /**
     * Looks up the row views once when a row is inflated; binds only set their values and
     * listeners.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {

        public TextView textViewListItemChoreName;
        public ImageButton imageButtonDeleteChoreItemChores;
        public CheckBox listItemChoresCheckboxIsCompleted;
        public TextView textViewListItemChoresAssignedToUserName;
        public TextView textViewListItemChoresDueDate;

        public CustomViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewListItemChoreName = itemView.findViewById(R.id.textViewListItemChoreName);
            imageButtonDeleteChoreItemChores = itemView.findViewById(R.id.imageButtonDeleteChoreItemChores);
            listItemChoresCheckboxIsCompleted = itemView.findViewById(R.id.listItemChoresCheckboxIsCompleted);
            textViewListItemChoresAssignedToUserName = itemView.findViewById(R.id.textViewListItemChoresAssignedToUserName);
            textViewListItemChoresDueDate = itemView.findViewById(R.id.textViewListItemChoresDueDate);

        }
    }

}

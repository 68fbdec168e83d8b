/*
 * Shows the guest's locally stored chores with a name, a due date and a completion box, and lets
 * the guest complete or delete a chore after a confirm dialog. Completing writes the flag to the
 * Room database and raises the user's completed-chore count in Firebase Realtime Database, using
 * the User record read at bind time. Deleting removes the chore from the Room table and from the
 * list, then asks the activity's chores fragment to reload. Both actions end with a Snackbar, and
 * delete needs the host to be NoApartmentMainActivity because it casts the activity to reach the
 * fragment and bottom navigation.
 */
package com.renreza.roomies.adapters.noApartment;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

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
import com.renreza.roomies.activities.NoApartmentMainActivity;
import com.renreza.roomies.database.AppDatabase;
import com.renreza.roomies.database.chores.LocalChore;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.SharedPreferenceUtilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AdapterNoApartmentChores extends RecyclerView.Adapter<AdapterNoApartmentChores.CustomViewHolder> {

    private final Activity activity;
    private final List<LocalChore> listChores;
    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReferenceUser;
    /**
     * Filled in asynchronously by the single-value read started in each bind and shared by all
     * rows; it is null until a read returns.
     */
    User currentUser;

    public AdapterNoApartmentChores(Activity activity, List<LocalChore> chores) {
        this.activity = activity;
        this.listChores = chores;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_no_apartment_chores, parent, false);
        return new CustomViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {

        firebaseDatabase = FirebaseDatabase.getInstance();
        // Points at users/<uid>, using the uid kept in shared preferences.
        databaseReferenceUser = firebaseDatabase.getReference("users").child(SharedPreferenceUtilities.getUID(activity.getApplicationContext()));

        // Reads the user once per bind rather than listening for changes, so the copy reflects the
        // database only as of the last bind.
        databaseReferenceUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                currentUser = dataSnapshot.getValue(User.class);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        final LocalChore currentChore = listChores.get(position);

        holder.textViewListItemGuestChoreName.setText(currentChore.choreName);
        holder.listItemGuestChoresCheckboxIsCompleted.setChecked(currentChore.isCompleted);

        SimpleDateFormat simpleDate = new SimpleDateFormat("dd-MM-yyyy");

        // dateDue holds epoch milliseconds as a string; if it doesn't parse as a long, the bind
        // throws.
        String stringDate = simpleDate.format(new Date(Long.parseLong(currentChore.dateDue)));

        holder.textViewListItemGuestChoresDueDate.setText(stringDate);

        // A completed chore's box is disabled, so it can no longer be clicked or unticked.
        if (currentChore.isCompleted)
        {
            holder.listItemGuestChoresCheckboxIsCompleted.setEnabled(false);
        }
        else
        {
            // A recycled row may have shown a completed chore, so the box is unlocked again.
            holder.listItemGuestChoresCheckboxIsCompleted.setEnabled(true);
            holder.listItemGuestChoresCheckboxIsCompleted.setOnClickListener(v->{
                // Only a tick from unchecked to checked asks for confirmation; unticking the box
                // does nothing here.
                if (holder.listItemGuestChoresCheckboxIsCompleted.isChecked())
                {
                    final AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.DatePickerDialog).create();
                    alertDialog.setTitle("Confirm");
                    // Not cancelable, so the dialog ends only by Yes or No, and each of those
                    // settles the box's state.
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("Are you sure you want to complete this chore?");

                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Yes", (dialog, which) -> {

                        AppDatabase db = AppDatabase.getDbInstance(activity.getApplicationContext());
                        // The in-memory chore is marked first so the DAO call and any later rebind
                        // of this object see it as done.
                        currentChore.isCompleted = true;

                        db.localChoresDao().completeChore(currentChore.isCompleted,currentChore.choreId);

                        // Counts up the copy read at bind time and writes it, so each completion
                        // adds one, e.g. 4 becomes 5 and then 6.
                        databaseReferenceUser.child("numberOfChoresCompleted").setValue(++currentUser.numberOfChoresCompleted);

                        // Locks the box after completion, matching how completed chores are shown
                        // on rebind.
                        holder.listItemGuestChoresCheckboxIsCompleted.setEnabled(false);

                        Snackbar.make(holder.itemView, "Chore successfully completed!", Snackbar.LENGTH_LONG)
                                .setBackgroundTint(activity.getResources().getColor(R.color.defaultPurple, activity.getResources().newTheme()))
                                .show();
                    });

                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"No", (dialog, which) -> {
                        dialog.dismiss();
                        // No reverts the tick, because the click has already checked the box
                        // before the dialog opened.
                        holder.listItemGuestChoresCheckboxIsCompleted.setChecked(false);
                    });

                    alertDialog.show();
                }
            });
        }

        holder.imageButtonDeleteGuestChoreItemChores.setOnClickListener(v->{

            final AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.DatePickerDialog).create();
            alertDialog.setTitle("Confirm");
            alertDialog.setMessage("Are you sure you want to delete this chore?");
            alertDialog.setCancelable(false);

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Yes", (dialog, which) -> {

                // Stops a second delete from this row's button while the list reloads.
                holder.imageButtonDeleteGuestChoreItemChores.setClickable(false);

                AppDatabase db = AppDatabase.getDbInstance(activity.getApplicationContext());

                db.localChoresDao().deleteLocalChore(currentChore);

                // Removes the chore from the adapter's list so the row count drops before
                // notifyDataSetChanged redraws.
                listChores.remove(position);

                ((NoApartmentMainActivity) activity).fragmentGuestChores.getChores();

                Snackbar.make(((NoApartmentMainActivity) activity).bottomNavigationGuestMainActivity, "Chore successfully deleted!", Snackbar.LENGTH_LONG)
                        .setBackgroundTint(activity.getResources().getColor(R.color.defaultPurple, activity.getResources().newTheme()))
                        .show();

                // Redraws every row, because positions after the removed one have shifted.
                notifyDataSetChanged();
            });

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"No", (dialog, which) -> {
                dialog.dismiss();

            });

            alertDialog.show();
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        if (listChores != null)
        {
            return listChores.size();
        }

        return 0;
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder
    {
        public TextView textViewListItemGuestChoreName;
        public ImageButton imageButtonDeleteGuestChoreItemChores;
        public CheckBox listItemGuestChoresCheckboxIsCompleted;
        public TextView textViewListItemGuestChoresDueDate;

        public CustomViewHolder(@NonNull View itemView)
        {
            super(itemView);

            textViewListItemGuestChoreName = itemView.findViewById(R.id.textViewListItemGuestChoreName);
            imageButtonDeleteGuestChoreItemChores = itemView.findViewById(R.id.imageButtonDeleteGuestChoreItemChores);
            listItemGuestChoresCheckboxIsCompleted = itemView.findViewById(R.id.listItemGuestChoresCheckboxIsCompleted);
            textViewListItemGuestChoresDueDate = itemView.findViewById(R.id.textViewListItemGuestChoresDueDate);
        }
    }
}

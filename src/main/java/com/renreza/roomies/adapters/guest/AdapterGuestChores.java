/*
 * Shows chores stored in the local Room database as rows with a name, a due date and a completion
 * checkbox. Ticking an unfinished chore opens a confirmation dialog: Yes marks it complete in
 * memory and in the database and locks the checkbox, while No unticks it again. Deleting removes
 * the chore from the database and from the shared list, asks the GuestMainActivity's chores
 * fragment to reload, and rebinds every row. The activity must be a GuestMainActivity for
 * deletion, since that path casts it to reach the fragment and the bottom navigation view.
 */
package com.renreza.roomies.adapters.guest;

import android.app.Activity;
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
import com.renreza.roomies.R;
import com.renreza.roomies.activities.GuestMainActivity;
import com.renreza.roomies.database.AppDatabase;
import com.renreza.roomies.database.chores.LocalChore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AdapterGuestChores extends RecyclerView.Adapter<AdapterGuestChores.CustomViewHolder> {
    private final Activity activity;
    /**
     * The caller's list, shared rather than copied; deletion removes items from it directly.
     */
    private final List<LocalChore> listChores;

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        public TextView textViewListItemGuestChoreName;
        public ImageButton imageButtonDeleteGuestChoreItemChores;
        public CheckBox listItemGuestChoresCheckboxIsCompleted;
        public TextView textViewListItemGuestChoresDueDate;

        public CustomViewHolder(@NonNull View view) {
            super(view);
            textViewListItemGuestChoreName = (TextView) view.findViewById(R.id.textViewListItemGuestChoreName);
            imageButtonDeleteGuestChoreItemChores = (ImageButton) view.findViewById(R.id.imageButtonDeleteGuestChoreItemChores);
            listItemGuestChoresCheckboxIsCompleted = (CheckBox) view.findViewById(R.id.listItemGuestChoresCheckboxIsCompleted);
            textViewListItemGuestChoresDueDate = (TextView) view.findViewById(R.id.textViewListItemGuestChoresDueDate);
        }
    }

    public AdapterGuestChores(Activity activity, List<LocalChore> listChores) {
        this.activity = activity;
        this.listChores = listChores;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_guest_chores, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        LocalChore chore = listChores.get(position);

        holder.textViewListItemGuestChoreName.setText(chore.choreName);

        // setChecked does not fire the OnClickListener, so restoring the saved state during
        // binding never opens the confirmation dialog.
        holder.listItemGuestChoresCheckboxIsCompleted.setChecked(chore.isCompleted);

        // Convert chore deadline from milliseconds to dd-MM-yyyy format and apply it to the textView.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        // dateDue holds epoch milliseconds as text and is formatted in the device's default time
        // zone; for example "86400000" gives 02-01-1970 under UTC, and a non-numeric value throws
        // NumberFormatException.
        String deadline = sdf.format(new Date(Long.parseLong(chore.dateDue)));
        holder.textViewListItemGuestChoresDueDate.setText(deadline);

        // A completed chore cannot be unticked, because a disabled checkbox receives no clicks.
        if (chore.isCompleted) holder.listItemGuestChoresCheckboxIsCompleted.setEnabled(false);
        else {
            // A recycled row may have shown a completed chore, so the box is unlocked again.
            holder.listItemGuestChoresCheckboxIsCompleted.setEnabled(true);
            holder.listItemGuestChoresCheckboxIsCompleted.setOnClickListener(v -> {
                // The click listener runs after the box has toggled, so isChecked is the new
                // state; unticking an unfinished chore does nothing here.
                if (holder.listItemGuestChoresCheckboxIsCompleted.isChecked()) {
                    // If the user checked the checkbox, show an alert dialog asking them if they are sure they want to
                    // complete the chore.
                    AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.DatePickerDialog).create();
                    alertDialog.setTitle("Confirm");
                    // Not cancelable, so the user must press Yes or No, and each button leaves the
                    // checkbox matching what is stored.
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("Are you sure you want to complete this chore?");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", (dialog, which) -> {
                        AppDatabase db = AppDatabase.getDbInstance(activity.getApplicationContext());
                        // The in-memory chore is updated too, so a later rebind of this row shows
                        // it completed and locked without a reload.
                        chore.isCompleted = true;
                        db.localChoresDao().completeChore(chore.isCompleted, chore.choreId);

                        holder.listItemGuestChoresCheckboxIsCompleted.setEnabled(false);

                        Snackbar.make(holder.itemView, "Chore successfully completed!", Snackbar.LENGTH_LONG).setBackgroundTint(activity.getResources()
                                .getColor(R.color.defaultPurple, activity.getResources().newTheme())).show();
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", (dialog, which) -> {
                        dialog.dismiss();
                        // Undoes the tick so the box again matches the uncompleted chore.
                        holder.listItemGuestChoresCheckboxIsCompleted.setChecked(false);
                    });
                    alertDialog.show();
                }
            });
        }

        holder.imageButtonDeleteGuestChoreItemChores.setOnClickListener(view -> {
            // Show a confirmation dialog for the Delete button.
            AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.DatePickerDialog).create();
            alertDialog.setTitle("Confirm");
            alertDialog.setMessage("Are you sure you want to delete this chore?");
            alertDialog.setCancelable(false);
            // If the user chooses "Yes", delete the chore from the Room database and reset the list view.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", (dialog, which) -> {
                // Stops this row's delete button from starting a second deletion before the list
                // is refreshed.
                holder.imageButtonDeleteGuestChoreItemChores.setClickable(false);
                AppDatabase db = AppDatabase.getDbInstance(activity.getApplicationContext());
                db.localChoresDao().deleteLocalChore(chore);
                // Removes by the position captured when this row was bound.
                listChores.remove(position);

                // Reload the chores in the guest chores fragment.
                ((GuestMainActivity) activity).fragmentGuestChores.getChores();

                Snackbar.make(((GuestMainActivity) activity).bottomNavigationGuestMainActivity, "Chore successfully deleted!", Snackbar.LENGTH_LONG).setBackgroundTint(activity.getResources()
                        .getColor(R.color.defaultPurple, activity.getResources().newTheme())).show();

                // Rebinding every row re-captures positions in the click handlers so they match
                // the shortened list.
                notifyDataSetChanged();
            });

            // If the user selects "No", simply close the dialog.
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", (dialog, which) -> dialog.dismiss());

            // Display the dialog.
            alertDialog.show();

        });
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        if (listChores != null) return listChores.size();
        else return 0;
    }
}

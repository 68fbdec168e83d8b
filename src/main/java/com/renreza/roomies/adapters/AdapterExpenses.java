/*
 * Shows each expense in the list as a row with its name, dollar cost and due date, and lets the
 * user delete it after confirming in a dialog. The adapter keeps the caller's own ArrayList rather
 * than a copy. A confirmed delete removes the node expenses/<apartment id>/<expense id> from the
 * Realtime Database. On success the item leaves that list, the total in a text view found through
 * the activity is recomputed, and every row is refreshed. On failure the row's button is
 * re-enabled and a toast appears, and the list is left unchanged.
 */
package com.renreza.roomies.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renreza.roomies.R;
import com.renreza.roomies.models.Expense;
import com.renreza.roomies.util.SharedPreferenceUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * The list is held by reference, so items the caller adds or removes show up only after it calls a
 * notify method on this adapter.
 */
public class AdapterExpenses extends RecyclerView.Adapter<AdapterExpenses.CustomViewHolder> {

    private final Activity activity;
    private final ArrayList<Expense> listExpenses;

    public AdapterExpenses(Activity activity, ArrayList<Expense> listExpenses) {
        this.activity = activity;
        this.listExpenses = listExpenses;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_expenses, parent, false);
        return new CustomViewHolder(view);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        // The reference is looked up on every bind and captured by the delete listener below. The
        // apartment id under it is read from shared preferences only when Yes is pressed.
        DatabaseReference queryExpenses = FirebaseDatabase.getInstance().getReference("expenses");

        final Expense expense = listExpenses.get(position);
        holder.textViewListItemExpenseName.setText(expense.expenseName);
        // The cost string is shown as stored, behind a dollar sign, so "40" becomes "$40".
        String expenseAmount = "$" + expense.expenseCost;
        holder.textViewListItemExpenseAmount.setText(expenseAmount);
        // A new formatter is built on each bind with the pattern day-month-year, with day and
        // month padded to two digits.
        String dateDueFormatted = new SimpleDateFormat("dd-MM-yyyy").format(expense.dateDue);
        holder.textViewListItemExpensesDueDate.setText(dateDueFormatted);

        holder.imageButtonDeleteExpenseItemExpenses.setOnClickListener(view -> {
            final AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.DatePickerDialog).create();

            alertDialog.setTitle("Confirm");
            // With cancelling turned off, the back button and taps outside the dialog do nothing,
            // so it closes only through Yes or No.
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Are you sure you want to delete this expense?");

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", (dialogInterface, i) -> {

                // Blocks repeated taps while the removal is in flight. The failure listener turns
                // the button back on, and a later bind also restores it because setOnClickListener
                // makes the view clickable again.
                holder.imageButtonDeleteExpenseItemExpenses.setClickable(false);

                // Both listeners are added without an executor, so they run on the main thread and
                // may touch views directly.
                queryExpenses.child(SharedPreferenceUtilities.getApartmentId(activity.getApplicationContext())).child(expense.expenseId).removeValue().addOnSuccessListener(unused -> {
                    // The local list changes only inside the success callback, after the database
                    // call has finished. The row's expense is removed, not the position captured
                    // at bind time, which an earlier removal may have shifted.
                    listExpenses.remove(expense);

                    // Recalculate the total shown in the expenses fragment
                    TextView textViewFragmentExpensesTotalExpenses = activity.findViewById(R.id.textViewFragmentExpensesTotalExpenses);
                    // Summed from the list after the removal. If the remaining costs are "40" and
                    // "25", the total is 65 and the label reads "$65"; an empty list gives "$0".
                    int total = 0;

                    for (Expense remainingExpense : listExpenses) {
                        // Each remaining cost must be a whole-number string, since
                        // Integer.parseInt throws NumberFormatException on text such as "12.50".
                        total += Integer.parseInt(remainingExpense.expenseCost);
                    }

                    String totalFormatted = "$" + total;
                    textViewFragmentExpensesTotalExpenses.setText(totalFormatted);

                    // A full refresh rebinds every row, since each row after the removed item
                    // moves up one position.
                    notifyDataSetChanged();

                    // The row may have been recycled off the screen by an earlier removal, so the
                    // message is shown on the activity's content.
                    Snackbar.make(activity.findViewById(android.R.id.content), "Expense successfully deleted!", Snackbar.LENGTH_LONG).setBackgroundTint(activity.getResources().getColor(R.color.defaultPurple, activity.getResources().newTheme())).show();
                }).addOnFailureListener(e -> {
                    holder.imageButtonDeleteExpenseItemExpenses.setClickable(true);
                    Toast.makeText(activity, "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
                });
            });

            // Declining only closes the dialog; nothing is sent to the database.
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", (dialogInterface, i) -> dialogInterface.dismiss());

            alertDialog.show();
        });

    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return listExpenses != null ? listExpenses.size() : 0;
    }

    /**
     * Holds the row's views, found once when the row is inflated, so each bind only sets their
     * content.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        public TextView textViewListItemExpenseAmount, textViewListItemExpensesDueDate, textViewListItemExpenseName;
        public ImageButton imageButtonDeleteExpenseItemExpenses;

        public CustomViewHolder(@NonNull View itemView) {
            super(itemView);

            textViewListItemExpenseAmount = itemView.findViewById(R.id.textViewListItemExpenseAmount);
            textViewListItemExpensesDueDate = itemView.findViewById(R.id.textViewListItemExpensesDueDate);
            textViewListItemExpenseName = itemView.findViewById(R.id.textViewListItemExpenseName);
            imageButtonDeleteExpenseItemExpenses = itemView.findViewById(R.id.imageButtonDeleteExpenseItemExpenses);
        }
    }
}

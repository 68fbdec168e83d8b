/*
 * Shows expenses stored in the local Room database as rows with name, dollar amount and due date,
 * each with a delete button behind a confirmation dialog. Confirming deletion removes the expense
 * from the database and from the shared list, recomputes the total shown in the activity's layout,
 * asks the GuestMainActivity's expenses fragment to reload, and rebinds every row. The activity
 * must be a GuestMainActivity whose layout contains the total TextView, since deletion casts it
 * and looks that view up.
 */
package com.renreza.roomies.adapters.guest;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.renreza.roomies.R;
import com.renreza.roomies.activities.GuestMainActivity;
import com.renreza.roomies.database.AppDatabase;
import com.renreza.roomies.database.expenses.LocalExpense;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AdapterGuestExpenses extends RecyclerView.Adapter<AdapterGuestExpenses.CustomViewHolder> {
    private final Activity activity;
    /**
     * The caller's list, shared rather than copied; deletion removes items from it directly and
     * the total is summed over it.
     */
    private final List<LocalExpense> listExpenses;


    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        public TextView textViewListItemGuestExpenseAmount;
        public TextView textViewListItemGuestExpensesDueDate;
        public TextView textViewListItemGuestExpenseName;
        public ImageButton imageButtonDeleteGuestExpenseItemExpenses;


        public CustomViewHolder(@NonNull View view) {
            super(view);
            textViewListItemGuestExpenseAmount = (TextView) view.findViewById(R.id.textViewListItemGuestExpenseAmount);
            textViewListItemGuestExpensesDueDate = (TextView) view.findViewById(R.id.textViewListItemGuestExpensesDueDate);
            textViewListItemGuestExpenseName = (TextView) view.findViewById(R.id.textViewListItemGuestExpenseName);
            imageButtonDeleteGuestExpenseItemExpenses = (ImageButton) view.findViewById(R.id.imageButtonDeleteGuestExpenseItemExpenses);
        }
    }

    public AdapterGuestExpenses(Activity activity, List<LocalExpense> listExpenses) {
        this.activity = activity;
        this.listExpenses = listExpenses;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_no_apartment_expenses, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        final LocalExpense expense = listExpenses.get(position);

        holder.textViewListItemGuestExpenseName.setText(expense.expenseName);

        // The cost is shown as stored with a dollar sign prefixed, so "25" displays as $25.
        String expenseCost = "$" + expense.expenseCost;
        holder.textViewListItemGuestExpenseAmount.setText(expenseCost);

        // Convert expense deadline from milliseconds to dd-MM-yyyy format and apply it to the textView.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        // dateDue holds epoch milliseconds as text, formatted in the device's default time zone; a
        // non-numeric value throws NumberFormatException.
        String deadline = sdf.format(new Date(Long.parseLong(expense.dateDue)));
        holder.textViewListItemGuestExpensesDueDate.setText(deadline);

        holder.imageButtonDeleteGuestExpenseItemExpenses.setOnClickListener(view -> {
            // Show a confirmation dialog for the Delete button.
            AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.DatePickerDialog).create();
            alertDialog.setTitle("Confirm");
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Are you sure you want to delete this expense?");

            // If the user chooses "Yes", delete the expense from the Room database and reset the list view.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", (dialog, which) -> {
                // Stops this row's delete button from starting a second deletion before the list
                // is refreshed.
                holder.imageButtonDeleteGuestExpenseItemExpenses.setClickable(false);
                AppDatabase db = AppDatabase.getDbInstance(activity.getApplicationContext());
                db.localExpensesDao().deleteLocalExpense(expense);
                // Removes by the position captured when this row was bound, before the total is
                // summed so the deleted expense is excluded.
                listExpenses.remove(position);

                TextView totalExpenses = (TextView) activity.findViewById(R.id.textViewFragmentGuestExpensesTotalExpenses);
                int totalExpensesAmount = 0;
                for (LocalExpense expenseItem : listExpenses) {
                    // Costs are parsed as whole numbers; remaining costs "10" and "25" give a
                    // total of 35, while a cost such as "12.50" throws NumberFormatException.
                    totalExpensesAmount += Integer.parseInt(expenseItem.expenseCost);
                }

                totalExpenses.setText("$" + totalExpensesAmount);

                // Reload the expenses in the guest expenses fragment.
                ((GuestMainActivity) activity).fragmentGuestExpenses.getExpenses();

                Snackbar.make(((GuestMainActivity) activity).bottomNavigationGuestMainActivity, "Expense successfully deleted!", Snackbar.LENGTH_LONG).setBackgroundTint(activity.getResources()
                        .getColor(R.color.defaultPurple, activity.getResources().newTheme())).show();

                // Rebinding every row re-captures positions in the click handlers so they match
                // the shortened list.
                notifyDataSetChanged();
            });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", (dialog, which) -> dialog.dismiss());
            alertDialog.show();

        });
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return listExpenses != null ? listExpenses.size() : 0;
    }
}

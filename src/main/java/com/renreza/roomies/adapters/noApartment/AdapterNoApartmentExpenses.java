/*
 * Lists the guest's locally stored expenses with name, cost and due date, and deletes one after a
 * confirm dialog. A delete removes the expense from the Room table and from the list, and
 * recomputes the total in the expenses screen's total TextView from the remaining items. It then
 * asks the activity's expenses fragment to reload and shows a Snackbar. The host must be
 * NoApartmentMainActivity, since the adapter reaches that fragment and the bottom navigation by a
 * cast.
 */
package com.renreza.roomies.adapters.noApartment;

import android.app.Activity;
import android.content.DialogInterface;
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
import com.renreza.roomies.activities.NoApartmentMainActivity;
import com.renreza.roomies.database.AppDatabase;
import com.renreza.roomies.database.expenses.LocalExpense;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AdapterNoApartmentExpenses extends RecyclerView.Adapter<AdapterNoApartmentExpenses.CustomViewHolder> {

    private final Activity activity;
    private final List<LocalExpense> listExpenses;

    public AdapterNoApartmentExpenses(Activity activity, List<LocalExpense> expenses) {
        this.activity = activity;
        this.listExpenses = expenses;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_no_apartment_expenses, parent, false);
        return new CustomViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterNoApartmentExpenses.CustomViewHolder holder, int position) {

        final LocalExpense currentExpense = listExpenses.get(position);

        holder.textViewListItemGuestExpenseName.setText(currentExpense.expenseName);
        // The cost is shown as stored, with a dollar sign in front, e.g. "25" shows as $25.
        String expenseCostString = "$" + currentExpense.expenseCost;
        holder.textViewListItemGuestExpenseAmount.setText(expenseCostString);

        SimpleDateFormat simpleDate = new SimpleDateFormat("dd-MM-yyyy");

        // dateDue holds epoch milliseconds as a string and must parse as a long.
        String stringDate = simpleDate.format(new Date(Long.parseLong(currentExpense.dateDue)));

        holder.textViewListItemGuestExpensesDueDate.setText(stringDate);

        holder.imageButtonDeleteGuestExpenseItemExpenses.setOnClickListener(v->{

            final AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.DatePickerDialog).create();
            alertDialog.setTitle("Confirm");
            // Not cancelable, so only Yes or No can close the dialog.
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Are you sure you want to delete this expense?");

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Yes", (dialog, which) -> {
                // Stops this row's button from starting a second delete.
                holder.imageButtonDeleteGuestExpenseItemExpenses.setClickable(false);

                AppDatabase db = AppDatabase.getDbInstance(activity.getApplicationContext());
                db.localExpensesDao().deleteLocalExpense(currentExpense);

                // Removed from the list before the total is summed, so the deleted cost is left
                // out.
                listExpenses.remove(position);

                // Looked up in the activity's own views, so the total field must be part of its
                // current layout.
                TextView textViewFragmentGuestExpensesTotalExpenses = activity.findViewById(R.id.textViewFragmentGuestExpensesTotalExpenses);

                int totalExpensesInt = 0;

                // Sums the remaining costs as whole numbers, e.g. 12 and 30 left give $42. A cost
                // that isn't a plain integer makes parseInt throw.
                for (LocalExpense expense : listExpenses)
                {
                    totalExpensesInt += Integer.parseInt(expense.expenseCost);
                }

                String totalExpenses = "$" + totalExpensesInt;

                textViewFragmentGuestExpensesTotalExpenses.setText(totalExpenses);

                ((NoApartmentMainActivity) activity).fragmentGuestExpenses.getExpenses();

                Snackbar.make(((NoApartmentMainActivity) activity).bottomNavigationGuestMainActivity,
                        "Expense successfully deleted!", Snackbar.LENGTH_LONG)
                        .setBackgroundTint(activity.getResources().getColor(R.color.defaultPurple, activity.getResources().newTheme()))
                        .show();

                notifyDataSetChanged();
            });

            // No only closes the dialog and leaves the expense and the list unchanged.
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"No", (dialog, which) -> dialog.dismiss());

            alertDialog.show();
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        if (listExpenses != null)
        {
            return listExpenses.size();
        }

        return 0;
    }

    /**
     * Caches the four row views once per row view for reuse across binds.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder
    {
        public TextView textViewListItemGuestExpenseAmount;
        public TextView textViewListItemGuestExpensesDueDate;
        public TextView textViewListItemGuestExpenseName;
        public ImageButton imageButtonDeleteGuestExpenseItemExpenses;

        public CustomViewHolder(@NonNull View itemView)
        {
            super(itemView);

            textViewListItemGuestExpenseAmount = itemView.findViewById(R.id.textViewListItemGuestExpenseAmount);
            textViewListItemGuestExpensesDueDate = itemView.findViewById(R.id.textViewListItemGuestExpensesDueDate);
            textViewListItemGuestExpenseName = itemView.findViewById(R.id.textViewListItemGuestExpenseName);
            imageButtonDeleteGuestExpenseItemExpenses = itemView.findViewById(R.id.imageButtonDeleteGuestExpenseItemExpenses);
        }
    }
}

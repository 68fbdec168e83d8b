/*
 * Room entity whose public fields map one-to-one to columns of the LocalExpense table.
 */
package com.renreza.roomies.database.expenses;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class LocalExpense {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "expense_id")
    public int expenseId;

    @ColumnInfo(name = "expense_name")
    public String expenseName;

    /**
     * Cost is stored as text, not as a number.
     */
    @ColumnInfo(name = "expense_cost")
    public String expenseCost;

    @ColumnInfo(name = "expense_date_due")
    public String dateDue;

    @ColumnInfo(name = "expense_date_created")
    public String dateCreated;

}

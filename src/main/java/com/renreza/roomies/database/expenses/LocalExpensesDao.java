/*
 * Declares the expense table operations, which LocalExpensesDao_Impl implements; unlike the chore
 * DAO there is no update query.
 */
package com.renreza.roomies.database.expenses;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface LocalExpensesDao {

    @Insert
    void insertLocalExpense(LocalExpense... localExpenses);

    /**
     * Matches the row by expense_id only.
     */
    @Delete
    void deleteLocalExpense(LocalExpense localExpense);

    @Query("DELETE FROM LocalExpense")
    void deleteAllLocalExpenses();

    @Query("SELECT * FROM LocalExpense")
    List<LocalExpense> getAllLocalExpenses();

    @Query("SELECT COUNT(*) FROM LocalExpense")
    int getNumberOfExpenses();

}

/*
 * Checks three low-level pieces: the Utilities input checks, the local chore and expense DAOs of
 * AppDatabase, and InputFilterMinMax on a real EditText. The DAO test works on the single instance
 * returned by getDbInstance, so each insert, update or delete is visible to the next read in the
 * same method.
 */
package com.renreza.roomies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputFilter;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.renreza.roomies.database.AppDatabase;
import com.renreza.roomies.database.chores.LocalChore;
import com.renreza.roomies.database.chores.LocalChoresDao;
import com.renreza.roomies.database.expenses.LocalExpense;
import com.renreza.roomies.database.expenses.LocalExpensesDao;
import com.renreza.roomies.util.InputFilterMinMax;
import com.renreza.roomies.util.Utilities;

import org.junit.Test;

public class FoundationTest extends AppTest {

    @Test
    public void inputRules() {
        assertTrue(Utilities.isEmail("ana@example.com"));
        assertFalse(Utilities.isEmail("ana@"));
        assertFalse(Utilities.isEmail(""));
        assertFalse(Utilities.isEmail(null));

        // The pair fixes the length threshold the test expects: five characters are refused, six
        // accepted.
        assertTrue(Utilities.isPassword("secret"));
        assertFalse(Utilities.isPassword("short"));

        // Null and whitespace-only text both count as empty; one visible character among spaces
        // does not.
        assertTrue(Utilities.isEmpty(null));
        assertTrue(Utilities.isEmpty(" \n "));
        assertFalse(Utilities.isEmpty(" a "));

        assertTrue(Utilities.doPasswordsMatch("secret1", "secret1"));
        assertFalse(Utilities.doPasswordsMatch("secret1", "secret2"));
    }

    @Test
    public void localChoresAndExpenses() {
        AppDatabase db = AppDatabase.getDbInstance(RuntimeEnvironment.getApplication());
        LocalChoresDao chores = db.localChoresDao();
        LocalChore dishes = new LocalChore();
        dishes.choreName = "Dishes";
        dishes.dateDue = "86400000";
        LocalChore trash = new LocalChore();
        trash.choreName = "Trash";
        // Both chores go in through one varargs call, so the count afterwards is 2.
        chores.insertLocalChore(dishes, trash);
        assertEquals(2, chores.getNumberOfChores());

        // The test expects rows back in insertion order, so row 0 is Dishes; the read-back row
        // carries the choreId assigned on insert, which the unsaved dishes object may not hold.
        LocalChore saved = chores.getAllLocalChores().get(0);
        assertEquals("Dishes", saved.choreName);
        assertEquals("86400000", saved.dateDue);
        // A new chore starts open; completeChore sets the flag on the row with that id.
        assertFalse(saved.isCompleted);
        chores.completeChore(true, saved.choreId);
        assertTrue(chores.getAllLocalChores().get(0).isCompleted);

        // Deleting by the stored entity removes only Dishes, leaving Trash as the first row.
        chores.deleteLocalChore(saved);
        assertEquals("Trash", chores.getAllLocalChores().get(0).choreName);
        chores.deleteAllLocalChores();
        assertEquals(0, chores.getNumberOfChores());

        LocalExpensesDao expenses = db.localExpensesDao();
        LocalExpense rent = new LocalExpense();
        rent.expenseName = "Rent";
        rent.expenseCost = "500";
        LocalExpense power = new LocalExpense();
        power.expenseName = "Power";
        expenses.insertLocalExpense(rent, power);
        assertEquals(2, expenses.getNumberOfExpenses());
        assertEquals("500", expenses.getAllLocalExpenses().get(0).expenseCost);
        // Removes Rent, the first row, so Power moves to row 0.
        expenses.deleteLocalExpense(expenses.getAllLocalExpenses().get(0));
        assertEquals("Power", expenses.getAllLocalExpenses().get(0).expenseName);
        expenses.deleteAllLocalExpenses();
        assertEquals(0, expenses.getNumberOfExpenses());
    }

    @Test
    public void freeSpotsFilterKeepsOneToTwelve() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[]{new InputFilterMinMax("1", "12")});
        // Appending one character at a time makes the filter judge each step: "1" and then "12"
        // both lie in range.
        field.getText().append("1");
        field.getText().append("2");
        assertEquals("12", field.getText().toString());
        // "125" would exceed 12, so the filter drops the keystroke and the text stays "12".
        field.getText().append("5");
        assertEquals("12", field.getText().toString());
        field.getText().clear();
        // "0" is below the minimum and "x" is not a number, so both are refused and the field
        // stays empty.
        field.getText().append("0");
        assertEquals("", field.getText().toString());
        field.getText().append("x");
        assertEquals("", field.getText().toString());
    }
}

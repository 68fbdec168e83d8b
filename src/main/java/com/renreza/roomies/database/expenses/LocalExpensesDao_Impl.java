/*
 * Implements LocalExpensesDao over a RoomDatabase. It uses one insertion adapter, one deletion
 * adapter and one shared delete-all statement, all built in the constructor and reused. Writes run
 * inside a transaction that is kept only if setTransactionSuccessful is reached, so an exception
 * rolls it back. Reads borrow a pooled RoomSQLiteQuery, map rows onto LocalExpense by column name,
 * and release the cursor and the query in finally. Every method first asserts that it is not
 * inside a suspending transaction.
 */
package com.renreza.roomies.database.expenses;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocalExpensesDao_Impl implements LocalExpensesDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LocalExpense> __insertionAdapterOfLocalExpense;

  private final EntityDeletionOrUpdateAdapter<LocalExpense> __deletionAdapterOfLocalExpense;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllLocalExpenses;

  public LocalExpensesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalExpense = new EntityInsertionAdapter<LocalExpense>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an expenseId of 0 into NULL so SQLite assigns the id; a nonzero
        // duplicate id makes OR ABORT throw.
        return "INSERT OR ABORT INTO `LocalExpense` (`expense_id`,`expense_name`,`expense_cost`,`expense_date_due`,`expense_date_created`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalExpense value) {
        // Positions follow the column list, where the due date (4) comes before the created date
        // (5), unlike the field order in LocalExpense; swapping them would store each date in the
        // other's column.
        stmt.bindLong(1, value.expenseId);
        if (value.expenseName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.expenseName);
        }
        // A null cost is stored as SQL NULL and read back as null.
        if (value.expenseCost == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.expenseCost);
        }
        if (value.dateDue == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.dateDue);
        }
        if (value.dateCreated == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.dateCreated);
        }
      }
    };
    this.__deletionAdapterOfLocalExpense = new EntityDeletionOrUpdateAdapter<LocalExpense>(__db) {
      @Override
      public String createQuery() {
        // Only expense_id selects the row; an id with no match deletes nothing.
        return "DELETE FROM `LocalExpense` WHERE `expense_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalExpense value) {
        stmt.bindLong(1, value.expenseId);
      }
    };
    // Compiled once and shared, so deleteAllLocalExpenses pairs each acquire with a release in
    // finally.
    this.__preparedStmtOfDeleteAllLocalExpenses = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM LocalExpense";
        return _query;
      }
    };
  }

  @Override
  public void insertLocalExpense(final LocalExpense... localExpenses) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All varargs expenses go into one transaction, so if any insert aborts, none are kept.
      __insertionAdapterOfLocalExpense.insert(localExpenses);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteLocalExpense(final LocalExpense localExpense) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfLocalExpense.handle(localExpense);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllLocalExpenses() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllLocalExpenses.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction, so the statement is returned for reuse even if the delete
      // throws.
      __preparedStmtOfDeleteAllLocalExpenses.release(_stmt);
    }
  }

  @Override
  public List<LocalExpense> getAllLocalExpenses() {
    final String _sql = "SELECT * FROM LocalExpense";
    // Takes zero bind arguments because the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are resolved by name before the loop; a missing column throws instead of reading
      // the wrong one.
      final int _cursorIndexOfExpenseId = CursorUtil.getColumnIndexOrThrow(_cursor, "expense_id");
      final int _cursorIndexOfExpenseName = CursorUtil.getColumnIndexOrThrow(_cursor, "expense_name");
      final int _cursorIndexOfExpenseCost = CursorUtil.getColumnIndexOrThrow(_cursor, "expense_cost");
      final int _cursorIndexOfDateDue = CursorUtil.getColumnIndexOrThrow(_cursor, "expense_date_due");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "expense_date_created");
      // An empty table yields an empty list, not null.
      final List<LocalExpense> _result = new ArrayList<LocalExpense>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocalExpense _item;
        _item = new LocalExpense();
        _item.expenseId = _cursor.getInt(_cursorIndexOfExpenseId);
        if (_cursor.isNull(_cursorIndexOfExpenseName)) {
          _item.expenseName = null;
        } else {
          _item.expenseName = _cursor.getString(_cursorIndexOfExpenseName);
        }
        if (_cursor.isNull(_cursorIndexOfExpenseCost)) {
          _item.expenseCost = null;
        } else {
          _item.expenseCost = _cursor.getString(_cursorIndexOfExpenseCost);
        }
        if (_cursor.isNull(_cursorIndexOfDateDue)) {
          _item.dateDue = null;
        } else {
          _item.dateDue = _cursor.getString(_cursorIndexOfDateDue);
        }
        if (_cursor.isNull(_cursorIndexOfDateCreated)) {
          _item.dateCreated = null;
        } else {
          _item.dateCreated = _cursor.getString(_cursorIndexOfDateCreated);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getNumberOfExpenses() {
    final String _sql = "SELECT COUNT(*) FROM LocalExpense";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) returns one row, which holds 0 for an empty table; the else branch covers a
      // cursor with no rows.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Empty since every field is an int or String, which need no converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

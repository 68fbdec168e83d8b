/*
 * Implements LocalChoresDao over a RoomDatabase. The constructor builds one insertion adapter, one
 * deletion adapter and two shared statements, and all of them are reused across calls. Each write
 * runs between beginTransaction and endTransaction and is kept only if setTransactionSuccessful is
 * reached, so an exception rolls it back. Reads borrow a pooled RoomSQLiteQuery, map cursor rows
 * onto LocalChore fields by column name, and release the cursor and the query in finally. Every
 * method first asserts that it is not inside a suspending transaction.
 */
package com.renreza.roomies.database.chores;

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

public final class LocalChoresDao_Impl implements LocalChoresDao {
  /**
   * Database that supplies every statement and wraps each write in a transaction.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LocalChore> __insertionAdapterOfLocalChore;

  private final EntityDeletionOrUpdateAdapter<LocalChore> __deletionAdapterOfLocalChore;

  private final SharedSQLiteStatement __preparedStmtOfCompleteChore;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllLocalChores;

  public LocalChoresDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalChore = new EntityInsertionAdapter<LocalChore>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a choreId of 0 into NULL so SQLite assigns a fresh id; a nonzero id
        // is stored as given, and a duplicate id makes OR ABORT throw.
        return "INSERT OR ABORT INTO `LocalChore` (`chore_id`,`chore_name`,`chore_date_created`,`chore_date_due`,`chore_is_completed`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalChore value) {
        // Bind positions 1 to 5 follow the column list in the query; reordering one without the
        // other stores values in the wrong columns.
        stmt.bindLong(1, value.choreId);
        // Null strings are bound as SQL NULL, and getAllLocalChores turns NULL back into null.
        if (value.choreName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.choreName);
        }
        if (value.dateCreated == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.dateCreated);
        }
        if (value.dateDue == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.dateDue);
        }
        final int _tmp;
        // The boolean is stored as 1 or 0; getAllLocalChores reads any nonzero value back as true.
        _tmp = value.isCompleted ? 1 : 0;
        stmt.bindLong(5, _tmp);
      }
    };
    this.__deletionAdapterOfLocalChore = new EntityDeletionOrUpdateAdapter<LocalChore>(__db) {
      @Override
      public String createQuery() {
        // Only the primary key decides which row is removed; the other fields of the passed chore
        // are ignored.
        return "DELETE FROM `LocalChore` WHERE `chore_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalChore value) {
        stmt.bindLong(1, value.choreId);
      }
    };
    // Compiled once per DAO and shared, so every acquire must be matched by a release, as
    // completeChore does in finally.
    this.__preparedStmtOfCompleteChore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE LocalChore SET chore_is_completed=? WHERE chore_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllLocalChores = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM LocalChore";
        return _query;
      }
    };
  }

  @Override
  public void insertLocalChore(final LocalChore... localChore) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All varargs chores are inserted in this one transaction, so if one insert aborts, the
      // exception skips setTransactionSuccessful and none are kept.
      __insertionAdapterOfLocalChore.insert(localChore);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteLocalChore(final LocalChore localChore) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfLocalChore.handle(localChore);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void completeChore(final boolean isComplete, final int choreId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfCompleteChore.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = isComplete ? 1 : 0;
    // Argument 1 is the flag and argument 2 is the id, matching the order of the placeholders in
    // the UPDATE.
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, choreId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction in finally, so the shared statement is returned for reuse
      // even when the update throws.
      __preparedStmtOfCompleteChore.release(_stmt);
    }
  }

  @Override
  public void deleteAllLocalChores() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllLocalChores.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllLocalChores.release(_stmt);
    }
  }

  @Override
  public List<LocalChore> getAllLocalChores() {
    final String _sql = "SELECT * FROM LocalChore";
    // Takes zero bind arguments because the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once by name, so the column order of SELECT * does not
      // matter; a missing column throws.
      final int _cursorIndexOfChoreId = CursorUtil.getColumnIndexOrThrow(_cursor, "chore_id");
      final int _cursorIndexOfChoreName = CursorUtil.getColumnIndexOrThrow(_cursor, "chore_name");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "chore_date_created");
      final int _cursorIndexOfDateDue = CursorUtil.getColumnIndexOrThrow(_cursor, "chore_date_due");
      final int _cursorIndexOfIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "chore_is_completed");
      // Presized to the row count; an empty table returns an empty list, not null.
      final List<LocalChore> _result = new ArrayList<LocalChore>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocalChore _item;
        _item = new LocalChore();
        _item.choreId = _cursor.getInt(_cursorIndexOfChoreId);
        if (_cursor.isNull(_cursorIndexOfChoreName)) {
          _item.choreName = null;
        } else {
          _item.choreName = _cursor.getString(_cursorIndexOfChoreName);
        }
        if (_cursor.isNull(_cursorIndexOfDateCreated)) {
          _item.dateCreated = null;
        } else {
          _item.dateCreated = _cursor.getString(_cursorIndexOfDateCreated);
        }
        if (_cursor.isNull(_cursorIndexOfDateDue)) {
          _item.dateDue = null;
        } else {
          _item.dateDue = _cursor.getString(_cursorIndexOfDateDue);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsCompleted);
        _item.isCompleted = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getNumberOfChores() {
    final String _sql = "SELECT COUNT(*) FROM LocalChore";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields one row even on an empty table, giving 0; the else branch only covers a
      // cursor with no row.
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
   * Empty because every field is an int, String or boolean, which Room maps without a converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

/*
 * Supplies the concrete database behind AppDatabase. createOpenHelper gives the SQL that creates
 * and drops the two tables and wires the open callback. createInvalidationTracker names the same
 * tables for change tracking. The two accessors build each DAO at most once per database instance,
 * and clearAllTables empties both tables inside one transaction.
 */
package com.renreza.roomies.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.renreza.roomies.database.chores.LocalChoresDao;
import com.renreza.roomies.database.chores.LocalChoresDao_Impl;
import com.renreza.roomies.database.expenses.LocalExpensesDao;
import com.renreza.roomies.database.expenses.LocalExpensesDao_Impl;

/**
 * Written in the form Room's annotation processor gives, which the build does not run. The tables
 * match the column names of LocalChore and LocalExpense and the queries of their DAOs.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * volatile makes the double-checked locking in the accessors publish a fully built DAO to other
   * threads.
   */
  private volatile LocalChoresDao _localChoresDao;

  private volatile LocalExpensesDao _localExpensesDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's version 1 matches version = 1 on AppDatabase's @Database annotation, so a
    // schema change has to update both.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The DAOs query these column names, so they must match. Ids are AUTOINCREMENT integers,
        // and chore_is_completed is a NOT NULL integer holding the boolean.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LocalChore` (`chore_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `chore_name` TEXT, `chore_date_created` TEXT, `chore_date_due` TEXT, `chore_is_completed` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LocalExpense` (`expense_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `expense_name` TEXT, `expense_cost` TEXT, `expense_date_due` TEXT, `expense_date_created` TEXT)");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `LocalChore`");
        _db.execSQL("DROP TABLE IF EXISTS `LocalExpense`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The opened database is stored before the invalidation tracker is initialised on it, so
        // the base class can use it from then on.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Accepts any existing schema without checking its columns.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "roomies_local_db_1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The table names must match those in the CREATE TABLE statements for change tracking to fire.
    return new InvalidationTracker(this, "LocalChore", "LocalExpense");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Both deletes run in one transaction, so either both tables are emptied or, on an exception,
    // neither is.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `LocalChore`");
      _db.execSQL("DELETE FROM `LocalExpense`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public LocalChoresDao localChoresDao() {
    // The second null check inside the lock stops two threads that both saw null from each
    // building a DAO.
    if (_localChoresDao == null) {
      synchronized (this) {
        if (_localChoresDao == null) {
          _localChoresDao = new LocalChoresDao_Impl(this);
        }
      }
    }
    return _localChoresDao;
  }

  @Override
  public LocalExpensesDao localExpensesDao() {
    if (_localExpensesDao == null) {
      synchronized (this) {
        if (_localExpensesDao == null) {
          _localExpensesDao = new LocalExpensesDao_Impl(this);
        }
      }
    }
    return _localExpensesDao;
  }
}

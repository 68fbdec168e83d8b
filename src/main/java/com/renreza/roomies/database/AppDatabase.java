package com.renreza.roomies.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.renreza.roomies.database.chores.LocalChore;
import com.renreza.roomies.database.chores.LocalChoresDao;
import com.renreza.roomies.database.expenses.LocalExpense;
import com.renreza.roomies.database.expenses.LocalExpensesDao;

/**
 * The device's own database for chores and expenses kept without an apartment. There is one
 * instance per process, built on the application context, and every caller queries it on the main
 * thread.
 */
@Database(entities = {LocalChore.class, LocalExpense.class}, version = 1)
public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase INSTANCE;

    public abstract LocalChoresDao localChoresDao();

    public abstract LocalExpensesDao localExpensesDao();

    public static synchronized AppDatabase getDbInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = androidx.room.Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "roomies_local_db")
                    .allowMainThreadQueries()
                    .build();
        }
        return INSTANCE;
    }
}

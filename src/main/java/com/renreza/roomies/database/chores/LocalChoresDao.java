/*
 * Declares the chore table operations, which LocalChoresDao_Impl implements as blocking calls on
 * the calling thread.
 */
package com.renreza.roomies.database.chores;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface LocalChoresDao {

    @Insert
    void insertLocalChore(LocalChore... localChore);

    @Delete
    void deleteLocalChore(LocalChore localChore);

    /**
     * Writes the given flag, so passing false marks a chore not completed; an unknown id changes
     * no rows.
     */
    @Query("UPDATE LocalChore SET chore_is_completed=:isComplete WHERE chore_id = :choreId")
    void completeChore(boolean isComplete, int choreId);

    @Query("DELETE FROM LocalChore")
    void deleteAllLocalChores();

    @Query("SELECT * FROM LocalChore")
    List<LocalChore> getAllLocalChores();

    @Query("SELECT COUNT(*) FROM LocalChore")
    int getNumberOfChores();

}

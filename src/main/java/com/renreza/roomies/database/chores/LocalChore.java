/*
 * Room entity whose public fields map one-to-one to columns of the LocalChore table.
 */
package com.renreza.roomies.database.chores;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class LocalChore {

    /**
     * Left at 0 on a new chore so that the insert lets SQLite assign the id.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "chore_id")
    public int choreId;

    @ColumnInfo(name = "chore_name")
    public String choreName;

    @ColumnInfo(name = "chore_date_created")
    public String dateCreated;

    @ColumnInfo(name = "chore_date_due")
    public String dateDue;

    @ColumnInfo(name = "chore_is_completed")
    public boolean isCompleted;

}

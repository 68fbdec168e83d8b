/*
 * Holds a note attached to a room, with its own id, title, text, author and creation date. The
 * empty constructor leaves every field null.
 */
package com.renreza.roomies.models;

import java.util.Date;

public class RoomNote {
    public String roomId;
    public String noteId;
    public String noteName;
    public String noteDescription;
    public String createdByUserId;
    public String createdByUserName;
    public Date dateCreated;

    public RoomNote(){}

    /**
     * roomId comes first and noteId second. Both are Strings, so swapping them compiles without
     * error.
     */
    public RoomNote(String roomId, String noteId, String noteName, String noteDescription, String createdByUserId, String createdByUserName, Date dateCreated){
        this.roomId = roomId;
        this.noteName = noteName;
        this.noteId = noteId;
        this.noteDescription = noteDescription;
        this.createdByUserId = createdByUserId;
        this.createdByUserName = createdByUserName;
        this.dateCreated = dateCreated;
    }
}

/*
 * Holds a household chore: who created it, who it is assigned to, when it was created and is due,
 * and whether it is done. The empty constructor leaves the strings and dates null and isCompleted
 * false.
 */
package com.renreza.roomies.models;

import java.util.Date;

public class Chore {
    public String choreId;
    public String choreName;
    public String createdByUserId;
    public String createdByUserName;
    public String assignedToUserId;
    public String assignedToUserName;
    public Date dateCreated;
    public Date dateDue;
    public boolean isCompleted;

    public Chore(){}

    /**
     * dateDue comes before dateCreated here, and both are Dates, so passing them the other way
     * round compiles without complaint.
     */
    public Chore(String choreId, String choreName, String createdByUserId, String createdByUserName, String assignedToUserId, String assignedToUserName, Date dateDue, Date dateCreated, boolean isCompleted) {
        this.choreId = choreId;
        this.choreName = choreName;
        this.createdByUserId = createdByUserId;
        this.assignedToUserId = assignedToUserId;
        this.createdByUserName = createdByUserName;
        this.assignedToUserName = assignedToUserName;
        this.dateCreated = dateCreated;
        this.dateDue = dateDue;
        this.isCompleted = isCompleted;
    }
}

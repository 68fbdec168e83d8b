/*
 * Holds a complaint one user files about another. Each side is stored as both an id and a name,
 * with a title, a description and a creation date. The empty constructor leaves every field null.
 */
package com.renreza.roomies.models;

import java.util.Date;

public class Complaint {
    public String complaintId;
    public String complaintName;
    public String complaintDescription;
    public String createdByUserId;
    public String createdByUserName;
    public String complaintAgainstUserId;
    public String complaintAgainstUserName;
    public Date dateCreated;

    public Complaint(){}

    /**
     * dateCreated is the last argument. The six Strings before it are positional, so two swapped
     * ids or names compile without error.
     */
    public Complaint(String complaintId, String complaintName, String complaintDescription, String createdByUserId, String createdByUserName, String complaintAgainstUserId, String complaintAgainstUserName, Date dateCreated) {
        this.complaintId = complaintId;
        this.complaintName = complaintName;
        this.complaintDescription = complaintDescription;
        this.createdByUserId = createdByUserId;
        this.createdByUserName = createdByUserName;
        this.dateCreated = dateCreated;
        this.complaintAgainstUserId = complaintAgainstUserId;
        this.complaintAgainstUserName = complaintAgainstUserName;
    }
}

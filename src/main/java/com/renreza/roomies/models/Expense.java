/*
 * Holds a shared expense with its name, cost, creator and dates. The empty constructor leaves
 * every field null.
 */
package com.renreza.roomies.models;

import java.util.Date;

public class Expense {
    public String expenseId;
    public String expenseName;
    /**
     * The cost is kept as a String, so nothing here parses or checks it. Callers must convert it
     * before doing any arithmetic.
     */
    public String expenseCost;
    public String createdByUserId;
    public String createdByUserName;
    public Date dateCreated;
    public Date dateDue;

    public Expense(){}

    /**
     * As in Chore, dateDue comes before dateCreated, and both are Dates.
     */
    public Expense(String expenseId, String expenseName, String expenseCost, String createdByUserId, String createdByUserName, Date dateDue, Date dateCreated) {
        this.expenseId = expenseId;
        this.expenseName = expenseName;
        this.expenseCost = expenseCost;
        this.createdByUserId = createdByUserId;
        this.createdByUserName = createdByUserName;
        this.dateCreated = dateCreated;
        this.dateDue = dateDue;
    }
}

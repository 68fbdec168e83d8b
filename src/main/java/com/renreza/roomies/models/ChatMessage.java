/*
 * Holds one message between two users. The three-argument constructor sets only sender, recipient
 * and text, leaving the message id, both names and dateStamp null for later assignment. The
 * seven-argument one sets every field, storing the Date by reference.
 */
package com.renreza.roomies.models;

import java.util.Date;

public class ChatMessage {
    public String fromUserId;
    public String toUserId;
    public String chatMessageId;
    public String fromUserName;
    public String toUserName;
    public String message;
    public Date dateStamp;

    public ChatMessage(){}

    public ChatMessage(String fromUserId, String toUserId, String message) {
        this.fromUserId = fromUserId;
        this.toUserId = toUserId;
        this.message = message;
    }

    public ChatMessage(String fromUserId, String toUserId, String chatMessageId, String fromUserName, String toUserName, String message, Date dateStamp) {
        this.fromUserId = fromUserId;
        this.toUserId = toUserId;
        this.chatMessageId = chatMessageId;
        this.fromUserName = fromUserName;
        this.toUserName = toUserName;
        this.message = message;
        this.dateStamp = dateStamp;
    }
}

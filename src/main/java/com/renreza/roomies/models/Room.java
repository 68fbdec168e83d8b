package com.renreza.roomies.models;

/**
 * A room of an apartment, stored under rooms/<apartmentId>/<roomId>. Fields are public and read
 * directly, as in the other models.
 */
public class Room {
    public String roomId, roomName;

    public Room() {

    }

    public Room(String roomId, String roomName) {
        this.roomId = roomId;
        this.roomName = roomName;
    }
}

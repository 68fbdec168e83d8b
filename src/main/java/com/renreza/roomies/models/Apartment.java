/*
 * Holds one apartment as public fields with no behaviour. Besides the empty constructor there are
 * three overloads that fill more and more fields. Fields a constructor does not take keep Java
 * defaults: null for the strings and the list, 0 for the numbers and false for isListedForSublet.
 * The eight-argument form leaves city, country, zip, free room, listing, spot count, picture and
 * query unset. The sixteen-argument form leaves only apartmentPictureUri unset.
 */
package com.renreza.roomies.models;

import java.util.ArrayList;

public class Apartment {
    public String apartmentId;
    public String responsibleUserId;
    public String apartmentName;
    public String locationAddress;
    public String apartmentCity;
    public String apartmentCountry;
    public String apartmentZipCode;
    public String locationQuery;
    public String freeRoomId;
    public String freeRoomName;
    public double latitude;
    public double longitude;
    public int numberOfRooms;
    public int freeSpots;
    public boolean isListedForSublet;
    /**
     * Every constructor stores the caller's list reference without copying it, so later changes to
     * that list show up here.
     */
    public ArrayList<String> userIds;
    public String apartmentPictureUri;

    /**
     * Leaves every field at its default so code can create an empty object and assign the public
     * fields directly.
     */
    public Apartment(){}

    public Apartment(String apartmentId, String responsibleUserId, String apartmentName, String locationAddress,
                     double latitude, double longitude, int numberOfRooms, ArrayList<String> userIds) {
        this.apartmentId = apartmentId;
        this.responsibleUserId = responsibleUserId;
        this.apartmentName = apartmentName;
        this.locationAddress = locationAddress;
        this.latitude = latitude;
        this.longitude = longitude;
        this.numberOfRooms = numberOfRooms;
        this.userIds = userIds;
    }

    /**
     * Argument order differs from field order: freeRoomId and freeRoomName come before the
     * coordinates, and isListedForSublet comes before freeSpots. Many neighbouring parameters are
     * Strings, so swapping two of them still compiles.
     */
    public Apartment(String apartmentId,
                     String responsibleUserId, String apartmentName,
                     String locationAddress, String apartmentCity,
                     String apartmentCountry, String apartmentZipCode,
                     String freeRoomId, String freeRoomName,
                     double latitude, double longitude,
                     int numberOfRooms, ArrayList<String> userIds,
                     boolean isListedForSublet, int freeSpots,
                     String locationQuery) {
        this.apartmentId = apartmentId;
        this.responsibleUserId = responsibleUserId;
        this.apartmentName = apartmentName;
        this.locationAddress = locationAddress;
        this.latitude = latitude;
        this.longitude = longitude;
        this.numberOfRooms = numberOfRooms;
        this.userIds = userIds;
        this.isListedForSublet = isListedForSublet;
        this.freeSpots = freeSpots;
        this.freeRoomId = freeRoomId;
        this.freeRoomName = freeRoomName;
        this.apartmentCity = apartmentCity;
        this.apartmentZipCode = apartmentZipCode;
        this.apartmentCountry = apartmentCountry;
        this.locationQuery = locationQuery;
    }

    /**
     * Differs from the sixteen-argument form only in apartmentPictureUri, which comes just before
     * locationQuery. Both lists end in Strings, so dropping one String argument silently selects
     * the other overload.
     */
    public Apartment(String apartmentId,
                     String responsibleUserId, String apartmentName,
                     String locationAddress, String apartmentCity,
                     String apartmentCountry, String apartmentZipCode,
                     String freeRoomId, String freeRoomName,
                     double latitude, double longitude,
                     int numberOfRooms, ArrayList<String> userIds,
                     boolean isListedForSublet, int freeSpots,
                     String apartmentPictureUri, String locationQuery) {
        this.apartmentId = apartmentId;
        this.responsibleUserId = responsibleUserId;
        this.apartmentName = apartmentName;
        this.locationAddress = locationAddress;
        this.latitude = latitude;
        this.longitude = longitude;
        this.numberOfRooms = numberOfRooms;
        this.userIds = userIds;
        this.isListedForSublet = isListedForSublet;
        this.freeSpots = freeSpots;
        this.freeRoomId = freeRoomId;
        this.freeRoomName = freeRoomName;
        this.apartmentCity = apartmentCity;
        this.apartmentZipCode = apartmentZipCode;
        this.apartmentCountry = apartmentCountry;
        this.apartmentPictureUri = apartmentPictureUri;
        this.locationQuery = locationQuery;
    }
}

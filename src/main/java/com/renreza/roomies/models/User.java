package com.renreza.roomies.models;

/**
 * User record with public fields. Only the constructors that take status replace a null status
 * with an empty string. The empty constructor and the two short ones leave status null, so readers
 * must still handle null.
 */
public class User {
    public String userId, apartmentId,
            roomId, roomName,
            email, fullName, currentStatus,
            status, profilePictureUri, profileDescription,
            step, currentAddress;
    public int numberOfChoresCompleted,
            numberOfComplaintsSubmitted,
            numberOfComplaintsAgainstMe,
            numberOfComplaintsResolved,
            numberOfPreviousApartments;
    /**
     * Only the last constructor sets this; every other one leaves it false.
     */
    public boolean isFacebookSignedIn;

    /**
     * Do not use this constructor.
     * You will need to manually set
     * the variables directly.
     * If you want to create an
     * object, please use the
     * other constructors.
     * No getters are available
     * here. Retrieve variables
     * directly.
     */
    public User() {

    }

    /**
     * Every field except email and fullName stays null, and the counters stay 0.
     */
    public User(String email, String fullName) {
        this.email = email;
        this.fullName = fullName;
    }

    /**
     * status stays null here, unlike in the longer constructors.
     */
    public User(String userId, String apartmentId, String email, String fullName, String roomId) {
        this.userId = userId;
        this.apartmentId = apartmentId;
        this.email = email;
        this.fullName = fullName;
        this.roomId = roomId;
    }

    public User(String userId, String apartmentId, String email, String fullName, String roomId, String status, String profilePictureUri, String step) {
        this.userId = userId;
        this.apartmentId = apartmentId;
        this.email = email;
        this.fullName = fullName;
        this.roomId = roomId;
        // status may be passed as null.
        // We need to instantiate it to
        // an empty string in case it is
        // accessed for the first time.
        if (status == null) {
            this.status = "";
        } else {
            this.status = status;
        }
        this.profilePictureUri = profilePictureUri;
        this.step = step;
    }

    /**
     * currentStatus and status are separate fields, and only status gets the null-to-empty
     * default. The int arguments run: chores completed, complaints submitted, against me,
     * resolved, previous apartments.
     */
    public User(String userId, String apartmentId, String currentStatus, String email, String fullName, String roomId, String roomName, String status, String profilePictureUri, String step, String profileDescription, String currentAddress, int numberOfChoresCompleted, int numberOfComplaintsSubmitted, int numberOfComplaintsAgainstMe, int numberOfComplaintsResolved, int numberOfPreviousApartments) {
        this.userId = userId;
        this.apartmentId = apartmentId;
        this.currentStatus = currentStatus;
        this.email = email;
        this.fullName = fullName;
        this.roomId = roomId;
        this.roomName = roomName;
        // status may be passed as null.
        // We need to instantiate it to
        // an empty string in case it is
        // accessed for the first time.
        if (status == null) {
            this.status = "";
        } else {
            this.status = status;
        }
        this.profilePictureUri = profilePictureUri;
        this.step = step;
        this.profileDescription = profileDescription;
        this.currentAddress = currentAddress;
        this.numberOfChoresCompleted = numberOfChoresCompleted;
        this.numberOfComplaintsSubmitted = numberOfComplaintsSubmitted;
        this.numberOfComplaintsAgainstMe = numberOfComplaintsAgainstMe;
        this.numberOfComplaintsResolved = numberOfComplaintsResolved;
        this.numberOfPreviousApartments = numberOfPreviousApartments;
    }

    /**
     * Same as the constructor above, plus isFacebookSignedIn.
     */
    public User(String userId, String apartmentId, String currentStatus, String email, String fullName, String roomId, String roomName, String status, String profilePictureUri, String step, String profileDescription, String currentAddress, int numberOfChoresCompleted, int numberOfComplaintsSubmitted, int numberOfComplaintsAgainstMe, int numberOfComplaintsResolved, int numberOfPreviousApartments, boolean isFacebookSignedIn) {
        this.userId = userId;
        this.apartmentId = apartmentId;
        this.currentStatus = currentStatus;
        this.email = email;
        this.fullName = fullName;
        this.roomId = roomId;
        this.roomName = roomName;
        // status may be passed as null.
        // We need to instantiate it to
        // an empty string in case it is
        // accessed for the first time.
        if (status == null) {
            this.status = "";
        } else {
            this.status = status;
        }
        this.profilePictureUri = profilePictureUri;
        this.step = step;
        this.profileDescription = profileDescription;
        this.currentAddress = currentAddress;
        this.numberOfChoresCompleted = numberOfChoresCompleted;
        this.numberOfComplaintsSubmitted = numberOfComplaintsSubmitted;
        this.numberOfComplaintsAgainstMe = numberOfComplaintsAgainstMe;
        this.numberOfComplaintsResolved = numberOfComplaintsResolved;
        this.numberOfPreviousApartments = numberOfPreviousApartments;
        this.isFacebookSignedIn = isFacebookSignedIn;
    }

    @Override
    public String toString() {
        // Returns fullName, which is null after the empty constructor, so callers may get null
        // here.
        return this.fullName;
    }
}

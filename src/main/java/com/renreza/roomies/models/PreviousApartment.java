/*
 * Records an apartment a user lived in before, as an id, a name and an integer rating. The empty
 * constructor leaves the rating at 0.
 */
package com.renreza.roomies.models;

public class PreviousApartment {
    public String apartmentId;
    public String apartmentName;
    public int rating;

    public PreviousApartment() {
    }

    public PreviousApartment(String apartmentId, String apartmentName, int rating) {
        this.apartmentId = apartmentId;
        this.apartmentName = apartmentName;
        this.rating = rating;
    }

    /**
     * Prints the id and rating only; apartmentName does not appear in the output.
     */
    @Override
    public String toString() {
        return "PreviousApartment{" +
                "apartmentId='" + apartmentId + '\'' +
                ", rating=" + rating +
                '}';
    }
}

/*
 * Holds one user's request to join a room in an apartment. It ties together the requester, the
 * apartment's responsible user, the apartment and the room, each stored as an id and a name, plus
 * a creation date. The empty constructor leaves every field null.
 */
package com.renreza.roomies.models;

import java.util.Date;

public class JoinRequest {
    public String joinRequestId;
    public String byUserId;
    public String byUserName;
    public String apartmentResponsibleUserId;
    public String apartmentResponsibleUserName;
    public String joinRequestApartmentId;
    public String joinRequestApartmentName;
    public String joinRequestRoomId;
    public String joinRequestRoomName;
    public Date dateCreated;

    public JoinRequest(){}

    /**
     * Nine positional String arguments come in id-then-name pairs, in the order requester,
     * responsible user, apartment, room. Swapping any two still compiles, so call sites must
     * follow this order exactly.
     */
    public JoinRequest(String joinRequestId, String byUserId, String byUserName, String apartmentResponsibleUserId, String apartmentResponsibleUserName, String joinRequestApartmentId, String joinRequestApartmentName, String joinRequestRoomId, String joinRequestRoomName, Date dateCreated) {
        this.joinRequestId = joinRequestId;
        this.byUserId = byUserId;
        this.byUserName = byUserName;
        this.apartmentResponsibleUserId = apartmentResponsibleUserId;
        this.apartmentResponsibleUserName = apartmentResponsibleUserName;
        this.joinRequestApartmentId = joinRequestApartmentId;
        this.joinRequestApartmentName = joinRequestApartmentName;
        this.joinRequestRoomId = joinRequestRoomId;
        this.joinRequestRoomName = joinRequestRoomName;
        this.dateCreated = dateCreated;
    }
}

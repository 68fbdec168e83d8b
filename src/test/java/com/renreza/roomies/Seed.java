package com.renreza.roomies;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renreza.roomies.models.Apartment;
import com.renreza.roomies.models.Room;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.Constants;
import com.renreza.roomies.util.SharedPreferenceUtilities;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Data as the servers would hold it after users signed up and made an apartment, for the jobs that
 * start later than the app can take them (no map pin can be set here).
 */
public class Seed {
    public static final String PASSWORD = "secret1";

    private static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** An email account with a registered users/<uid> record and no apartment. */
    public static User user(String fullName) {
        String email = fullName.toLowerCase().replace(' ', '.') + "@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, PASSWORD);
        AppTest.idle();
        User user = new User(email, fullName);
        user.userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseAuth.getInstance().signOut();
        user.step = Constants.STEP_REGISTERED;
        user.currentStatus = "noApartment";
        user.status = Constants.STATUS_OFFLINE;
        user.profileDescription = "";
        user.currentAddress = "";
        save(user);
        return user;
    }

    public static void save(User user) {
        db("users").child(user.userId).setValue(user);
    }

    /**
     * An apartment of the given rooms in Berlin, Germany, owned by the first member; member i lives
     * in room i + 1 (or room 1 when there are fewer rooms).
     */
    public static Apartment apartment(String name, int numberOfRooms, User... members) {
        String id = db("apartments").push().getKey();
        ArrayList<String> userIds = new ArrayList<>();
        for (User member : members) userIds.add(member.userId);
        Apartment apartment = new Apartment(id, members[0].userId, name, "Main St 5", "Berlin", "Germany",
                "10115", "", "", 52.52, 13.40, numberOfRooms, userIds, false, 0, "Germany_Berlin");
        db("apartments").child(id).setValue(apartment);
        for (int i = 1; i <= numberOfRooms; i++) {
            db("rooms").child(id).child("room" + i).setValue(new Room("room" + i, "Room " + i));
        }
        for (int i = 0; i < members.length; i++) {
            User member = members[i];
            int room = i < numberOfRooms ? i + 1 : 1;
            member.apartmentId = id;
            member.roomId = "room" + room;
            member.roomName = "Room " + room;
            member.currentStatus = "inApartment";
            member.currentAddress = apartment.locationAddress;
            save(member);
        }
        return apartment;
    }

    /** The user is signed in on this device, with the preferences the login screen stores. */
    public static void signIn(User user) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(user.email, PASSWORD);
        AppTest.idle();
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferenceUtilities.setUID(user.userId, context);
        SharedPreferenceUtilities.setEmail(user.email, context);
        SharedPreferenceUtilities.setFullName(user.fullName, context);
        SharedPreferenceUtilities.setStep(user.step, context);
        SharedPreferenceUtilities.setCurrentStatus(user.currentStatus, context);
        if (user.apartmentId != null) {
            SharedPreferenceUtilities.setApartmentId(user.apartmentId, context);
            SharedPreferenceUtilities.setRoomId(user.roomId, context);
            SharedPreferenceUtilities.setRoomName(user.roomName, context);
        }
    }
}

/*
 * Stores the app's per-user values, such as email, uid, names, apartment and room ids, picture
 * URIs, step and status, as strings in the default shared preferences, one Constants key per
 * value. Each setter opens its own editor, writes one value and calls apply(), so the in-memory
 * map changes at once and the disk write runs in the background. Each getter reads that same map
 * and returns null for a key never written or since removed. The methods share only that
 * preference file, and none of them has to be called before another.
 */
package com.renreza.roomies.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class SharedPreferenceUtilities {


    /**
     * Removes every key in the default preference file, not only those written here, so any other
     * code keeping values there loses them too, and every getter below returns null afterwards.
     */
    public static boolean clearPreference(Context context){
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferences.clear();
        // apply() returns before the disk write, so true only means the edit was queued; a failed
        // write is never reported, and the same holds for every setter below.
        preferences.apply();
        return true;
    }
    /**
     * Drops a single key, after which its getter returns null; removing a key that was never set
     * changes nothing.
     */
    public static boolean clearPreferenceKeyValue(String key, Context context){
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferences.remove(key);
        preferences.apply();
        return true;
    }

    /**
     * Passing null removes the entry, because putString with a null value acts as remove, so this
     * then behaves like clearPreferenceKeyValue for the email key.
     */
    public static boolean setEmail(String email, Context context){
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferences.putString(Constants.KEY_EMAIL, email);
        preferences.apply();
        return true;
    }
    /**
     * Returns null when no email was stored, so callers must handle null before comparing or
     * displaying it.
     */
    public static String getEmail(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(Constants.KEY_EMAIL, null);
    }

    /**
     * Stores the Uri's string form; a null Uri throws NullPointerException at toString() before
     * anything is written.
     */
    public static boolean setProfilePictureURI(Uri profilePictureUri, Context context){
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferences.putString(Constants.KEY_PROFILE_PICTURE_URI, profilePictureUri.toString());
        preferences.apply();
        return true;
    }
    /**
     * Returns the stored text, not a Uri; check for null before turning it back into a Uri.
     */
    public static String getProfilePictureURI(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(Constants.KEY_PROFILE_PICTURE_URI, null);
    }

    /**
     * Same null rule as setProfilePictureURI: a null Uri throws before any write.
     */
    public static boolean setApartmentPictureURI(Uri apartmentPictureUri, Context context){
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferences.putString(Constants.KEY_APARTMENT_PICTURE_URI, apartmentPictureUri.toString());
        preferences.apply();
        return true;
    }
    public static String getApartmentPictureURI(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(Constants.KEY_APARTMENT_PICTURE_URI, null);
    }

    /**
     * Each setter applies its own edit, so writing uid, email and name one after another makes
     * three separate edits, and a reader in between can see the new uid next to the old email.
     */
    public static boolean setUID(String uid, Context context){
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferences.putString(Constants.KEY_UID, uid);
        preferences.apply();
        return true;
    }
    public static String getUID(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(Constants.KEY_UID, null);
    }

    /**
     * Stores any string as given; nothing restricts it to the STEP_ values in Constants.
     */
    public static boolean setStep(String step, Context context){
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferences.putString(Constants.KEY_STEP, step);
        preferences.apply();
        return true;
    }
    /**
     * Returns null before the first setStep, a result that matches no STEP_ value, so callers can
     * tell "no step stored yet" apart from a real step.
     */
    public static String getStep(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(Constants.KEY_STEP, null);
    }

    public static boolean setFullName(String fullName, Context context){
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferences.putString(Constants.KEY_FULL_NAME, fullName);
        preferences.apply();
        return true;
    }
    public static String getFullName(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(Constants.KEY_FULL_NAME, null);
    }

    /**
     * Apartment and room values live under separate keys: changing the apartment id leaves the
     * room id, room name and responsible user as they were until those are set or cleared too.
     */
    public static boolean setApartmentId(String apartmentId, Context context){
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferences.putString(Constants.KEY_APARTMENT_ID, apartmentId);
        preferences.apply();
        return true;
    }
    public static String getApartmentId(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(Constants.KEY_APARTMENT_ID, null);
    }

    /**
     * Stores the id as given, and null removes it.
     */
    public static boolean setRoomId(String roomId, Context context){
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferences.putString(Constants.KEY_ROOM_ID, roomId);
        preferences.apply();
        return true;
    }
    public static String getRoomId(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(Constants.KEY_ROOM_ID, null);
    }

    public static boolean setApartmentResponsibleUserId(String responsibleUserId, Context context){
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferences.putString(Constants.KEY_APARTMENT_RESPONSIBLE_USER_ID, responsibleUserId);
        preferences.apply();
        return true;
    }
    public static String getApartmentResponsibleUserId(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(Constants.KEY_APARTMENT_RESPONSIBLE_USER_ID, null);
    }

    public static boolean setApartmentName(String apartmentName, Context context){
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferences.putString(Constants.KEY_APARTMENT_NAME, apartmentName);
        preferences.apply();
        return true;
    }
    public static String getApartmentName(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(Constants.KEY_APARTMENT_NAME, null);
    }

    /**
     * Room name and room id are written independently, so one can be updated while the other still
     * holds an earlier value.
     */
    public static boolean setRoomName(String roomName, Context context){
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferences.putString(Constants.KEY_ROOM_NAME, roomName);
        preferences.apply();
        return true;
    }
    public static String getRoomName(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(Constants.KEY_ROOM_NAME, null);
    }

    /**
     * Writes under KEY_CURRENT_STATUS, a different key from KEY_STATUS, and accepts any string,
     * not only the STATUS_ constants.
     */
    public static boolean setCurrentStatus(String currentStatus, Context context){
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferences.putString(Constants.KEY_CURRENT_STATUS, currentStatus);
        preferences.apply();
        return true;
    }
    /**
     * Returns null until setCurrentStatus runs, so the result can be neither STATUS_ONLINE nor
     * STATUS_OFFLINE.
     */
    public static String getCurrentStatus(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(Constants.KEY_CURRENT_STATUS, null);
    }

}

/*
 * Holds the string keys and numeric codes the app's components share: the preference keys (and the
 * values stored under some of them) that SharedPreferenceUtilities reads and writes, request codes
 * that tag permission and activity-result callbacks, and a few action and timing values. Callers
 * read the fields directly, and nothing here computes anything.
 */
package com.renreza.roomies.util;

public class Constants {
    //region SharedPreference Keys
    public static String KEY_APARTMENT_ID = "apartmentId";
    /**
     * Each KEY_ string names one slot in the default shared preferences, and every setter and
     * getter there uses one of them, so changing a key's text hides any value already saved under
     * the old text and its getter returns null.
     */
    public static String KEY_APARTMENT_NAME = "apartmentName";
    public static String KEY_APARTMENT_PICTURE_URI = "apartmentPictureUri";
    public static String KEY_APARTMENT_RESPONSIBLE_USER_ID = "responsibleUserId";
    public static String KEY_CURRENT_STATUS = "currentStatus";
    public static String KEY_EMAIL = "email";
    public static String KEY_FULL_NAME = "fullName";
    public static String KEY_GUEST = "guest";
    public static String KEY_PROFILE_PICTURE_URI = "profilePictureUri";
    public static String KEY_ROOM_ID = "roomId";
    public static String KEY_ROOM_NAME = "roomName";
    public static String KEY_STATUS = "status";
    public static String KEY_STEP = "step";
    public static String KEY_UID = "uid";

    /**
     * Status values are plain strings, so compare them with equals: a value read back from
     * preferences may be a different String instance from this constant.
     */
    public static String STATUS_OFFLINE = "offline";
    public static String STATUS_ONLINE = "online";

    /**
     * Step values are free text compared by content; nothing stops other step strings from being
     * stored under the same key.
     */
    public static String STEP_PROCEED_CHOICE = "proceed_choice";
    public static String STEP_REGISTERED = "registered";
    //endregion

    public static String ON_LOAD_ACTIVITY = "onLoadActivity";
    /**
     * Declared without static, so this and the other LAUNCH_ codes exist only on a Constants
     * instance and, with no modifier, are visible only inside this package.
     */
    final int LAUNCH_FIND_APARTMENT_DETAILS_ACTIVITY = 1777;
    final int LAUNCH_ADD_ROOM_NOTE_ACTIVITY = 2000;

    //region Google Maps
    public static final int ERROR_DIALOG_REQUEST = 9003;
    /**
     * A permission or result callback tells requests apart only by this number, so a new code
     * needs a value that no other request being handled at the same time uses.
     */
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 9002;
    public static final int PERMISSIONS_REQUEST_ENABLE_GPS = 9001;
    //endregion

    //region Storage
    public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 9009;
    //endregion

    //region Camera
    public static final int PERMISSIONS_REQUEST_CAMERA_PERMITION_CODE = 9010;
    public static final int PERMISSIONS_REQUEST_CAMERA_ACTION_IMAGE_CAPTURE = 9011;
    public static final int CAMERA_REQUEST = 1888;
    public static final int PICK_PHOTO_FROM_GALLERY_ACTION_CODE = 9012;
    /**
     * Keep request codes below 65536, since support-library activities reject request codes wider
     * than 16 bits when starting activities for a result.
     */
    public static final int MY_CAMERA_PERMISSION_CODE = 100;
    //endregion

    public static final int ANIMATION_TIME = 1000;

    /**
     * Action tags are matched as exact, case-sensitive text.
     */
    public static final String ACTION_LOGIN = "LOGIN";
    public static final String ACTION_SIGNUP = "SIGNUP";

    final int LAUNCH_ADD_EXPENSE_ACTIVITY = 1222;
    final int LAUNCH_ADD_CHORE_ACTIVITY = 1333;
    final int LAUNCH_ADD_COMPLAINT_ACTIVITY = 1444;
    final int LAUNCH_COMPLAINT_DETAILS_ACTIVITY = 1555;
    final int LAUNCH_USER_DETAILS_ACTIVITY = 1666;
    final int LAUNCH_ROOM_NOTE_DETAILS_ACTIVITY = 1999;
    final int LAUNCH_CHAT_MESSAGE_ACTIVITY = 2001;
    final int LAUNCH_BROWSE_APARTMENTS_ACTIVITY = 1888;


}

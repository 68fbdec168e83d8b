package com.renreza.roomies.util;

import android.content.Context;
import android.util.Patterns;
import android.view.Window;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.renreza.roomies.R;

/**
 * Static helpers shared by the screens: the status bar colour, dp to pixels, the input rules of
 * the sign-up, login and settings forms, and logging out.
 */
public class Utilities {

    /**
     * "Purple" is the app's defaultPurple. Any other name leaves the status bar as it is.
     */
    public static void changeStatusBarColor(Window window, Context context, String color) {
        if (color.equals("Purple")) {
            window.setStatusBarColor(context.getResources().getColor(R.color.defaultPurple, context.getTheme()));
        }
    }

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Firebase accounts need a password of at least six characters.
     */
    public static boolean isPassword(String password) {
        return password != null && password.length() >= 6;
    }

    /**
     * True for null and for text that is only whitespace.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean doPasswordsMatch(String password, String confirmPassword) {
        return password != null && password.equals(confirmPassword);
    }

    /**
     * Signs out of Firebase and Facebook and clears the preferences, so SplashScreen starts at
     * login again.
     */
    public static void logout(Context context) {
        FirebaseAuth.getInstance().signOut();
        LoginManager.getInstance().logOut();
        SharedPreferenceUtilities.clearPreference(context);
    }
}

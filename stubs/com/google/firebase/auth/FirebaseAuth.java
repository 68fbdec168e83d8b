// Stand-in for Firebase Authentication: a sign-in service for the process. Accounts (email and
// password, or a Facebook access token) are kept in memory; every call answers through a real
// Task that completes on the main looper after the call returns.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    final Map<String, FirebaseUser> byEmail = new HashMap<>();
    final Map<String, FirebaseUser> byFacebookToken = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return later(() -> {
            if (byEmail.containsKey(email)) throw new Exception("An account already uses the email " + email + ".");
            checkPassword(password);
            FirebaseUser user = new FirebaseUser(this, email, password, null);
            byEmail.put(email, user);
            return signIn(user);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return later(() -> signIn(accountFor(email, password)));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return later(() -> {
            if (credential.facebookToken == null) return signIn(accountFor(credential.email, credential.password));
            FirebaseUser user = byFacebookToken.get(credential.facebookToken);
            if (user == null) {
                user = new FirebaseUser(this, null, null, credential.facebookToken);
                byFacebookToken.put(credential.facebookToken, user);
            }
            return signIn(user);
        });
    }

    /** Checks that the email has an account; no email is sent from here. */
    public Task<Void> sendPasswordResetEmail(String email) {
        return later(() -> {
            if (!byEmail.containsKey(email)) throw new Exception("No account uses the email " + email + ".");
            return null;
        });
    }

    private FirebaseUser accountFor(String email, String password) throws Exception {
        FirebaseUser user = byEmail.get(email);
        if (user == null) throw new Exception("No account uses the email " + email + ".");
        if (!user.password.equals(password)) throw new Exception("The password is wrong.");
        return user;
    }

    private AuthResult signIn(FirebaseUser user) {
        currentUser = user;
        return new AuthResult();
    }

    static void checkPassword(String password) throws Exception {
        if (password.length() < 6) throw new Exception("The password must have at least 6 characters.");
    }

    void forget(FirebaseUser user) {
        byEmail.values().remove(user);
        byFacebookToken.values().remove(user);
        if (currentUser == user) currentUser = null;
    }

    /** Runs work on the main looper after the caller has returned; its outcome completes the task. */
    static <T> Task<T> later(Callable<T> work) {
        return Tasks.call(runnable -> new Handler(Looper.getMainLooper()).post(runnable), work);
    }
}

// Stand-in for Firebase Authentication: a signed-up account. Facebook accounts take their display
// name from the Facebook SDK's current profile when it holds one; email accounts have none.
package com.google.firebase.auth;

import com.facebook.Profile;
import com.google.android.gms.tasks.Task;

import java.util.Objects;
import java.util.UUID;

/**
 * An account of the in-memory FirebaseAuth: each change runs later on the main looper and edits
 * that FirebaseAuth's byEmail map, and failures are plain Exceptions, not Firebase's
 * FirebaseAuthException types.
 */
public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid = UUID.randomUUID().toString().replace("-", "");
    private final String displayName;
    private final String facebookToken;
    private String email;
    String password;

    FirebaseUser(FirebaseAuth auth, String email, String password, String facebookToken) {
        this.auth = auth;
        this.email = email;
        this.password = password;
        this.facebookToken = facebookToken;
        Profile profile = facebookToken == null ? null : Profile.getCurrentProfile();
        displayName = profile == null ? null : profile.getName();
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Succeeds when the credential is this account's: its email and password, or its token. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        return FirebaseAuth.later(() -> {
            boolean matches = facebookToken != null
                    ? facebookToken.equals(credential.facebookToken)
                    : Objects.equals(email, credential.email) && password.equals(credential.password);
            if (!matches) throw new Exception("The credential does not belong to this account.");
            return null;
        });
    }

    /**
     * Like updatePassword and delete, this asks for no recent sign-in, unlike Firebase; it also
     * does not check the new email's format as Firebase does.
     */
    public Task<Void> updateEmail(String newEmail) {
        return FirebaseAuth.later(() -> {
            FirebaseUser owner = auth.byEmail.get(newEmail);
            if (owner != null && owner != this) throw new Exception("An account already uses the email " + newEmail + ".");
            if (email != null) auth.byEmail.remove(email);
            email = newEmail;
            if (facebookToken == null) auth.byEmail.put(newEmail, this);
            return null;
        });
    }

    public Task<Void> updatePassword(String newPassword) {
        return FirebaseAuth.later(() -> {
            FirebaseAuth.checkPassword(newPassword);
            password = newPassword;
            return null;
        });
    }

    /** Removes the account and signs it out. */
    public Task<Void> delete() {
        return FirebaseAuth.later(() -> {
            auth.forget(this);
            return null;
        });
    }
}

// Stand-in for Firebase Authentication: makes the credential of an email account.
package com.google.firebase.auth;

public class EmailAuthProvider {
    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password, null);
    }
}

// Stand-in for Firebase Authentication: makes the credential of a Facebook login from its access
// token.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(null, null, accessToken);
    }
}

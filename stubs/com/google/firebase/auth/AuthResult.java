// Stand-in for Firebase Authentication: the result a successful sign-in or sign-up task carries.
package com.google.firebase.auth;

public class AuthResult {
}

package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' signed-in account (the services can't be had here): the
 * picked account's ID token.
 */
public final class GoogleSignInAccount {

    private final String idToken;

    public GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}

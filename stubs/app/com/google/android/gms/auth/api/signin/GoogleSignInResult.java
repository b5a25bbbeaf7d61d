package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' sign-in result (the services can't be had here): successful
 * when the picker answered with an account and its ID token.
 */
public final class GoogleSignInResult {

    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}

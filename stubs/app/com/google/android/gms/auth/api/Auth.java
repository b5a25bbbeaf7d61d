package com.google.android.gms.auth.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' sign-in entry (the services can't be had here). Sign-in goes
 * through the platform's account picker, whose answer names the account and carries its ID token
 * under AccountManager.KEY_AUTHTOKEN; an answer without both is an unsuccessful sign-in.
 */
public final class Auth {

    private static final String ACCOUNT_TYPE_GOOGLE = "com.google";

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();
    public static final SignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    public static final class SignInApi {

        /** The account picker for Google accounts, the one set in the options preselected. */
        public Intent getSignInIntent(GoogleApiClient client) {
            GoogleSignInOptions options = client.getOptions(GOOGLE_SIGN_IN_API);
            Account selected = options == null || options.accountName == null
                    ? null : new Account(options.accountName, ACCOUNT_TYPE_GOOGLE);
            return AccountManager.newChooseAccountIntent(selected, null,
                    new String[]{ACCOUNT_TYPE_GOOGLE}, null, null, null, null);
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            boolean picked = data != null && data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) != null
                    && data.getStringExtra(AccountManager.KEY_AUTHTOKEN) != null;
            return new GoogleSignInResult(picked
                    ? new GoogleSignInAccount(data.getStringExtra(AccountManager.KEY_AUTHTOKEN)) : null);
        }
    }
}

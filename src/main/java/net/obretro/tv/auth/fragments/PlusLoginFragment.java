/*
 * Runs Google sign-in without a UI of its own: onCreate builds a GoogleApiClient that requests the
 * email and an ID token, then launches the sign-in intent. The result comes back to
 * onActivityResult. A successful account fills the shared builder with type google, action 3 and
 * the ID token, calls AuthActivity.signIn, and pops this fragment off the back stack. The instance
 * is retained across configuration changes, and the client is released in onPause.
 */
package net.obretro.tv.auth.fragments;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import net.obretro.tv.R;
import net.obretro.tv.activities.RequestCode;
import net.obretro.tv.auth.AuthActivity;
import net.obretro.tv.auth.UserInput;
import net.obretro.tv.utils.PermissionHelper;
import net.obretro.utils.LangUtils;

public class PlusLoginFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {


    /**
     * Account type used to list the Google accounts on the device.
     */
    private static final String ACCOUNT_TYPE_GOOGLE = "com.google";
    public static final String TAG = PlusLoginFragment.class.getSimpleName();

    private GoogleApiClient client;

    public static PlusLoginFragment create() {
        return new PlusLoginFragment();
    }

    private AuthActivity controller() {
        return (AuthActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the client field survives activity recreation.
        setRetainInstance(true);

        // The client must exist before signIn, which asks it for the sign-in intent.
        buildClient();
        signIn();
    }

    private void buildClient() {
        // A client that is already connected or connecting is reused.
        if (client == null || (!client.isConnected() && !client.isConnecting())) {

            // The ID token is requested for the client ID held in google_sign_in_server_key.
            GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(getString(R.string.google_sign_in_server_key));

            if (checkAccountPermission()) {
                Context context = getActivity();
                Account[] googleAccounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE_GOOGLE);
                // Preselects the account only when GET_ACCOUNTS is granted and there is exactly
                // one Google account; with none or several, the user chooses.
                if (googleAccounts.length == 1) {
                    String name = LangUtils.first(googleAccounts).name;
                    optionsBuilder.setAccountName(name);
                }
            }

            // The cast requires the host to be a FragmentActivity; this fragment receives the
            // connection failures.
            client = new GoogleApiClient.Builder(getActivity())
                    .enableAutoManage((FragmentActivity) getActivity(), this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, optionsBuilder.build())
                    .build();
        }
    }

    private boolean checkAccountPermission() {
        return PermissionHelper.hasPermission(getActivity(), Manifest.permission.GET_ACCOUNTS);
    }

    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(client);
        startActivityForResult(signInIntent, RequestCode.GOOGLE_SIGN_IN);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Auto-management for this activity is stopped before disconnecting, so the client is
        // detached from it.
        client.stopAutoManage((FragmentActivity) getActivity());
        client.disconnect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are ignored here.
        if (requestCode == RequestCode.GOOGLE_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        // A failed or cancelled sign-in, or a null account, changes nothing here.
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                UserInput.Builder builder = controller().builder();
                builder.setType("google");
                // login with token
                builder.setAction(3);
                builder.setToken(acct.getIdToken());

                // The request starts first, then this fragment's entry is popped at once. On
                // error, AuthActivity shows a retry step carrying action 3, which leads back here.
                controller().signIn();
                getFragmentManager().popBackStackImmediate();
            }
        }
    }
}

/*
 * Hosts SignOutFragment and reports its outcome: onLogout finishes with RESULT_OK and onCancel
 * with RESULT_CANCELED. show starts it through the given fragment, so the result with
 * RequestCode.SIGN_OUT goes back to that fragment.
 */
package net.obretro.tv.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import net.obretro.tv.fragments.SignOutFragment;

public class SignOutActivity extends ContainerActivity {
    public static void show(Activity activity, Fragment fragment) {
        final Intent intent = new Intent(activity, SignOutActivity.class);
        fragment.startActivityForResult(intent, RequestCode.SIGN_OUT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added only on first creation; after a restore the framework re-adds the existing
        // fragment, so adding it again would duplicate it.
        if(savedInstanceState == null) {
            SignOutFragment.addAsRoot(this, new SignOutFragment(), android.R.id.content);
        }
    }

    public void onLogout() {
        Intent result = new Intent();
        setResult(RESULT_OK, result);
        finish();
    }

    public void onCancel() {
        Intent result = new Intent();
        setResult(RESULT_CANCELED, result);
        finish();
    }
}

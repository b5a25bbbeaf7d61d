/*
 * Checks whether Google Play services can be used on the device. The static check only compares
 * the availability status with SUCCESS. The instance check also tries to help the user: it shows
 * the library's recovery dialog when the status can be resolved by the user, and otherwise shows a
 * toast. The instance keeps at most one dialog, which is dismissed before a new one is shown and
 * again in dispose, which the owning screen should call when it goes away.
 */
package net.obretro.tv.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import net.obretro.tv.R;

public final class GooglePlayServicesHelper {

    /**
     * Passed to getErrorDialog, so the result of the recovery flow comes back to the activity's
     * onActivityResult with this request code.
     */
    private static final int REQUEST_CODE_RECOVER_GOOGLE_PLAY_SERVICES = 10007;

    @Nullable
    private Dialog dialog;

    public static boolean isGooglePlayServicesInstalled(@NonNull Context context) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        return apiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public boolean checkPlayServicesInstalledAndRecoverIfNeeded(@NonNull Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int status = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        }

        // A user-resolvable status, for example one that needs an update or enabling, gets a
        // dialog that can fix it; any other failure gets only the toast.
        if (apiAvailability.isUserResolvableError(status)) {
            showGooglePlayServicesRecoverDialog(activity, status);
        } else {
            Toast.makeText(activity, R.string.error_player_services, Toast.LENGTH_LONG).show();
        }
        return false;
    }

    private void showGooglePlayServicesRecoverDialog(@NonNull Activity activity, int statusCode) {
        // Dismissing the previous dialog first keeps two recovery dialogs from stacking when the
        // check runs again.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = GoogleApiAvailability.getInstance()
                .getErrorDialog(activity, statusCode, REQUEST_CODE_RECOVER_GOOGLE_PLAY_SERVICES);
        // getErrorDialog can return null, in which case nothing is shown.
        if (dialog != null) {
            dialog.show();
        }
    }

    public void dispose() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}

/*
 * Wraps runtime permission requests, checks and result parsing, with GET_ACCOUNTS shortcuts under
 * request code 42. A SharedPreferences file records, for each permission name, that a request
 * dialog was shown. isNeverShowAgainEnabled combines that flag with the rationale and grant state
 * to tell a permanently denied permission from one that was never asked. For that reason
 * setPermissionDialogShowed must be called after requesting, or it never returns true. Below API
 * 23 the grant checks report true and isNeverShowAgainEnabled reports false.
 */
package net.obretro.tv.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.Arrays;

public final class PermissionHelper {

    private static final String PREFS_NAME = "permission_prefs";

    public static final int REQUEST_GET_CONTACTS = 42;

    public static void requestPermission(final Activity activity, final String permission, final int requestCode) {
        final String[] permissions = {permission};
        // Unlike the Fragment overload, this makes no version check and leaves older platforms to
        // ActivityCompat.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void requestPermission(final Fragment fragment, final String permission, final int requestCode) {
        // android.app.Fragment has requestPermissions only from API 23, so on older releases this
        // does nothing and no result callback arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String[] permissions = {permission};
            fragment.requestPermissions(permissions, requestCode);
        }
    }

    public static void requestAccountsPermission(final Fragment fragment) {
        requestPermission(fragment, Manifest.permission.GET_ACCOUNTS, REQUEST_GET_CONTACTS);
    }

    public static boolean shouldShowRationale(final Activity activity, final String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static boolean hasPermission(final Activity activity, final String permission) {
        boolean permissionGranted = true;
        // Before API 23 permissions are granted at install, so true is assumed.
        if (Utils.hasMarshmallow()) {
            final int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
            permissionGranted = permissionCheck == PackageManager.PERMISSION_GRANTED;
        }
        return permissionGranted;
    }

    public static boolean hasAccountsPermission(Activity activity) {
        return hasPermission(activity, Manifest.permission.GET_ACCOUNTS);
    }

    public static boolean isPermissionGranted(final String permission, final String[] permissions, final int[] grantResults) {
        boolean permissionGranted = true;
        if (Utils.hasMarshmallow()) {
            permissionGranted = false;
            // The permissions array is not sorted, so a linear lookup is needed.
            final int permissionIndex = Arrays.asList(permissions).indexOf(permission);
            // On API 23 and later, a permission missing from the result arrays counts as not
            // granted.
            if (permissionIndex >= 0) {
                permissionGranted = grantResults[permissionIndex] == PackageManager.PERMISSION_GRANTED ;
            }
        }
        return permissionGranted;
    }

    public static void setPermissionDialogShowed(final Activity activity, final String permission) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(permission, true);
        editor.apply();
    }

    public static boolean isNeverShowAgainEnabled(final Activity activity, final String permission) {
        boolean isNeverShowAgain = false;
        if (Utils.hasMarshmallow()) {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Before the first request shouldShowRationale is also false, so without this flag an
            // unasked permission would look permanently denied.
            boolean isFirstShow = !prefs.getBoolean(permission, false);
            if (!isFirstShow) {
                isNeverShowAgain = !PermissionHelper.shouldShowRationale(activity, permission)
                    && !hasPermission(activity, permission);
            }
        }
        return isNeverShowAgain;
    }

}

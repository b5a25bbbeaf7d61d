/*
 * SDK level checks: each method returns true when the running Android release is at or above the
 * named version, so hasMarshmallow is true on API 23 or later.
 */
package net.obretro.tv.utils;

import android.os.Build;

public final class Utils {

    public static boolean hasMarshmallow() {
        return getSdkInt() >= Build.VERSION_CODES.M;
    }

    public static boolean hasLollipop() {
        return getSdkInt() >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasKitKat() {
        return getSdkInt() >= Build.VERSION_CODES.KITKAT;
    }

    private static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }


}

/*
 * Compile-time strings and flags for this build: a client type, a payments path and two feature
 * switches.
 */
package net.obretro.utils;

public class PlatformConstants {

    public static final String X_CLIENT_TYPE = "AndroidSTB";
    public static final String PAYMENTS_API_PATH = "payments/android_tvbox";

    public static final boolean REQUEST_FEATURE_NO_TITLE = true;

    public static final boolean IS_RECOMMENDATIONS_ENABLED = false;

}

/*
 * Divides pixels by display density to get dp: 300 px at 2.0 gives 150.
 */
package net.obretro.utils;

import android.content.Context;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static float convertPixelsToDp(Context context, int px) {
        return px / context.getResources().getDisplayMetrics().density;
    }
}

/*
 * Application object that, on process start, sets up crash reporting, builds the DeviceInfo it
 * hands out through DeviceInfoProvider, starts price and verification setup, and raises display
 * density to at least extra-high. getDeviceInfo returns null if called before onCreate has run.
 */
package net.obretro.tv;

import android.app.Application;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import net.obretro.tv.purchase.PriceManager;
import net.obretro.tv.purchase.verification.VerificationManager;
import net.obretro.utils.DeviceInfo;
import net.obretro.utils.DeviceInfoProvider;
import net.obretro.utils.Ln;

public class ObretroTvApp extends Application implements DeviceInfoProvider {
    private static final int MIN_DENSITY = 2;
    private static final int MIN_DENSITY_DPI = DisplayMetrics.DENSITY_XHIGH;

    private DeviceInfo deviceInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        boolean isDrmEnabled = getResources().getBoolean(R.bool.is_drm_enabled);
        deviceInfo = DeviceInfo.from(this, isDrmEnabled);
        PriceManager.requestPricesIfNeeded(this);
        // init has to run before get(), which cleanUp is then called on.
        VerificationManager.init(this);
        VerificationManager.get().cleanUp();
        checkDensity();
		Ln.setLogLevel(BuildConfig.DEBUG ? Log.VERBOSE : Log.ERROR);
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Raises density and scaledDensity to at least 2 and densityDpi to at least DENSITY_XHIGH
     * (320) on the metrics object from Resources, leaving higher values alone; for example a 1.5
     * density, 240 dpi screen becomes 2 and 320.
     */
    private void checkDensity() {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        if (metrics.density < MIN_DENSITY) {
            metrics.density = MIN_DENSITY;
        }
        if (metrics.densityDpi < MIN_DENSITY_DPI) {
            metrics.densityDpi = MIN_DENSITY_DPI;
        }
        if (metrics.scaledDensity < MIN_DENSITY) {
            metrics.scaledDensity = MIN_DENSITY;
        }
    }
}

/*
 * Captures, once per call to from, the device facts used to choose an API key: the vendor, the
 * Android id, and whether two DRM crypto schemes are supported, plus a caller flag that turns DRM
 * on. The values are fixed after from returns. apiKey combines the flag with the support results
 * to pick between the vendor's two keys.
 */
package net.obretro.utils;

import android.content.Context;
import android.media.MediaDrm;

import java.util.UUID;

import net.obretro.vendor.ApiKey;
import net.obretro.vendor.Vendor;

public class DeviceInfo {

    private static final UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);
    private static final UUID PLAYREADY_UUID = new UUID(-7348484286925749626L, -6083546864340672619L);

    private Vendor vendor;

    private String androidId;

    private boolean isWidevineModularDrmSupported;
    private boolean isPlayreadyDrmSupported;
    private boolean isDrmEnabled;

    public static DeviceInfo from(Context context, boolean isDrmEnabled) {
        Vendor vendor = Vendor.from(context);

        DeviceInfo dInfo = new DeviceInfo();
        dInfo.androidId = DeviceUtils.getAndroidId(context);

        // Support is asked of MediaDrm only here, so later changes on the device are not seen by
        // this instance.
        dInfo.isWidevineModularDrmSupported = MediaDrm.isCryptoSchemeSupported(WIDEVINE_UUID);
        dInfo.isPlayreadyDrmSupported = MediaDrm.isCryptoSchemeSupported(PLAYREADY_UUID);

        dInfo.vendor = vendor;

        dInfo.isDrmEnabled = isDrmEnabled;

        return dInfo;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public String getAndroidId() {
        return androidId;
    }

    public ApiKey apiKey() {
        // Example: with DRM enabled and only PlayReady supported, drmApiKey is returned. With DRM
        // disabled, apiKey is returned whatever the device supports.
        if (isDrmEnabled && (isWidevineModularDrmSupported || isPlayreadyDrmSupported)) {
            return vendor.drmApiKey;
        } else {
            return vendor.apiKey;
        }
    }

    public boolean isWidevineModularDrmSupported() {
        return isWidevineModularDrmSupported;
    }

    public boolean isPlayreadyDrmSupported() {
        return isPlayreadyDrmSupported;
    }
}

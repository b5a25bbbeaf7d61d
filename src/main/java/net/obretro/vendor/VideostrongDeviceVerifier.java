/*
 * Accepts the device only when one system property, read through DeviceUtils, equals the expected
 * value ignoring case; a null result fails the check.
 */
package net.obretro.vendor;

import net.obretro.utils.DeviceUtils;

public class VideostrongDeviceVerifier implements VendorVerifier {
    private static final String SYSTEM_PROPERTY_NAME  = "ro.vidon.platform";
    private static final String SYSTEM_PROPERTY_VALUE = "bboys";

    @Override
    public boolean satisfies() {
        String property = DeviceUtils.getSystemProperty(SYSTEM_PROPERTY_NAME);
        return SYSTEM_PROPERTY_VALUE.equalsIgnoreCase(property);
    }
}

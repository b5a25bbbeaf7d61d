/*
 * Supplies a DeviceInfo to code that should not build one itself.
 */
package net.obretro.utils;

public interface DeviceInfoProvider {
    DeviceInfo getDeviceInfo();
}

/*
 * Named pairs of key strings; each Vendor picks one pair as its API key and one as its DRM key.
 */
package net.obretro.vendor;

public enum ApiKey {
    DEFAULT("YOUR_DEFAULT_KEY1", "YOUR_DEFAULT_KEY2"),
    DEFAULT_DRM("YOUR_DEFAULT_DRM_KEY1", "YOUR_DEFAULT_DRM_KEY2"),
    TVBOX_PREINSTALL("YOUR_TVBOX_PREINSTALL_KEY1", "YOUR_TVBOX_PREINSTALL_KEY2");

    ApiKey(String key1, String key2) {
        this.key1 = key1;
        this.key2 = key2;
    }

    public final String key1;
    public final String key2;
}

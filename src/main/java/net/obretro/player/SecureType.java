/*
 * Maps the DRM type strings carried by streams to the supported DRM schemes; from matches
 * case-insensitively and returns null for anything unknown, including null.
 */
package net.obretro.player;

public enum SecureType {
    WIDEVINE_MODULAR("modular"),
    PLAYREADY("playready");

    private final String drmType;

    private SecureType(String drmType) {
        this.drmType = drmType;
    }

    public String getDrmType() {
        return drmType;
    }

    /**
     * Example: "PlayReady" matches PLAYREADY.
     */
    public static SecureType from(String drmType) {
        SecureType result = null;

        for (SecureType secureType : SecureType.values()) {
            if (secureType.drmType.equalsIgnoreCase(drmType)) {
                result = secureType;
                break;
            }
        }

        return result;
    }
}

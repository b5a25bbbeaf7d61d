package net.obretro.purchase.googleplay.util;

/**
 * Part of the Google Play in-app billing stand-in (the store can't be had here): the Base64 codec of
 * its helper, on Android's own.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] encodeBase64(byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decodeBase64(byte[] data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}

package net.obretro.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DeviceUtils {

    private static final String TAG = DeviceUtils.class.getSimpleName();

    private DeviceUtils() {
    }

    /**
     * The app's versionName, or the fallback when it cannot be read or is empty.
     */
    public static String versionName(Context context, String fallback) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return LangUtils.isEmpty(name) ? fallback : name;
        } catch (PackageManager.NameNotFoundException e) {
            return fallback;
        }
    }

    /**
     * The system http agent, or one built from the build fields when the property is not set.
     */
    public static String userAgent() {
        String agent = System.getProperty("http.agent");
        if (LangUtils.isEmpty(agent)) {
            agent = "Dalvik (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
                    + " Build/" + Build.ID + ")";
        }
        return agent;
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String md5Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(value.getBytes(Charset.forName("UTF-8")));
            StringBuilder result = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                result.append(Character.forDigit((b >> 4) & 0xf, 16))
                        .append(Character.forDigit(b & 0xf, 16));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }

    /**
     * Never null: an unset ANDROID_ID (as on emulated hosts) gives "", since callers put it into
     * URLs and request params.
     */
    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * Reads a system property through android.os.SystemProperties, falling back to the getprop
     * command. Null when the property is unset or cannot be read.
     */
    public static String getSystemProperty(String name) {
        String value = null;
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            value = (String) properties.getMethod("get", String.class).invoke(null, name);
        } catch (Exception e) {
            Ln.d(TAG, "SystemProperties unavailable: " + e);
            value = getprop(name);
        }
        return LangUtils.isEmpty(value) ? null : value;
    }

    private static String getprop(String name) {
        BufferedReader reader = null;
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"getprop", name});
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return reader.readLine();
        } catch (Exception e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}

/*
 * Carries connection settings for the API: base URL, two keys used for signing, locale, client
 * version, user agent and timeouts. The create factories fill these from the Android Context and
 * device helpers with 30-second defaults. The fluent setters then let callers change single
 * values. It is Parcelable so the whole setup can be passed across components in one object.
 */
package net.obretro.api;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.utils.DeviceUtils;
import net.obretro.vendor.ApiKey;

public class RequestConfig implements Parcelable {

    /**
     * Both timeouts are in milliseconds: 30000 is 30 seconds.
     */
    private static final int DEFAULT_TIMEOUT_CONNECT = 30000;
    private static final int DEFAULT_TIMEOUT_READ = 30000;

    public static final Creator<RequestConfig> CREATOR = new Creator<RequestConfig>() {
        @Override
        public RequestConfig createFromParcel(Parcel source) {
            return new RequestConfig(source);
        }

        @Override
        public RequestConfig[] newArray(int size) {
            return new RequestConfig[size];
        }
    };

    private final String baseUrl;
    private final String key1;
    private final String key2;

    private int timeoutRead;
    private int timeoutConnect;
    private String locale;
    private String version;
    private String userAgent;

    /**
     * Leaves locale, version and userAgent null and both timeouts 0; use create to get filled
     * defaults.
     */
    public RequestConfig(String baseUrl, String key1, String key2) {
        this.baseUrl = baseUrl;
        this.key1 = key1;
        this.key2 = key2;
    }

    /**
     * Reads in exactly the order writeToParcel writes: baseUrl, key1, key2, locale, version,
     * userAgent, then connect and read timeouts.
     */
    public RequestConfig(Parcel in) {
        baseUrl = in.readString();
        key1 = in.readString();
        key2 = in.readString();
        locale = in.readString();
        version = in.readString();
        userAgent = in.readString();
        timeoutConnect = in.readInt();
        timeoutRead = in.readInt();
    }

    /**
     * Unpacks the key object's two fields into the string-based create.
     */
    public static RequestConfig create(Context ctx, String baseUrl, ApiKey apiKey) {
        return create(ctx, baseUrl, apiKey.key1, apiKey.key2);
    }

    public static RequestConfig create(Context ctx, String baseUrl, String key1, String key2) {
        RequestConfig cfg = new RequestConfig(baseUrl, key1, key2);
        // Stores only the language part of the current locale, for example "en", which is later
        // sent as Accept-Language.
        cfg.locale = ctx.getResources().getConfiguration().locale.getLanguage();
        // Passes "error" as the second argument to DeviceUtils.versionName.
        cfg.version = DeviceUtils.versionName(ctx, "error");
        cfg.userAgent = DeviceUtils.userAgent();
        cfg.timeoutConnect = DEFAULT_TIMEOUT_CONNECT;
        cfg.timeoutRead = DEFAULT_TIMEOUT_READ;

        return cfg;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public String key1() {
        return key1;
    }

    public String key2() {
        return key2;
    }

    public String locale() {
        return locale;
    }

    public String versionName() {
        return version;
    }

    public int timeoutRead() {
        return timeoutRead;
    }

    public int timeoutConnect() {
        return timeoutConnect;
    }

    public String userAgent() {
        return userAgent;
    }

    public RequestConfig setTimeoutRead(int timeoutRead) {
        this.timeoutRead = timeoutRead;
        return this;
    }

    public RequestConfig setLocale(String locale) {
        this.locale = locale;
        return this;
    }

    public RequestConfig setVersionName(String version) {
        this.version = version;
        return this;
    }

    public RequestConfig setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public RequestConfig setTimeoutConnect(int timeoutConnect) {
        this.timeoutConnect = timeoutConnect;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(baseUrl);
        dest.writeString(key1);
        dest.writeString(key2);
        dest.writeString(locale);
        dest.writeString(version);
        dest.writeString(userAgent);
        // Connect timeout is written before read timeout, the reverse of field declaration order,
        // and the parcel constructor must keep that order.
        dest.writeInt(timeoutConnect);
        dest.writeInt(timeoutRead);
    }

}

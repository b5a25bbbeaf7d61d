/*
 * A parcelable description of one API call: the type's action string, HTTP method, path, query or
 * form parameters, cache and signing flags, and extras. The fluent setters return this so a call
 * can be built in one chain. RequestExecutor reads these fields to build the HTTP request.
 * RequestCache uses equals and hashCode to key stored responses, and extras take no part in
 * either.
 */
package net.obretro.api;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import net.obretro.model.Pair;

class Request implements Parcelable {

    public static final String REQUEST_ACTION = "net.obretro.action.REQUEST";
    public static final String REQUEST_DATA = "net.obretro.action.request.DATA";
    public static final String REQUEST_RECEIVERS = "net.obretro.action.request.RECEIVERS";

    public static final Creator<Request> CREATOR = new Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel source) {
            return new Request(source);
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };

    /**
     * Holds the DataType action string rather than the enum itself, so the value stays a plain
     * string inside the parcel.
     */
    private final String dataType;
    /**
     * Ordered, and duplicate keys are allowed; the order is kept in the query string and in the
     * signature.
     */
    private final List<Pair> params = new ArrayList<Pair>();
    private final String method;
    private String path;
    private boolean useCache;
    private boolean skipMemoryCache;
    private boolean skipSign;
    private final Bundle extras;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other scrambles the fields.
     */
    public Request(Parcel in) {
        dataType = in.readString();
        method = in.readString();
        path = in.readString();
        // Booleans travel as ints, 1 for true and 0 for false, since they are written with
        // writeInt.
        useCache = in.readInt() > 0;
        skipMemoryCache = in.readInt() > 0;
        skipSign = in.readInt() > 0;
        in.readTypedList(params, Pair.CREATOR);
        extras = in.readBundle(getClass().getClassLoader());
    }

    public Request(DataType type, String method) {
        this.dataType = type.action;
        this.path = type.path;
        this.method = method;
        // Each new request gets its own empty Bundle; path starts as the type's path and may be
        // null until setPath is called.
        this.extras = new Bundle();
    }

    public Request(DataType type) {
        this(type, "GET");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dataType);
        dest.writeString(method);
        dest.writeString(path);
        dest.writeInt(useCache ? 1 : 0);
        dest.writeInt(skipMemoryCache ? 1 : 0);
        dest.writeInt(skipSign ? 1 : 0);
        dest.writeTypedList(params);
        dest.writeBundle(extras);
    }

    public Request setPath(String path) {
        this.path = path;
        return this;
    }

    public Request useCache() {
        this.useCache = true;
        return this;
    }

    public Request skipSign() {
        this.skipSign = true;
        return this;
    }

    public Request skipMemoryCache() {
        this.skipMemoryCache = true;
        return this;
    }

    /**
     * Values are stored as text via String.valueOf, so a null value becomes the string "null" and
     * 5 becomes "5".
     */
    public Request addParam(String key, Object value) {
        params.add(new Pair(key, String.valueOf(value)));
        return this;
    }

    /**
     * Adds one pair per element under the same key, for example ids [1, 2] under "id" give the
     * pairs id=1 and id=2.
     */
    public Request addParam(String key, Iterable<?> values) {
        for (Object value : values) {
            addParam(key, value);
        }
        return this;
    }

    public Request addExtra(String type, Parcelable parcelable) {
        this.extras.putParcelable(type, parcelable);
        return this;
    }

    /**
     * Stores the value's text form, not the object, so the receiver reads it back with getString.
     */
    public Request addExtra(String key, Object value) {
        this.extras.putString(key, String.valueOf(value));
        return this;
    }

    public Bundle extras() {
        return extras;
    }

    public String dataType() {
        return dataType;
    }

    public String method() {
        return method;
    }

    /**
     * Returns the live list, so changes by the caller also change this request and its hash.
     */
    public List<Pair> params() {
        return params;
    }

    public String path() {
        return path;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public boolean isSkipMemoryCache() {
        return skipMemoryCache;
    }

    public boolean isSkipSign() {
        return skipSign;
    }

    /**
     * Compares every field except extras, so two requests that differ only in extras are equal and
     * share one entry in RequestCache.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Request request = (Request) o;

        return (useCache == request.useCache)
                && (skipMemoryCache == request.skipMemoryCache)
                && (skipSign == request.skipSign)
                && dataType.equals(request.dataType)
                && method.equals(request.method)
                && params.equals(request.params)
                && path.equals(request.path);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, combined with the usual multiply-by-31 scheme; path must
        // be non-null here.
        int result = dataType.hashCode();
        result = 31 * result + method.hashCode();
        result = 31 * result + params.hashCode();
        result = 31 * result + path.hashCode();
        result = 31 * result + (useCache ? 1 : 0);
        result = 31 * result + (skipMemoryCache ? 1 : 0);
        result = 31 * result + (skipSign ? 1 : 0);
        return result;
    }

}

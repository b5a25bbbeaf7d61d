package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Request parameter: a key and a value, both strings. The type parameters are bounded by String
 * so that a raw Pair still returns String from key() and value(), while Pair<String, String> and
 * the diamond form also compile. Equality and hashing use both key and value, which the request
 * cache relies on.
 */
public class Pair<K extends String, V extends String> implements Parcelable {

    public static final Creator<Pair> CREATOR = new Creator<Pair>() {
        @Override
        public Pair createFromParcel(Parcel in) {
            return new Pair<String, String>(in.readString(), in.readString());
        }

        @Override
        public Pair[] newArray(int size) {
            return new Pair[size];
        }
    };

    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K key() {
        return key;
    }

    public V value() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order key, value must match CREATOR.
        dest.writeString(key);
        dest.writeString(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Pair<?, ?> pair = (Pair<?, ?>) o;

        return (key == null ? pair.key == null : key.equals(pair.key))
                && (value == null ? pair.value == null : value.equals(pair.value));
    }

    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}

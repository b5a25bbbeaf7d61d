/*
 * An immutable pair of ints that can travel in a Parcel and can serve as a value key, since equals
 * and hashCode compare both fields.
 */
package net.obretro.utils;

import android.os.Parcel;
import android.os.Parcelable;

public final class IntTuple implements Parcelable {

    public final int key;
    public final int value;

    public IntTuple(int key, int value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Reads key then value, the same order writeToParcel writes them; changing one order without
     * the other swaps the fields.
     */
    protected IntTuple(Parcel in) {
        this.key = in.readInt();
        this.value = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(key);
        dest.writeInt(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IntTuple intTuple = (IntTuple) o;

        if (key != intTuple.key) return false;
        return value == intTuple.value;
    }

    @Override
    public int hashCode() {
        int result = key;
        // Example: key 1 and value 2 give 31 * 1 + 2 = 33.
        result = 31 * result + value;
        return result;
    }

    public static final Creator<IntTuple> CREATOR = new Creator<IntTuple>() {
        @Override
        public IntTuple createFromParcel(Parcel in) {
            return new IntTuple(in);
        }

        @Override
        public IntTuple[] newArray(int size) {
            return new IntTuple[size];
        }
    };
}

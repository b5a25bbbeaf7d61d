/*
 * Pairs a period with a set of subscription ids and gives them value equality over both. Objects
 * are built from JSON or a Parcel via CREATOR. equals and hashCode compare the id array by
 * contents, so two objects parsed from identical JSON are equal.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SvodObject implements Parcelable {

    public static final JsonCreator<SvodObject> CREATOR = new JsonCreator<SvodObject>() {
        @Override
        public SvodObject createFromParcel(Parcel in) {
            return new SvodObject(in);
        }

        @Override
        public SvodObject[] newArray(int size) {
            return new SvodObject[size];
        }

        @Override
        public SvodObject createFromJson(JSONObject in) throws JSONException {
            return new SvodObject(in);
        }
    };

    public final int period;
    public final int[] subscriptions;

    public SvodObject(JSONObject json) throws JSONException {
        // A missing period becomes -1, while a present but non-numeric value makes getInt throw.
        // The subscriptions array is required, and getJSONArray throws without it.
        this.period = json.has("period") ? json.getInt("period") : -1;
        this.subscriptions = ModelUtils.asIntArray(json.getJSONArray("subscriptions"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SvodObject that = (SvodObject) o;

        if (period != that.period) return false;
        // Compares array contents, not references; two null arrays also count as equal.
        if (!Arrays.equals(subscriptions, that.subscriptions)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Example: period 30 with an empty array gives 31 * 30 + Arrays.hashCode(empty) = 930 + 1
        // = 931. A null array contributes 0.
        int result = period;
        result = 31 * result + (subscriptions != null ? Arrays.hashCode(subscriptions) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SvodObject{" +
                "period=" + period +
                ", subscriptions=" + Arrays.toString(subscriptions) +
                '}';
    }

    /**
     * Reads the period, then the int array, in the order writeToParcel uses.
     */
    public SvodObject(Parcel in) {
        this.period = in.readInt();
        this.subscriptions = in.createIntArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.period);
        dest.writeIntArray(this.subscriptions);
    }
}

/*
 * Pairs a quality group name with a bitrate, built from JSON, a Parcel or direct values. SD, HD
 * and UHD are group names to pass to is.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Quality implements Parcelable {
    public static final JsonCreator<Quality> CREATOR = new JsonCreator<Quality>() {
        @Override
        public Quality createFromParcel(Parcel in) {
            return new Quality(in);
        }

        @Override
        public Quality[] newArray(int size) {
            return new Quality[size];
        }

        @Override
        public Quality createFromJson(JSONObject in) throws JSONException {
            return new Quality(in);
        }
    };

    public static final String SD = "SD";
    public static final String HD = "HD";
    public static final String UHD = "UHD";

    public final String group;
    public final int bitrate;

    public Quality(Parcel in) {
        this.group = in.readString();
        this.bitrate = in.readInt();
    }

    public Quality(JSONObject in) {
        // Missing keys give an empty group and a bitrate of 0 rather than an exception.
        this.group = in.optString("group");
        this.bitrate = in.optInt("bitrate");
    }

    public Quality(String group, int bitrate) {
        this.group = group;
        this.bitrate = bitrate;
    }

    public boolean is(String group) {
        // The match ignores case, so group "hd" passes is(HD); a null group matches only a null
        // argument.
        return this.group == null ? group == null : this.group.equalsIgnoreCase(group);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes the group and then the bitrate, the order the Parcel constructor reads them.
        parcel.writeString(group);
        parcel.writeInt(bitrate);
    }
}

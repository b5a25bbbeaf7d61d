/*
 * Holds the settings for periodic watch-statistics calls: a call interval in seconds and start,
 * stop and play URLs. It is built from JSON or from a Parcel through CREATOR, and
 * getIntervalInMillis converts the interval to milliseconds.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchStatInfo implements Parcelable {
    private static final int SECOND_IN_MILLIS = 1000;

    public static final JsonCreator<WatchStatInfo> CREATOR = new JsonCreator<WatchStatInfo>() {

        @Override
        public WatchStatInfo createFromParcel(Parcel source) {
            return new WatchStatInfo(source);
        }

        @Override
        public WatchStatInfo[] newArray(int size) {
            return new WatchStatInfo[size];
        }

        @Override
        public WatchStatInfo createFromJson(JSONObject json) throws JSONException {
            return new WatchStatInfo(json);
        }

    };

    private int interval;
    private String start;
    private String stop;
    private String play;

    public WatchStatInfo(JSONObject json) throws JSONException {
        // call_interval is required, so getInt throws JSONException if it is missing or not a
        // number. The three URLs default to empty strings instead.
        interval = json.getInt("call_interval");
        start = json.optString("start");
        stop = json.optString("stop");
        play = json.optString("play");
    }

    public int getInterval() {
        return interval;
    }

    /**
     * Converts seconds to milliseconds, so an interval of 30 gives 30000.
     */
    public long getIntervalInMillis() {
        return interval * SECOND_IN_MILLIS;
    }

    public String getStartUrl() {
        return start;
    }

    public String getStopUrl() {
        return stop;
    }

    public String getPlayUrl() {
        return play;
    }

    @Override
    public String toString() {
        // Produces a multi-line summary, with the interval labelled in seconds and each URL
        // quoted.
        return "WatchStatInfo: interval = " + interval + " seconds\n\tstart = '" + start + "'\n\tstop  = '" + stop + "'\n\tplay  = '" + play	+ "'";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor below.
        dest.writeInt(interval);
        dest.writeString(start);
        dest.writeString(stop);
        dest.writeString(play);
    }

    private WatchStatInfo(Parcel in) {
        interval = in.readInt();
        start = in.readString();
        stop = in.readString();
        play = in.readString();
    }

}

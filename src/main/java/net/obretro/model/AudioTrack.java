/*
 * Models one audio track of a stream, built from server JSON or rebuilt from a Parcel through
 * CREATOR; the active flag is its only mutable field, changed with setActive.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioTrack implements Parcelable {

    /**
     * Serves both routes: parcels through the Parcel constructor and JSON through the JSON
     * constructor.
     */
    public static final JsonCreator<AudioTrack> CREATOR = new JsonCreator<AudioTrack>() {
        @Override
        public AudioTrack createFromParcel(Parcel in) {
            return new AudioTrack(in);
        }

        @Override
        public AudioTrack[] newArray(int size) {
            return new AudioTrack[size];
        }

        @Override
        public AudioTrack createFromJson(JSONObject in) throws JSONException {
            return new AudioTrack(in);
        }
    };

    private final int index;
    private final String title;
    private boolean isActive;

    /**
     * "is_active" is optional and defaults to false.
     */
    public AudioTrack(JSONObject in) throws JSONException {
        // optInt and optString give 0 and "" for missing keys, so none of these reads throws.
        index = in.optInt("index");
        title = in.optString("title");
        isActive = in.optBoolean("is_active");
    }

    /**
     * Fields are read in writeToParcel order. isActive travels as 1 or 0.
     */
    private AudioTrack(Parcel in) {
        index = in.readInt();
        title = in.readString();
        isActive = in.readInt() > 0;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Changes only this object; a copy already written to a parcel keeps its old value.
     */
    public void setActive(boolean active) {
        isActive = active;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order index, title, isActive must match the Parcel constructor.
        dest.writeInt(index);
        dest.writeString(title);
        dest.writeInt(isActive ? 1 : 0);
    }
}

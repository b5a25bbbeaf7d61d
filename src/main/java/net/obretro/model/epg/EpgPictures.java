/*
 * Keeps the picture URL of an EPG channel or program and lets it travel between components in a
 * Parcel.
 */
package net.obretro.model.epg;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pictures of an EPG channel or program. Only the "url" value is kept; a missing key gives "".
 */
public class EpgPictures implements Parcelable {

    /**
     * Rebuilds only from parcels; JSON goes through the public constructor directly.
     */
    public static final Creator<EpgPictures> CREATOR = new Creator<EpgPictures>() {

        @Override
        public EpgPictures createFromParcel(Parcel source) {
            return new EpgPictures(source);
        }

        @Override
        public EpgPictures[] newArray(int size) {
            return new EpgPictures[size];
        }

    };

    private final String url;

    public EpgPictures(JSONObject json) throws JSONException {
        url = json.optString("url");
    }

    private EpgPictures(Parcel in) {
        url = in.readString();
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This single string is all the Parcel constructor reads back.
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}

/*
 * Models one episode, read from server JSON or a Parcel through CREATOR; all three fields are
 * fixed once built.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Episode of a season. Its id is a playable video id. The image is a plain URL string.
 */
public class Episode implements Parcelable {
    /**
     * Season parses its embedded episodes with this creator and reads them back from parcels with
     * it too.
     */
    public static final JsonCreator<Episode> CREATOR = new JsonCreator<Episode>() {
        @Override
        public Episode createFromParcel(Parcel in) {
            return new Episode(in);
        }

        @Override
        public Episode[] newArray(int size) {
            return new Episode[size];
        }

        @Override
        public Episode createFromJson(JSONObject in) throws JSONException {
            return new Episode(in);
        }
    };

    private final int id;
    private final String title;
    private final String image;

    /**
     * Missing keys give 0 and "".
     */
    public Episode(JSONObject in) throws JSONException {
        // optInt gives 0 when the id is absent or not numeric, so an episode without an id still
        // parses.
        id = in.optInt("id");
        title = in.optString("title");
        image = in.optString("image");
    }

    /**
     * Reads id, title and image in the order writeToParcel writes them.
     */
    private Episode(Parcel in) {
        id = in.readInt();
        title = in.readString();
        image = in.readString();
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(image);
    }
}

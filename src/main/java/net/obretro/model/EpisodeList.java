/*
 * Wraps a list of Episode values parsed from the "data" array of a JSON object, and moves that
 * list through a Parcel as a typed list.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeList implements Parcelable {
    public static final JsonCreator<EpisodeList> CREATOR = new JsonCreator<EpisodeList>() {
        @Override
        public EpisodeList createFromParcel(Parcel in) {
            return new EpisodeList(in);
        }

        @Override
        public EpisodeList[] newArray(int size) {
            return new EpisodeList[size];
        }

        @Override
        public EpisodeList createFromJson(JSONObject in) throws JSONException {
            return new EpisodeList(in);
        }
    };

    public final List<Episode> episodes = new ArrayList<>();

    public EpisodeList(Parcel in) {
        // Reads with Episode.CREATOR, which pairs with the writeTypedList call in writeToParcel.
        in.readTypedList(episodes, Episode.CREATOR);
    }

    public EpisodeList(JSONObject in) throws JSONException {
        // The list comes from the "data" key, not "episodes"; if that key is absent or its array
        // is empty, the list stays empty.
        ModelUtils.parseList(in.optJSONArray("data"), episodes, Episode.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(episodes);
    }
}

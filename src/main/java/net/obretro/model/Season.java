package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Season of a series. Episodes may come embedded in the JSON, or later through setEpisodes. They
 * travel in the parcel.
 */
public class Season implements Parcelable {
    public static final JsonCreator<Season> CREATOR = new JsonCreator<Season>() {
        @Override
        public Season createFromParcel(Parcel in) {
            return new Season(in);
        }

        @Override
        public Season[] newArray(int size) {
            return new Season[size];
        }

        @Override
        public Season createFromJson(JSONObject in) throws JSONException {
            return new Season(in);
        }
    };

    private final int id;
    private final String title;
    private final List<Episode> episodes = new ArrayList<>();

    /**
     * "episodes" is optional; a missing array leaves the list empty.
     */
    public Season(JSONObject in) throws JSONException {
        id = in.optInt("id");
        title = in.optString("title");
        ModelUtils.parseList(in.optJSONArray("episodes"), episodes, Episode.CREATOR);
    }

    private Season(Parcel in) {
        id = in.readInt();
        title = in.readString();
        in.readTypedList(episodes, Episode.CREATOR);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Never null.
     */
    public List<Episode> getEpisodes() {
        return episodes;
    }

    /**
     * Replaces the episodes with a copy of the given list; null clears them.
     */
    public void setEpisodes(List<Episode> episodes) {
        this.episodes.clear();
        if (episodes != null) {
            this.episodes.addAll(episodes);
        }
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
        dest.writeTypedList(episodes);
    }
}

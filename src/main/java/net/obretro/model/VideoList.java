/*
 * One page of videos with a title and the paging numbers total, offset and limit. It is built from
 * JSON or a Parcel and written back to a Parcel. getVideos returns the live list held in the final
 * videos field.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoList implements Parcelable {
    public final String title;
    public final int total;
    public final int offset;
    public final int limit;
    public final ArrayList<Video> videos = new ArrayList<Video>();
    /**
     * String constant "query" for use by other classes; nothing in this class uses it.
     */
    public static final String EXTRA_QUERY = "query";

    public VideoList(Parcel in) {
        this.title = in.readString();
        this.total = in.readInt();
        this.offset = in.readInt();
        this.limit = in.readInt();
        // Must read in writeToParcel's order: title, total, offset, limit, then the videos.
        in.readTypedList(this.videos, Video.CREATOR);
    }

    public VideoList(JSONObject in) throws JSONException {
        this.title = in.optString("title");
        // Takes the first key present: "total_found", else "total", else "total_num", else 0. For
        // example, {"total":50,"total_num":7} gives 50.
        this.total = in.optInt("total_found", in.optInt("total", in.optInt("total_num")));
        this.offset = in.optInt("offset");
        this.limit = in.optInt("limit");
        // "video_list" is required: getJSONArray throws JSONException when it is missing or is not
        // an array.
        ModelUtils.parseList(in.getJSONArray("video_list"), this.videos, Video.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(total);
        dest.writeInt(offset);
        dest.writeInt(limit);
        dest.writeTypedList(videos);
    }

    public static final JsonCreator<VideoList> CREATOR = new JsonCreator<VideoList>() {
        @Override
        public VideoList createFromParcel(Parcel in) {
            return new VideoList(in);
        }

        @Override
        public VideoList[] newArray(int size) {
            return new VideoList[size];
        }

        @Override
        public VideoList createFromJson(JSONObject in) throws JSONException {
            return new VideoList(in);
        }
    };

    public List<Video> getVideos() {
        return videos;
    }
}

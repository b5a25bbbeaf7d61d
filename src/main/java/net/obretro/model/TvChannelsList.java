/*
 * Holds one page of channels from a listing reply, with total, limit and offset, plus the matching
 * EPG channels. The JSON constructor fills both lists through ModelUtils.parseList using the
 * element creators. The parcel form writes the three counters and then the two lists, in the same
 * order the Parcel constructor reads them.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import net.obretro.model.epg.EpgChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class TvChannelsList implements Parcelable {

    public static final JsonCreator<TvChannelsList> CREATOR = new JsonCreator<TvChannelsList>() {
        @Override
        public TvChannelsList createFromParcel(Parcel in) {
            return new TvChannelsList(in);
        }

        @Override
        public TvChannelsList[] newArray(int size) {
            return new TvChannelsList[size];
        }

        @Override
        public TvChannelsList createFromJson(JSONObject in) throws JSONException {
            return new TvChannelsList(in);
        }
    };

    /**
     * These paging values default to 0 when missing from JSON.
     */
    public final int total;
    public final int limit;
    public final int offset;
    /**
     * Public and mutable: the getters return these same lists, so changes made through either path
     * are shared.
     */
    public final ArrayList<TvChannel> tvChannels = new ArrayList<>();
    public final ArrayList<EpgChannel> epgChannels = new ArrayList<>();

    public TvChannelsList(Parcel in) {
        this.total = in.readInt();
        this.limit = in.readInt();
        this.offset = in.readInt();
        in.readTypedList(this.tvChannels, TvChannel.CREATOR);
        in.readTypedList(this.epgChannels, EpgChannel.CREATOR);
    }

    public TvChannelsList(JSONObject json) throws JSONException {
        this.total = json.optInt("total");
        this.limit = json.optInt("limit");
        this.offset = json.optInt("offset");

        // Channels are read from video_list when that key exists, otherwise from channels. If
        // neither key is present, getJSONArray throws JSONException.
        ModelUtils.parseList(
                json.getJSONArray(json.has("video_list") ? "video_list" : "channels"),
                tvChannels,
                TvChannel.CREATOR);

        // EPG data is optional: optJSONArray yields null rather than throwing when epg_programs is
        // absent.
        ModelUtils.parseList(
                json.optJSONArray("epg_programs"),
                epgChannels,
                EpgChannel.CREATOR);
    }


    public List<TvChannel> getTvChannels() {
        return tvChannels;
    }

    public List<EpgChannel> getEpgChannels() {
        return epgChannels;
    }

    /*
    * Parcelable
    * */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: total, limit, offset, channels, then EPG
        // channels.
        dest.writeInt(this.total);
        dest.writeInt(this.limit);
        dest.writeInt(this.offset);
        dest.writeTypedList(this.tvChannels);
        dest.writeTypedList(this.epgChannels);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    /*
     * End Parcelable part
     */
}

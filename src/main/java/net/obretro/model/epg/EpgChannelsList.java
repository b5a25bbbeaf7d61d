/*
 * Wraps a list of EPG channels, taken from the JSON "data" array or from a Parcel, and exposes it
 * through getChannels. It also defines two public extra-key string constants.
 */
package net.obretro.model.epg;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import net.obretro.model.JsonCreator;
import net.obretro.model.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EpgChannelsList implements Parcelable {

    public static final String EXTRA_FROM = "extra_from";
    public static final String EXTRA_TO = "extra_to";

    public static final JsonCreator<EpgChannelsList> CREATOR = new JsonCreator<EpgChannelsList>() {

        @Override
        public EpgChannelsList createFromParcel(Parcel source) {
            return new EpgChannelsList(source);
        }

        @Override
        public EpgChannelsList[] newArray(int size) {
            return new EpgChannelsList[size];
        }

        @Override
        public EpgChannelsList createFromJson(JSONObject json) throws JSONException {
            return new EpgChannelsList(json);
        }

    };

    private final List<EpgChannel> channels;

    public EpgChannelsList(List<EpgChannel> channels) {
        // Copies the given list so that later changes to the caller's list do not affect this one.
        this.channels = new ArrayList<>(channels);
    }

    public EpgChannelsList(JSONObject json) throws JSONException {
        // Each element of "data" is turned into an EpgChannel through its CREATOR, which in turn
        // parses that channel's programs.
        channels = ModelUtils.parseList(json.optJSONArray("data"), EpgChannel.CREATOR);
    }

    public List<EpgChannel> getChannels() {
        return channels;
    }

    private EpgChannelsList(Parcel in) {
        // Each channel is rebuilt through EpgChannel.CREATOR, which reads its own pictures and
        // programs in turn.
        channels = in.createTypedArrayList(EpgChannel.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(channels);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}

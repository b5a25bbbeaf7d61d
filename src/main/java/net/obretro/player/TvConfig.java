/*
 * Keeps a private copy of a channel list plus a cursor into it, offering wrap-around next/previous
 * navigation that can skip VOD channels, peeking without moving, selection by id, and an
 * external-id to id lookup. The live-channel flag and the lookup map are both derived from the
 * list, and since only the list and cursor are parceled, both constructors rebuild them. The
 * cursor is never range-checked, so a bad starting position surfaces as an exception from
 * getChannel and the other accessors.
 */
package net.obretro.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import net.obretro.model.TvChannel;

public class TvConfig implements Parcelable {

    public static TvConfig from(List<TvChannel> channels, int position) {
        return new TvConfig(channels, position);
    }

    private final List<TvChannel> mChannels;

    /**
     * Guards every skip-VOD loop: if all channels were VOD those loops would find no stop and spin
     * forever.
     */
    private boolean mIsRealChannelsAvailable;
    private int nCurrentChannelPosition;
    /**
     * External id to id; with duplicate external ids the later channel in the list wins, since put
     * overwrites.
     */
    private SparseIntArray mMapper;

    private TvConfig( List<TvChannel> channels, int position ){
        // Copied so later changes to the caller's list don't shift positions under the cursor.
        mChannels = new ArrayList<>(channels);
        nCurrentChannelPosition = position;
        mIsRealChannelsAvailable = isRealChannelsAvailable(mChannels);

        prepareMapper();
    }

    private static boolean isRealChannelsAvailable(List<TvChannel> channels){
        boolean result = false;
        for (int i = 0; i < channels.size(); i++) {
            if (!channels.get(i).isVod()) {
                result = true;
                break;
            }
        }
        return result;
    }

    private void prepareMapper() {
        mMapper = new SparseIntArray();

        for (TvChannel channel : mChannels) {
            mMapper.put(channel.getExternalId(), channel.getId());
        }
    }

    public List<TvChannel> getChannels() {
        return mChannels;
    }

    public int getChannelId( ){
        return mChannels.get(nCurrentChannelPosition).getId();
    }

    /**
     * Steps one back, wrapping from the first channel to the last.
     */
    private void selectPreviousChannel() {
        if (nCurrentChannelPosition == 0) {
            nCurrentChannelPosition = mChannels.size() - 1;
        } else {
            nCurrentChannelPosition--;
        }
    }

    /**
     * The loop moves before testing, so it never stops on the starting channel at once; example:
     * with [live A, VOD B, VOD C] at 0, going back visits 2, then 1, then stops at 0, returning to
     * A after a full cycle.
     */
    public void selectPreviousChannel(boolean skipVodChannels) {
        if (mIsRealChannelsAvailable && skipVodChannels) {
            do {
                selectPreviousChannel();
            } while (getChannel().isVod());
        } else {
            selectPreviousChannel();
        }
    }

    private void selectNextChannel() {
        if (nCurrentChannelPosition == mChannels.size() - 1) {
            nCurrentChannelPosition = 0;
        } else {
            nCurrentChannelPosition++;
        }
    }

    public void selectNextChannel(boolean skipVodChannels) {
        if (mIsRealChannelsAvailable && skipVodChannels) {
            do {
                selectNextChannel();
            } while (getChannel().isVod());
        } else {
            selectNextChannel();
        }
    }

    /**
     * Null is rejected here before the id lookup.
     */
    public void selectChannel(TvChannel channel) {
        if (channel == null) {
            throw new IllegalStateException("Provide valid TvChannel object instead of null.");
        }

        selectChannel(channel.getId());
    }

    /**
     * Picks the first channel with a matching id; on no match it throws and leaves the cursor
     * where it was.
     */
    public void selectChannel(int channelId) {
        int target = -1;

        for (int i = 0; i < mChannels.size(); i++) {
            if (mChannels.get(i).getId() == channelId) {
                target = i;
                break;
            }
        }

        if (target == -1) {
            throw new IllegalStateException("Unknown TV channel, id = " + channelId);
        }

        nCurrentChannelPosition = target;
    }

    private int getPreviousChannelPosition(int position) {
        return (position == 0) ? (mChannels.size() - 1) : (position - 1);
    }

    /**
     * Same walk as selectPreviousChannel but on a local copy of the cursor, so it only peeks at
     * the neighbour and never changes the selection.
     */
    public TvChannel getPreviousChannel(boolean skipVodChannels) {
        int position = nCurrentChannelPosition;
        if (mIsRealChannelsAvailable && skipVodChannels) {
            do {
                position = getPreviousChannelPosition(position);
            } while (mChannels.get(position).isVod());
        } else {
            position = getPreviousChannelPosition(position);
        }
        return mChannels.get(position);
    }

    private int getNextChannelPosition(int position) {
        return (position == mChannels.size() - 1) ? 0 : (position + 1);
    }

    /**
     * Peeking counterpart of selectNextChannel(boolean); the cursor is left untouched.
     */
    public TvChannel getNextChannel(boolean skipVodChannels) {
        int position = nCurrentChannelPosition;
        if (mIsRealChannelsAvailable && skipVodChannels) {
            do {
                position = getNextChannelPosition(position);
            } while (mChannels.get(position).isVod());
        } else {
            position = getNextChannelPosition(position);
        }
        return mChannels.get(position);
    }

    public String getTitle() {
        return mChannels.get(nCurrentChannelPosition).getTitle();
    }

    public TvChannel getChannel( ){
        return mChannels.get(nCurrentChannelPosition);
    }

    /**
     * Returns -1 when the external id isn't in the map.
     */
    public int getChannelId(int externalId){
        return mMapper.get(externalId, -1);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("\tCurrent channel:\n")
                .append("\t[").append(nCurrentChannelPosition).append("]");
        // The range check keeps toString usable for debugging even when the cursor is invalid.
        if (nCurrentChannelPosition >= 0 && nCurrentChannelPosition < mChannels.size()) {
            builder.append(" ").append(mChannels.get(nCurrentChannelPosition));
        }
        builder.append("\n")
                .append("\t").append("Available channels:").append("\n");
        int index = 0;
        for (TvChannel channel : mChannels) {
            builder.append("\t[").append(index++).append("] ").append(channel).append("\n");
        }

        return builder.toString();
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Parcelable object implementation

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes channels then cursor; the Parcel constructor must read them in that order.
        dest.writeTypedList(mChannels);
        dest.writeInt(nCurrentChannelPosition);
    }

    private TvConfig(Parcel in) {
        mChannels = in.createTypedArrayList(TvChannel.CREATOR);
        nCurrentChannelPosition = in.readInt();
        mIsRealChannelsAvailable = isRealChannelsAvailable(mChannels);

        prepareMapper();
    }

    public static final Creator<TvConfig> CREATOR = new Creator<TvConfig>() {
        @Override
        public TvConfig createFromParcel(Parcel source) {
            return new TvConfig(source);
        }

        @Override
        public TvConfig[] newArray(int size) {
            return new TvConfig[size];
        }
    };
}

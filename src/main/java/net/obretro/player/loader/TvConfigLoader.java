/*
 * Builds a TvConfig from the channel list with a chosen starting channel. load remembers the
 * target channel id, creates a channel loader through the injected factory, and starts it. On
 * success, handleChannels seeds ScheduleCache with the EPG entries from
 * ScheduleHelper.filterVodChannels. It then finds the target's position and hands the result of
 * TvConfig.from to the listener. An empty channel list and a loader failure both end in
 * onTvConfigFailed.
 */
package net.obretro.player.loader;

import android.content.Context;

import java.util.List;

import net.obretro.model.TvChannel;
import net.obretro.model.TvChannelsList;
import net.obretro.model.epg.EpgChannel;
import net.obretro.player.TvConfig;
import net.obretro.player.utils.Cleanable;
import net.obretro.player.utils.ScheduleCache;
import net.obretro.player.utils.ScheduleHelper;

public class TvConfigLoader implements Cleanable {
    private Context mContext;

    /**
     * The one-argument constructor fills this with DefaultTvChannelsLoader.Factory.
     */
    private final TvChannelsLoader.TvChannelsLoaderFactory mLoaderFactory;
    private TvChannelsLoader mTvChannelsLoader;
    private TvConfigLoaderListener mListener;

    private int mTargetChannelId = -1;

    public TvConfigLoader(Context context, TvChannelsLoader.TvChannelsLoaderFactory loaderFactory) {
        mContext = context;
        mLoaderFactory = loaderFactory;
    }

    public TvConfigLoader(Context context) {
        this(context, new DefaultTvChannelsLoader.Factory());
    }

    public void load(int id, TvConfigLoaderListener listener) {
        mListener = listener;
        mTargetChannelId = id;

        // Each load creates a new channel loader and keeps only the latest in mTvChannelsLoader,
        // which clean releases.
        mTvChannelsLoader = mLoaderFactory.create(mContext);
        mTvChannelsLoader.load(new TvChannelsLoader.TvChannelsLoaderListener() {
            @Override
            public void onTvChannelsLoaded(TvChannelsList data) {
                // The mListener check keeps results from going anywhere once clean has cleared it.
                if (mListener != null) {
                    handleChannels(data);
                }
            }

            @Override
            public void onTvChannelsFailed(int errorCode) {
                if (mListener != null) {
                    mListener.onTvConfigFailed();
                }
            }
        });
    }

    @Override
    public void clean() {
        if (mTvChannelsLoader != null) {
            mTvChannelsLoader.clean();
            mTvChannelsLoader = null;
        }
        mListener = null;
        mContext = null;
    }

    private void handleChannels(TvChannelsList data) {
        final List<TvChannel> tvChannels = data.tvChannels;

        // An empty list counts as failure, since there is no channel to start on.
        if (tvChannels.isEmpty()) {
            mListener.onTvConfigFailed();
        } else {
            // put to cache epg channels
            final List<EpgChannel> normalEpgChannels = ScheduleHelper.filterVodChannels(data);
            final ScheduleCache cache = ScheduleCache.getInstance();
            cache.put(normalEpgChannels);

            // search target current index
            final int index = findTargetChannelPosition(tvChannels, mTargetChannelId);

            final TvConfig tvConfig = TvConfig.from(tvChannels, index);
            mListener.onTvConfigLoaded(tvConfig);
        }
    }

    // returns the index of the target channel, or 0 if it is not found
    private static int findTargetChannelPosition(List<TvChannel> tvChannels, int targetChannelId) {
        // -1 marks not found and is replaced by 0 below; with ids 5, 9 and 12, target 9 gives 1
        // and target 7 gives 0.
        int result = -1;

        final int size = tvChannels.size();
        for (int i = 0; i < size; i++) {
            final TvChannel channel = tvChannels.get(i);

            // Matches on getId, not on the external id that schedule requests use.
            if (channel.getId() == targetChannelId) {
                result = i;
                break;
            }
        }

        if (result == -1) {
            result = 0;
        }

        return result;
    }

    public interface TvConfigLoaderListener {
        void onTvConfigLoaded(TvConfig data);

        void onTvConfigFailed();
    }
}

/*
 * Loads today's schedule for a channel. For test channels it builds the fake schedule anchored at
 * local midnight, stores it in ScheduleCache as an EpgChannel and then signals the listener, all
 * synchronously. Other channels go to a new DefaultTodayScheduleLoader. The listener receives only
 * the channel, so consumers read the schedule from the cache.
 */
package net.obretro.player.tv.fake;

import android.content.Context;

import java.util.Calendar;
import java.util.List;

import net.obretro.model.TvChannel;
import net.obretro.model.epg.EpgChannel;
import net.obretro.model.epg.EpgProgram;
import net.obretro.player.loader.DefaultTodayScheduleLoader;
import net.obretro.player.loader.TodayScheduleLoader;
import net.obretro.player.utils.ScheduleCache;

public class FakeTodayScheduleLoader implements TodayScheduleLoader {

    private Context mContext;
    private DefaultTodayScheduleLoader mDefaultScheduleLoader;
    private TvChannel mChannel;

    public FakeTodayScheduleLoader(Context context) {
        mContext = context;
    }

    @Override
    public void load(TvChannel channel, TodayScheduleLoaderListener listener) {

        // Stored before branching, so getChannel returns the last requested channel on either
        // path.
        mChannel = channel;

        if (FakeTvChannelHelper.isTestChannelScheduleRequest(channel.getExternalId())) {
            handleFakeChannelScheduleRequest(channel, listener);
        } else {
            mDefaultScheduleLoader = new DefaultTodayScheduleLoader(mContext);
            mDefaultScheduleLoader.load(channel, listener);
        }
    }

    private void handleFakeChannelScheduleRequest(TvChannel channel, TodayScheduleLoaderListener listener) {

        // Local midnight today; the makers replace the time of day, so only the date picks the
        // day.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        List<EpgProgram> schedule = FakeTvChannelHelper.getScheduleMaker(channel.getExternalId()).create(today.getTimeInMillis());
        // Keyed by the channel's external id, the same key the fake schedule makers are registered
        // under.
        EpgChannel epgChannel = new EpgChannel(channel.getExternalId(), channel.getTitle(), schedule);
        /**
         * All EPG is loading in the ScheduleCache as a side effect.
         * If you change the ScheduleCache implementation, remember about it.
         */
        ScheduleCache.getInstance().put(epgChannel);

        // Called after the cache put, so the schedule is already available when the listener runs.
        listener.onTodayScheduleLoaded(channel);
    }

    @Override
    public TvChannel getChannel() {

        return mChannel;
    }

    @Override
    public void clean() {

        // Nulled after cleaning, so a second clean does not clean the same delegate again.
        if (mDefaultScheduleLoader != null) {
            mDefaultScheduleLoader.clean();
            mDefaultScheduleLoader = null;
        }

        mContext = null;
    }
}

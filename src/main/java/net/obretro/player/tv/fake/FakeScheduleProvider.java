/*
 * Answers current-program requests for a channel. When its external id has a fake schedule maker,
 * it builds that schedule for today, merges it with ScheduleHelper and reports the program found
 * for the current time, synchronously. Any other channel is handed to a fresh
 * DefaultScheduleProvider. Factory creates these providers from a Context.
 */
package net.obretro.player.tv.fake;

import android.content.Context;

import java.util.List;

import net.obretro.model.TvChannel;
import net.obretro.model.epg.EpgProgram;
import net.obretro.player.loader.DefaultScheduleProvider;
import net.obretro.player.loader.ScheduleProvider;
import net.obretro.player.utils.ExpiringTvProgram;
import net.obretro.player.utils.ScheduleHelper;

public class FakeScheduleProvider implements ScheduleProvider {

    private Context mContext;
    /**
     * Holds the latest delegate so it can be cleaned before it is replaced and in clean.
     */
    private DefaultScheduleProvider mDefaultScheduleProvider;

    public FakeScheduleProvider(Context context) {

        mContext = context;
    }

    @Override
    public void getCurrentProgram(TvChannel forChannel, ScheduleProviderListener listener) {

        if (FakeTvChannelHelper.isTestChannelScheduleRequest(forChannel.getExternalId())) {
            // create() anchors to the current time, so the schedule is rebuilt on every request.
            List<EpgProgram> rawSchedule = FakeTvChannelHelper.getScheduleMaker(forChannel.getExternalId()).create();
            List<EpgProgram> preparedSchedule = ScheduleHelper.merge(rawSchedule);

            long now = System.currentTimeMillis();
            ExpiringTvProgram program = ScheduleHelper.findExpiringProgram(preparedSchedule, now, true);
            if (program != null) {
                listener.onProgramLoaded(forChannel, program);
            } else {
                // Reached when findExpiringProgram returns null for the current time; failure is
                // reported with error code 0.
                listener.onProgramFailed(forChannel, 0);
            }
        } else {
            // Cleans the previous delegate before replacing it, so at most one default provider is
            // held at a time.
            if (mDefaultScheduleProvider != null) mDefaultScheduleProvider.clean();
            mDefaultScheduleProvider = new DefaultScheduleProvider(mContext);
            mDefaultScheduleProvider.getCurrentProgram(forChannel, listener);
        }
    }

    @Override
    public void clean() {

        if (mDefaultScheduleProvider != null) {
            mDefaultScheduleProvider.clean();
        }

        mContext = null;
    }

    /**
     * Lets the loader framework obtain this provider through ScheduleProvider.Factory.
     */
    public static class Factory implements ScheduleProvider.Factory {

        @Override
        public ScheduleProvider create(Context context) {
            return new FakeScheduleProvider(context);
        }
    }
}

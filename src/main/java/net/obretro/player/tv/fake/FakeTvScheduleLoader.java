/*
 * Serves a channel's schedule either by generating it locally for test channels or by handing the
 * request to a DefaultTvScheduleLoader. For test channels it builds one DayProgram per requested
 * day, starting offset days from today's local midnight, and calls the listener before load
 * returns. For other channels the delegate is stored so that clean() can release it.
 */
package net.obretro.player.tv.fake;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.obretro.model.TvChannel;
import net.obretro.model.epg.EpgChannel;
import net.obretro.model.epg.EpgProgram;
import net.obretro.player.loader.DefaultTvScheduleLoader;
import net.obretro.player.loader.TvScheduleLoader;

public class FakeTvScheduleLoader implements TvScheduleLoader {
    private Context mContext;
    private DefaultTvScheduleLoader mDefaultScheduleLoader;

    public FakeTvScheduleLoader(Context context) {
        mContext = context;
    }

    @Override
    public void load(TvChannel tvChannel, int offset, int count, TvScheduleLoaderListener listener) {

        if (FakeTvChannelHelper.isTestChannelScheduleRequest(tvChannel.getExternalId())) {
            handleFakeChannelScheduleRequest(tvChannel, offset, count, listener);
        } else {
            // The delegate is kept so clean() can release it; each non-test request cleans the
            // earlier one and creates a new one.
            if (mDefaultScheduleLoader != null) mDefaultScheduleLoader.clean();
            mDefaultScheduleLoader = new DefaultTvScheduleLoader(mContext);
            mDefaultScheduleLoader.load(tvChannel, offset, count, listener);
        }
    }

    /**
     * Example: offset -1 and count 3 produce yesterday, today and tomorrow. The listener gets all
     * three days' programs merged into one EpgChannel, plus offset + count, here 2. A count of 0
     * reports an empty channel and an empty day list.
     */
    private void handleFakeChannelScheduleRequest(TvChannel tvChannel, int offset, int count, TvScheduleLoaderListener listener) {
        // Truncates to local midnight, so each generated day starts at 00:00 and not at the
        // current time of day.
        Calendar currentDay = Calendar.getInstance();
        currentDay.set(Calendar.HOUR_OF_DAY, 0);
        currentDay.set(Calendar.MINUTE, 0);
        currentDay.set(Calendar.SECOND, 0);
        currentDay.set(Calendar.MILLISECOND, 0);

        Calendar startLoadDay = Calendar.getInstance();
        startLoadDay.setTimeInMillis(currentDay.getTimeInMillis());
        startLoadDay.add(Calendar.DATE, offset);

        List<DayProgram> dayPrograms = new ArrayList<>();
        List<EpgProgram> allPrograms = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            // A fresh Calendar for each day keeps startLoadDay unchanged, so day i is always start
            // + i and errors don't add up.
            Calendar currentLoadDay = Calendar.getInstance();
            currentLoadDay.setTimeInMillis(startLoadDay.getTimeInMillis());
            currentLoadDay.add(Calendar.DATE, i);

            // The schedule maker is looked up again for each day by external id and given that
            // day's midnight in epoch milliseconds.
            List<EpgProgram> programs = FakeTvChannelHelper.getScheduleMaker(tvChannel.getExternalId()).create(currentLoadDay.getTimeInMillis());
            allPrograms.addAll(programs);

            DayProgram program = new DayProgram();
            program.addPrograms(programs);

            dayPrograms.add(program);
        }

        EpgChannel epgChannel = new EpgChannel(tvChannel.getExternalId(), tvChannel.getTitle(), allPrograms);
        // The same program objects go into both the flat channel list and the per-day lists.
        listener.onTvScheduleLoaded(epgChannel, dayPrograms, offset + count);
    }

    @Override
    public void clean() {
        if (mDefaultScheduleLoader != null) {
            mDefaultScheduleLoader.clean();
            mDefaultScheduleLoader = null;
        }
        mContext = null;
    }

}

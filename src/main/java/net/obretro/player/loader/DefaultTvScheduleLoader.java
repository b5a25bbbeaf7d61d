/*
 * Loads a multi-day program guide for one channel and splits it into per-day groups. load stores
 * the offsets and listener, computes a range of whole days relative to local midnight, and
 * requests it. The callback parses the bounds echoed back in the extras. handleData trims the
 * first returned channel's programs to that range and groups them into DayProgram runs by calendar
 * day. It passes them on with an end offset equal to the start offset plus the days requested.
 */
package net.obretro.player.loader;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.model.TvChannel;
import net.obretro.model.epg.EpgChannel;
import net.obretro.model.epg.EpgChannelsList;
import net.obretro.model.epg.EpgProgram;

public class DefaultTvScheduleLoader implements TvScheduleLoader {
    private Context mContext;

    private RequestCallback mCallback;
    private TvScheduleLoaderListener mListener;

    /**
     * Both values are kept for the callback, which reports their sum as the end offset.
     */
    private int mDaysRequested;
    private int mStartOffsetInDays;

    public DefaultTvScheduleLoader(Context context) {
        mContext = context;

        setupCallback();
    }

    private void setupCallback() {
        mCallback = new RequestCallback() {
            @Override
            public void onReceive(DataType requestType, Parcelable result, Bundle extras) {
                if (mListener != null) {
                    final EpgChannelsList data = (EpgChannelsList) result;
                    final List<EpgChannel> epgChannels = data.getChannels();

                    if (epgChannels.isEmpty()) {
                        // An empty reply still counts as success: a null channel, no days, and the
                        // same end offset a full reply would give.
                        mListener.onTvScheduleLoaded(null, new ArrayList<DayProgram>(),
                                mStartOffsetInDays + mDaysRequested);
                    } else {
                        // The bounds arrive as strings of seconds and are scaled to milliseconds
                        // to compare with program start times.
                        final long from = Long.parseLong(extras.getString(EpgChannelsList.EXTRA_FROM)) * 1000;
                        final long to = Long.parseLong(extras.getString(EpgChannelsList.EXTRA_TO)) * 1000;

                        handleData(epgChannels, from, to);
                    }
                }
            }

            @Override
            public void onError(DataType requestType, int errorCode, String errorMessage, Bundle extras) {
                if (mListener != null) {
                    mListener.onTvScheduleFailed(0);
                }
            }
        };
    }

    @Override
    public void load(TvChannel channel, int startOffset, int days, TvScheduleLoaderListener listener) {
        mListener = listener;
        mStartOffsetInDays = startOffset;
        mDaysRequested = days;

        // start of day
        final Calendar today = Calendar.getInstance();
        // Midnight today is the base for both ends, so the range covers whole days whatever the
        // current time.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        // start date
        final Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(today.getTimeInMillis());
        // Offsets count in days from today; startOffset 1 with days 2 requests tomorrow's midnight
        // up to the midnight three days from today.
        startDate.add(Calendar.DATE, mStartOffsetInDays);

        // end date
        final Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(today.getTimeInMillis());
        endDate.add(Calendar.DATE, mStartOffsetInDays + mDaysRequested);

        // Sent in seconds; the callback multiplies them back by 1000.
        final long from = startDate.getTimeInMillis() / 1000;
        final long to = endDate.getTimeInMillis() / 1000;

        final RequestManager requestManager = RequestManager.create(mContext, mCallback);
        requestManager.getTvChannelSchedule(channel.getExternalId(), from, to);
    }

    private void handleData(List<EpgChannel> channels, long from, long to) {
        // Only the first returned channel is used.
        final EpgChannel epgChannel = channels.get(0);
        final List<EpgProgram> programs = filter(epgChannel, from, to);

        final Calendar holder = Calendar.getInstance();
        final List<DayProgram> days = new ArrayList<DayProgram>();
        int day, prevDay = -1;
        DayProgram dayProgram;
        for (EpgProgram program : programs) {
            holder.setTime(program.getStartDate());
            // A new group opens whenever a program's start day differs from the previous
            // program's, so programs starting at 23:30 and 00:10 land in two groups. Because a day
            // seen again later opens another group, the grouping relies on the programs being in
            // start order.
            day = holder.get(Calendar.DAY_OF_YEAR);
            if (day != prevDay || days.isEmpty()) {
                dayProgram = new DayProgram();
                days.add(dayProgram);
                prevDay = day;
            }
            // After the check above, the last group is always the one for this program's day.
            dayProgram = days.get(days.size() - 1);
            dayProgram.addProgram(program);
        }

        // Drops empty groups; i advances only when nothing was removed, so the element shifted
        // into slot i is checked too.
        for (int i = 0; i < days.size(); ) {
            if (days.get(i).isEmpty()) {
                days.remove(i);
            } else {
                i++;
            }
        }

        mListener.onTvScheduleLoaded(epgChannel, days, mStartOffsetInDays + mDaysRequested);
    }

    /**
     * Keeps programs starting within [lb, ub): with bounds 0 and 86400000, a program starting at
     * 86400000 is dropped. Removal happens in place on the list getPrograms returns, and that same
     * list is returned.
     */
    private List<EpgProgram> filter(EpgChannel channel, long lbInMillis, long ubInMillis) {
        long programStartInMillis;
        List<EpgProgram> programs = channel.getPrograms();
        for (int i = 0; i < programs.size(); ) {
            programStartInMillis = programs.get(i).getStartDate().getTime();
            if (programStartInMillis < lbInMillis || programStartInMillis >= ubInMillis) {
                programs.remove(i);
            } else {
                i++;
            }
        }
        return programs;
    }

    @Override
    public void clean() {
        if (mCallback != null) {
            mCallback.detach();
            mCallback = null;
        }
        mListener = null;
        mContext = null;
    }
}

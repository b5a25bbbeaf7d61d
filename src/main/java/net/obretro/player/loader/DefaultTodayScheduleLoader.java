/*
 * Loads the rest of today's schedule for one channel into the shared ScheduleCache and then tells
 * the listener which channel is ready, without passing the programs themselves. load stores the
 * channel and listener and requests from now until the next midnight. handleData picks the
 * channel's entry from the reply and caches it. When that entry is missing or has no programs, it
 * caches instead a single gap program covering the requested window. getChannel returns the
 * channel of the latest load.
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
import net.obretro.player.utils.ScheduleCache;

public class DefaultTodayScheduleLoader implements TodayScheduleLoader {
    private Context mContext;

    private RequestCallback mCallback;
    private TodayScheduleLoaderListener mListener;

    private TvChannel mChannel;

    public DefaultTodayScheduleLoader(Context context) {
        mContext = context;

        setupCallback();
    }

    private void setupCallback() {
        mCallback = new RequestCallback() {
            @Override
            public void onReceive(DataType requestType, Parcelable result, Bundle extras) {
                // The cast assumes schedule requests reply with an EpgChannelsList.
                final EpgChannelsList data = (EpgChannelsList) result;
                handleData(data, extras);
            }

            @Override
            public void onError(DataType requestType, int errorCode, String errorMessage, Bundle extras) {
                if (mListener != null) {
                    mListener.onTodayScheduleFailed(0);
                }
            }
        };
    }

    private void handleData(EpgChannelsList data, Bundle extras) {
        final List<EpgChannel> epgChannels = data.getChannels();

        // The reply may list several channels, so the one matching mChannel is picked out.
        EpgChannel epgChannel = findEpgChannel(mChannel, epgChannels);

        if (epgChannel == null || epgChannel.getPrograms().isEmpty()) {
            // The window bounds come back in the extras as strings of seconds and are scaled to
            // milliseconds, so "3600" becomes 3600000. Long.parseLong throws if either value is
            // absent or not a number.
            final long from = Long.parseLong(extras.getString(EpgChannelsList.EXTRA_FROM)) * 1000;
            final long to = Long.parseLong(extras.getString(EpgChannelsList.EXTRA_TO)) * 1000;

            final EpgProgram gap = EpgProgram.createEpgGap(from, to);

            final List<EpgProgram> schedule = new ArrayList<EpgProgram>();
            schedule.add(gap);

            // The substitute entry borrows its id and title from mChannel, so the cache holds an
            // entry for the channel even when the reply had no programs.
            epgChannel = new EpgChannel(mChannel.getExternalId(), mChannel.getTitle(), schedule);
        }

        // Put loaded epgChannel into cache
        ScheduleCache.getInstance().put(epgChannel);

        if (mListener != null) {
            // The listener receives only the channel; the programs must be read back from
            // ScheduleCache.
            mListener.onTodayScheduleLoaded(mChannel);
        }
    }

    /**
     * Returns the first entry whose external id matches the TV channel's, or null when none
     * matches or the list is empty.
     */
    private static EpgChannel findEpgChannel(final TvChannel tvChannel, final List<EpgChannel> epgChannels) {
        EpgChannel result = null;

        for (int i = 0; i < epgChannels.size(); i++) {
            final EpgChannel epgChannel = epgChannels.get(i);

            if (tvChannel.getExternalId() == epgChannel.getExternalId()) {
                result = epgChannel;
                break;
            }
        }

        return result;
    }

    @Override
    public void load(TvChannel channel, TodayScheduleLoaderListener listener) {
        mListener = listener;
        mChannel = channel;

        // start of day
        final Calendar today = Calendar.getInstance();
        // today serves only to find the next midnight below; the request itself starts at the
        // current moment.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        // end of day
        final Calendar nextDay = Calendar.getInstance();
        nextDay.setTimeInMillis(today.getTimeInMillis());
        nextDay.add(Calendar.DATE, 1);

        // Bounds are in seconds, as the API takes them; a call made at 22:00 requests the two
        // hours up to midnight.
        final long from = System.currentTimeMillis() / 1000;
        final long to = nextDay.getTimeInMillis() / 1000;

        final RequestManager requestManager = RequestManager.create(mContext, mCallback);
        requestManager.getTvChannelSchedule(mChannel.getExternalId(), from, to);
    }

    @Override
    public TvChannel getChannel() {
        return mChannel;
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

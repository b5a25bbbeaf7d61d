/*
 * Supplies the program currently airing on a channel, answering from the shared ScheduleCache
 * singleton when it can and otherwise requesting a schedule window from the API. getCurrentProgram
 * stores the channel and listener and rebuilds the request callback. It then either replies at
 * once from the cache or calls loadSchedule. The reply flows through the callback into handleData,
 * which fills the cache and looks the channel up again. clean detaches the callback and drops the
 * listener and context.
 */
package net.obretro.player.loader;

import android.content.Context;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.List;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.model.TvChannel;
import net.obretro.model.epg.EpgChannel;
import net.obretro.model.epg.EpgChannelsList;
import net.obretro.player.utils.ExpiringTvProgram;
import net.obretro.player.utils.ScheduleCache;

public class DefaultScheduleProvider implements ScheduleProvider {
    /**
     * Length of the window requested on a cache miss, measured forward from the current moment.
     */
    private static final int INTERVAL_IN_HOURS = 4;

    private Context mContext;

    private RequestCallback mCallback;
    private ScheduleProviderListener mListener;
    private final ScheduleCache mCache;

    private TvChannel mTvChannel;

    public DefaultScheduleProvider(Context context) {
        mContext = context;
        mCache = ScheduleCache.getInstance();

        setupCallback();
    }

    private void setupCallback() {
        mCallback = new RequestCallback() {
            @Override
            public void onReceive(DataType requestType, Parcelable result) {
                // The cast assumes the schedule request replies with an EpgChannelsList.
                final EpgChannelsList data = (EpgChannelsList) result;
                handleData(data.getChannels());
            }

            @Override
            public void onError(DataType requestType, int errorCode, String errorMessage) {
                handleError();
            }
        };
    }

    @Override
    public void getCurrentProgram(TvChannel channel, ScheduleProviderListener listener) {
        // Both are held in fields, where the callback reads them. A later call replaces them and
        // the callback, so a reply still pending for an earlier call is dropped.
        mListener = listener;
        mTvChannel = channel;
        if (mCallback != null) mCallback.detach();
        setupCallback();

        // Check for currentProgram
        final ExpiringTvProgram program = mCache.getCurrentProgram(channel);
        // A cache hit calls the listener synchronously inside getCurrentProgram and sends no
        // request.
        if (program != null) {
            listener.onProgramLoaded(channel, program);
        } else {
            loadSchedule(channel);
        }
    }

    private void loadSchedule(TvChannel channel) {
        final Calendar calendar = Calendar.getInstance();
        final Calendar cacheCheckpoint = Calendar.getInstance();
        // The checkpoint is copied from calendar and then pushed forward by INTERVAL_IN_HOURS, so
        // calendar itself stays at the current moment.
        cacheCheckpoint.setTimeInMillis(calendar.getTimeInMillis());
        cacheCheckpoint.add(Calendar.HOUR, INTERVAL_IN_HOURS);

        // Both bounds are sent in whole seconds: 7200500 ms becomes 7200, and the checkpoint four
        // hours later, 21600500 ms, becomes 21600.
        final long from = calendar.getTimeInMillis() / 1000;
        final long to = cacheCheckpoint.getTimeInMillis() / 1000;

        // The request reports to whichever callback mCallback holds now, which is the one built in
        // getCurrentProgram.
        final RequestManager requestManager = RequestManager.create(mContext, mCallback);
        requestManager.getTvChannelSchedule(channel.getExternalId(), from, to);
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

    private void handleData(List<EpgChannel> epgChannels) {
        // Every returned channel goes into the cache, not just the requested one, before the
        // lookup below reads it back.
        mCache.put(epgChannels);

        if (mListener != null) {
            // Return currentProgram from cache
            final ExpiringTvProgram program = mCache.getCurrentProgram(mTvChannel);
            if (program != null) {
                mListener.onProgramLoaded(mTvChannel, program);
            } else {
                // The fetched window may hold no program for mTvChannel at this moment; that case
                // is reported as a failure with result 0, the same code handleError uses.
                mListener.onProgramFailed(mTvChannel, 0);
            }
        }
    }

    private void handleError() {
        if (mListener != null) {
            mListener.onProgramFailed(mTvChannel, 0);
        }
    }

    public static class Factory implements ScheduleProvider.Factory {
        @Override
        public ScheduleProvider create(Context context) {
            return new DefaultScheduleProvider(context);
        }
    }
}

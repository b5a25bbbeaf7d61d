/*
 * Sends watch-statistics events for a playback. It first gets a WatchStatInfo, reusing one cached
 * in the PlaybackConfig or requesting it over the network. It then reports start and stop at play
 * and pause, and a periodic play event at the info's interval through a Handler. attach must come
 * first because it starts loading the info. An onStart that arrives before the info is ready is
 * remembered in mIsStartPending and carried out in onInfoPrepared. detach cancels queued updates
 * and drops the request callback. Positions are always sent in whole seconds.
 */
package net.obretro.player.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.exoplayer.ExoPlayer;

import java.lang.ref.WeakReference;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.model.WatchStatInfo;
import net.obretro.player.PlaybackConfig;
import net.obretro.utils.DeviceUtils;

public class BaseWatchStatHelper implements WatchStatHelper {

    private static final String TAG = BaseWatchStatHelper.class.getName();

    private static final String USER_ID_TEMPLATE = "%user_id%";

    private static final int MSG_UPDATE = 1;
    private static final long DEBUG_UPDATE_INTERVAL_IN_MILLIS = 5 * 1000;

    private static final boolean DEBUG = false;

    private Context mContext;

    private final PlaybackConfig mConfig;
    private final int mChannelId;
    private final Handler mHandler;

    private RequestCallback mCallback;
    private PlaybackObservable mObservable;

    /**
     * mIsReady means mInfo is set, mIsStartPending means a start arrived too early, and mIsStarted
     * keeps start and stop events paired.
     */
    private boolean mIsReady;
    private boolean mIsStartPending;
    private boolean mIsStarted;

    private WatchStatInfo mInfo;

    public BaseWatchStatHelper(Context context, PlaybackConfig config, int channelId) {
        this.mContext = context;
        this.mConfig = config;
        this.mChannelId = channelId;
        this.mHandler = new MessageHandler(this);
    }

    private void init() {
        // A cached info skips the request. A loaded info is written back to the config, so later
        // helpers built on the same config skip it too.
        if (mConfig.getWatchInfo() == null) loadInfo();
        else onInfoPrepared(mConfig.getWatchInfo());
    }

    private void loadInfo() {
        mCallback = new RequestCallback() {
            @Override
            public void onReceive(DataType type, Parcelable data) {
                WatchStatInfo info = (WatchStatInfo) data;
                mConfig.setWatchInfo(info);
                onInfoPrepared(info);
            }

            @Override
            public void onError(DataType type, int code, String message) {
                // On error the helper stays not ready, so starts keep being deferred. A later
                // attach tries the load again because mIsReady is still false.
                mIsReady = false;
            }
        };
        String androidId = DeviceUtils.getAndroidId(mContext);
        String watchStatUrl = prepareInfoUrl(mConfig.getWatchStatUrl(), androidId);
        // The channel id is -1 unless the factory in PlayerUtils passed a distinct VOD channel id.
        RequestManager.create(mContext, mCallback).getWatchStatInfo(watchStatUrl, mChannelId);
    }

    @Override
    public void attach(WatchStatHelper.PlaybackObservable o) {
        mObservable = o;
        if (!mIsReady) init();
    }

    @Override
    public void detach() {
        mIsStartPending = false;
        // Removes every queued message, including MSG_UPDATE, so no periodic play events fire
        // after detach.
        mHandler.removeCallbacksAndMessages(null);
        if (null != mCallback) {
            // Tells the outstanding request callback it is no longer attached, then drops the
            // reference.
            mCallback.attached(false);
            mCallback = null;
        }
    }

    @Override
    public WatchStatInfo getInfo() {
        return mInfo;
    }

    private void onInfoPrepared(WatchStatInfo info) {
        mIsReady = true;
        mInfo = info;
        // a start requested before the info was ready is performed now
        if (mIsStartPending) {
            mIsStartPending = false;
            onStart();
        } else scheduleUpdate();
    }

    @Override
    public void onStart() {
        if (!mIsReady) mIsStartPending = true;
        else if (!mIsStarted) {
            scheduleUpdate();
            int position = extractSeconds(mObservable);
            mIsStarted = true;
            track(mContext, mInfo.getStartUrl(), position);
        }
    }

    @Override
    public void onStop() {
        if (mIsReady && mIsStarted) {
            // Stops the periodic ticks; the next onStart schedules them again.
            mHandler.removeCallbacksAndMessages(null);
            int position = extractSeconds(mObservable);
            mIsStarted = false;
            track(mContext, mInfo.getStopUrl(), position);
        }
    }

    @Override
    public void onExoPlayerStateChanged(boolean playWhenReady, int playerState) {
        // Only READY-state changes drive start and stop. Buffering, idle and ended states are
        // ignored, so a stall does not send a stop.
        if (playerState == ExoPlayer.STATE_READY) {
            if (playWhenReady) {
                // playback is running
                onStart();
            } else {
                // playback is paused
                onStop();
            }
        }
    }

    private void onPlay() {
        if (mIsReady) {
            int position = extractSeconds(mObservable);
            track(mContext, mInfo.getPlayUrl(), position);
        }
    }

    /**
     * Reschedules itself on every tick. Ticks therefore continue until onStop or detach removes
     * them, or the interval is not positive.
     */
    private void onUpdate() {
        if (null != mObservable) {
            if (mObservable.isPlaying()) {
                onPlay();
            }
        }
        scheduleUpdate();
    }

    private void scheduleUpdate() {
        // Removing MSG_UPDATE first keeps at most one update queued. An interval of 0 or less
        // turns periodic reporting off.
        long interval = mInfo.getIntervalInMillis();
        mHandler.removeMessages(MSG_UPDATE);
        if (interval > 0) {
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE, interval);
        }
    }

    private static void track(Context context, String url, int position) {
        // A null or empty URL means that event type is not reported.
        if (!TextUtils.isEmpty(url)) {
            RequestManager.create(context).trackWatchStatEvent(url, position);
        }
    }

    private static int extractSeconds(WatchStatHelper.PlaybackObservable o) {
        // Rounds to the nearest second, so 1499 ms sends 1 and 1500 ms sends 2.
        return (int) Math.round(extractMillis(o) * 0.001);
    }

    private static long extractMillis(WatchStatHelper.PlaybackObservable o) {
        // A null observable or a negative position counts as 0.
        return null != o && o.getPosition() >= 0 ? o.getPosition() : 0;
    }

    private static String prepareInfoUrl(String initial, String androidId) {
        String result = initial;
        // Replaces every occurrence of the placeholder with the device's Android id.
        if (result.contains(USER_ID_TEMPLATE)) result = result.replace(USER_ID_TEMPLATE, androidId);
        return result;
    }

    /**
     * A weak reference means queued messages do not keep the helper alive; messages that arrive
     * after it is collected are dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<BaseWatchStatHelper> mHelper;

        private MessageHandler(BaseWatchStatHelper helper) {
            mHelper = new WeakReference<>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseWatchStatHelper helper = mHelper.get();
            if (null != helper) {
                switch (msg.what) {
                    case MSG_UPDATE:
                        helper.onUpdate();
                        break;
                }
            }
        }
    }

}

package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer 1.x's player core: it decodes and draws nothing. After prepare it buffers
 * for one main-thread turn and is ready; while ready and playing its position runs with
 * SystemClock.uptimeMillis and it ends at the duration. A seek or a change of the selected track
 * buffers again. Listeners are called on the main thread.
 */
final class ExoPlayerImpl implements ExoPlayer {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    private final int[] mSelectedTracks;

    private TrackRenderer[] mRenderers;
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private long mDurationMs = UNKNOWN_TIME;
    private long mPositionMs;
    /** The uptime mPositionMs was taken at, while the position runs. */
    private long mClockMs;

    private final Runnable mBuffered = new Runnable() {
        @Override
        public void run() {
            setState(STATE_READY);
        }
    };

    private final Runnable mEnd = new Runnable() {
        @Override
        public void run() {
            setState(STATE_ENDED);
        }
    };

    ExoPlayerImpl(int rendererCount) {
        mSelectedTracks = new int[rendererCount];
        Arrays.fill(mSelectedTracks, TRACK_DEFAULT);
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        mRenderers = renderers;
        mDurationMs = 0;
        for (TrackRenderer renderer : renderers) {
            long us = renderer.getTrackCount() == 0 ? 0 : renderer.getDurationUs();
            mDurationMs = us == TrackRenderer.UNKNOWN_TIME_US || mDurationMs == UNKNOWN_TIME
                    ? UNKNOWN_TIME : Math.max(mDurationMs, us / 1000);
        }
        mPositionMs = clamp(mPositionMs);
        setState(STATE_PREPARING);
        buffer();
    }

    @Override
    public int getTrackCount(int rendererIndex) {
        return mRenderers == null ? 0 : mRenderers[rendererIndex].getTrackCount();
    }

    @Override
    public MediaFormat getTrackFormat(int rendererIndex, int trackIndex) {
        return mRenderers[rendererIndex].getFormat(trackIndex);
    }

    @Override
    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        if (mSelectedTracks[rendererIndex] != trackIndex) {
            mSelectedTracks[rendererIndex] = trackIndex;
            if (mState == STATE_READY) {
                buffer();
            }
        }
    }

    @Override
    public int getSelectedTrack(int rendererIndex) {
        return mSelectedTracks[rendererIndex];
    }

    @Override
    public int getPlaybackState() {
        return mState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (mPlayWhenReady != playWhenReady) {
            mPositionMs = getCurrentPosition();
            mPlayWhenReady = playWhenReady;
            changed();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        mPositionMs = clamp(positionMs);
        if (mState == STATE_READY || mState == STATE_ENDED) {
            buffer();
        }
    }

    @Override
    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mListeners.clear();
        mPositionMs = getCurrentPosition();
        mState = STATE_IDLE;
        mRenderers = null;
    }

    @Override
    public long getDuration() {
        return mDurationMs;
    }

    @Override
    public long getCurrentPosition() {
        return running() ? clamp(mPositionMs + SystemClock.uptimeMillis() - mClockMs) : mPositionMs;
    }

    /** Nothing is loaded ahead of the position, so the buffered part ends at it. */
    @Override
    public int getBufferedPercentage() {
        // An unknown duration (-1) also gives 100 here, where ExoPlayer 1.x reports 0. A duration
        // of zero gives 100 in both.
        return mDurationMs <= 0 ? 100 : (int) (getCurrentPosition() * 100 / mDurationMs);
    }

    private void buffer() {
        setState(STATE_BUFFERING);
        mHandler.removeCallbacks(mBuffered);
        mHandler.post(mBuffered);
    }

    private void setState(int state) {
        mPositionMs = getCurrentPosition();
        mState = state;
        changed();
    }

    /** Restarts the clock and the end timer for the new state, and tells the listeners. */
    private void changed() {
        mClockMs = SystemClock.uptimeMillis();
        mHandler.removeCallbacks(mEnd);
        if (running() && mDurationMs != UNKNOWN_TIME) {
            // Playback ends only through this timer, after the remaining time: a duration of 60
            // 000 at position 15 000 ends after 45 000 ms of play. ExoPlayer 1.x ends when its
            // renderers run out of media instead. Each change of state or of play-when-ready
            // removes the timer and posts it again.
            mHandler.postDelayed(mEnd, mDurationMs - mPositionMs);
        }
        for (Listener listener : mListeners) {
            listener.onPlayerStateChanged(mPlayWhenReady, mState);
        }
    }

    private boolean running() {
        return mState == STATE_READY && mPlayWhenReady;
    }

    private long clamp(long positionMs) {
        long max = mDurationMs == UNKNOWN_TIME || mRenderers == null ? Long.MAX_VALUE : mDurationMs;
        return Math.max(0, Math.min(positionMs, max));
    }
}

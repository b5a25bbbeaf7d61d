/*
 * Implements the player's three listener interfaces and writes each callback to the log, most with
 * the seconds since startSession. startSession should run first: until then the start time is 0
 * and the printed time is the whole uptime since boot.
 */
package net.obretro.player.exo;

import android.os.SystemClock;

import com.google.android.exoplayer.MediaFormat;

import net.obretro.player.utils.PlayerUtils;
import net.obretro.utils.Ln;

/**
 * Logs a player's events at debug level, each with the seconds since its session started.
 */
public class EventLogger implements VideoPlayer.Listener, VideoPlayer.InfoListener,
        VideoPlayer.InternalErrorListener {

    private static final String TAG = "EventLogger";

    private long mSessionStartTimeMs;

    public void startSession() {
        mSessionStartTimeMs = SystemClock.elapsedRealtime();
        Ln.d(TAG, "start [0]");
    }

    public void endSession() {
        Ln.d(TAG, "end [%s]", getSessionTime());
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int state) {
        Ln.d(TAG, "state [%s, %b, %s]", getSessionTime(), playWhenReady, PlayerUtils.getExoPlayerState(state));
    }

    @Override
    public void onError(Exception e) {
        Ln.e(TAG, "playerFailed [" + getSessionTime() + "]", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Unlike the other entries, this one carries no session time.
        Ln.d(TAG, "videoSizeChanged [%d, %d, %d, %.2f]", width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
    }

    @Override
    public void onVideoFormatEnabled(MediaFormat format, long positionMs) {
        Ln.d(TAG, "videoFormat [%s, %s, %d, %d]", getSessionTime(), format.trackId, format.bitrate, positionMs);
    }

    @Override
    public void onRendererInitializationError(Exception e) {
        Ln.e(TAG, "rendererInitError [" + getSessionTime() + "]", e);
    }

    private String getSessionTime() {
        // elapsedRealtime ignores wall-clock changes; 1,500 ms after startSession prints 1.50,
        // with the default locale's decimal mark.
        return String.format("%.2f", (SystemClock.elapsedRealtime() - mSessionStartTimeMs) / 1000f);
    }
}

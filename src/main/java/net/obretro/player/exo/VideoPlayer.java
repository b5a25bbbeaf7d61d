/*
 * Wraps a three-renderer ExoPlayer and turns its events into calls on the app's listeners. prepare
 * cancels any earlier build, marks the player as building and asks the RendererBuilder for
 * renderers; the builder answers through onRenderers, which hands them to ExoPlayer.prepare, or
 * through onRenderersError. State changes from prepare and from ExoPlayer both go through
 * reportState, which tells Listeners only when playWhenReady or the state differ from the last
 * report and, on READY, checks whether the selected video format changed. Track queries and
 * playback calls pass straight to ExoPlayer, with the track type used as the renderer index.
 */
package net.obretro.player.exo;

import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps an ExoPlayer whose renderers a RendererBuilder builds. Track types: 0 video, 1 audio,
 * 2 text; a selected track of -1 disables the type. While the renderers are built the state is
 * ExoPlayer.STATE_PREPARING.
 */
public class VideoPlayer implements ExoPlayer.Listener {

    /**
     * Builds the renderers of a stream and hands them to the player's onRenderers, or the failure
     * to its onRenderersError, on the main thread.
     */
    public interface RendererBuilder {
        void buildRenderers(VideoPlayer player);

        /** Drops a build in progress: it reports nothing. */
        void cancel();
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public interface InfoListener {
        void onVideoFormatEnabled(MediaFormat format, long positionMs);
    }

    public interface InternalErrorListener {
        void onRendererInitializationError(Exception e);
    }

    public interface CaptionListener {
        void onCues(List<Cue> cues);
    }

    public interface Id3MetadataListener {
        void onId3Metadata(List<Id3Frame> id3Frames);
    }

    /**
     * One renderer per track type, matching the three renderers SmoothStreamingRendererBuilder
     * returns.
     */
    private static final int RENDERER_COUNT = 3;
    private static final int TYPE_VIDEO = 0;

    private final RendererBuilder mRendererBuilder;
    private final ExoPlayer mPlayer;
    /**
     * Copy-on-write, so a listener added while a report iterates does not cause a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * True from prepare until the builder answers or release runs; while it is set, reportState
     * reports STATE_PREPARING instead of ExoPlayer's own state.
     */
    private boolean mBuilding;
    /**
     * Last state and playWhenReady sent to Listeners; reportState compares against them to drop
     * repeated reports.
     */
    private int mLastReportedState = ExoPlayer.STATE_IDLE;
    private boolean mLastReportedPlayWhenReady;
    /**
     * Format last reported as the video size, compared by identity in reportVideoFormat; prepare
     * clears it so the first READY after a new build reports again.
     */
    private MediaFormat mVideoFormat;
    private Surface mSurface;

    private CaptionListener mCaptionListener;
    private Id3MetadataListener mId3MetadataListener;
    private InfoListener mInfoListener;
    private InternalErrorListener mInternalErrorListener;

    public VideoPlayer(RendererBuilder rendererBuilder) {
        mRendererBuilder = rendererBuilder;
        mPlayer = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
        mPlayer.addListener(this);
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void setCaptionListener(CaptionListener listener) {
        mCaptionListener = listener;
    }

    public void setMetadataListener(Id3MetadataListener listener) {
        mId3MetadataListener = listener;
    }

    public void setInfoListener(InfoListener listener) {
        mInfoListener = listener;
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        mInternalErrorListener = listener;
    }

    /** The renderers draw nothing, so the surface is only kept. */
    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    public void blockingClearSurface() {
        mSurface = null;
    }

    /** Builds the renderers again, also after an error. */
    public void prepare() {
        // Cancelling first stops a build still running from an earlier prepare from reporting into
        // this one.
        mRendererBuilder.cancel();
        mVideoFormat = null;
        mBuilding = true;
        // Reports STATE_PREPARING before the builder runs, even if it answers at once.
        reportState();
        mRendererBuilder.buildRenderers(this);
    }

    void onRenderers(TrackRenderer... renderers) {
        mBuilding = false;
        // From here on ExoPlayer's own state changes come back through onPlayerStateChanged.
        mPlayer.prepare(renderers);
    }

    /**
     * No state report here: listeners hear of the failure only through onError, after the internal
     * error listener.
     */
    void onRenderersError(Exception e) {
        mBuilding = false;
        if (mInternalErrorListener != null) {
            mInternalErrorListener.onRendererInitializationError(e);
        }
        for (Listener listener : mListeners) {
            listener.onError(e);
        }
    }

    public int getTrackCount(int type) {
        return mPlayer.getTrackCount(type);
    }

    public MediaFormat getTrackFormat(int type, int index) {
        return mPlayer.getTrackFormat(type, index);
    }

    public int getSelectedTrack(int type) {
        return mPlayer.getSelectedTrack(type);
    }

    public void setSelectedTrack(int type, int index) {
        mPlayer.setSelectedTrack(type, index);
        // Type 2 is text: disabling it sends an empty cue list so captions already on screen are
        // cleared.
        if (type == 2 && index == ExoPlayer.TRACK_DISABLED && mCaptionListener != null) {
            mCaptionListener.onCues(Collections.<Cue>emptyList());
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        mPlayer.setPlayWhenReady(playWhenReady);
    }

    public boolean getPlayWhenReady() {
        return mPlayer.getPlayWhenReady();
    }

    public void seekTo(long positionMs) {
        mPlayer.seekTo(positionMs);
    }

    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mPlayer.getDuration();
    }

    public int getBufferedPercentage() {
        return mPlayer.getBufferedPercentage();
    }

    /**
     * Cancels the build first so no late onRenderers reaches a released ExoPlayer.
     */
    public void release() {
        mRendererBuilder.cancel();
        mBuilding = false;
        mSurface = null;
        mPlayer.release();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        // The arguments are not used; reportState reads both values from ExoPlayer again so that
        // mBuilding can override the state.
        reportState();
    }

    private void reportState() {
        boolean playWhenReady = mPlayer.getPlayWhenReady();
        // While building, listeners get PREPARING even if ExoPlayer is still IDLE; after
        // onRenderers ExoPlayer's real state is passed on.
        int state = mBuilding ? ExoPlayer.STATE_PREPARING : mPlayer.getPlaybackState();
        if (mLastReportedPlayWhenReady != playWhenReady || mLastReportedState != state) {
            mLastReportedPlayWhenReady = playWhenReady;
            mLastReportedState = state;
            for (Listener listener : mListeners) {
                listener.onStateChanged(playWhenReady, state);
            }
        }
        // Checked on every call that finds READY, even when nothing is reported to listeners;
        // reportVideoFormat drops a format it has already reported.
        if (state == ExoPlayer.STATE_READY) {
            reportVideoFormat();
        }
    }

    /** The selected video track's size stands for the decoded picture's. */
    private void reportVideoFormat() {
        int track = mPlayer.getSelectedTrack(TYPE_VIDEO);
        // A disabled track or an index past the track count yields null, and then nothing is
        // reported.
        MediaFormat format = track == ExoPlayer.TRACK_DISABLED || track >= getTrackCount(TYPE_VIDEO)
                ? null : mPlayer.getTrackFormat(TYPE_VIDEO, track);
        if (format != null && format != mVideoFormat) {
            mVideoFormat = format;
            if (mInfoListener != null) {
                mInfoListener.onVideoFormatEnabled(format, getCurrentPosition());
            }
            for (Listener listener : mListeners) {
                // Rotation 0 and a pixel ratio of 1 are always passed; the width and height are
                // NO_VALUE when the SmoothStreaming manifest gave no MaxWidth or MaxHeight.
                listener.onVideoSizeChanged(format.width, format.height, 0, 1f);
            }
        }
    }
}

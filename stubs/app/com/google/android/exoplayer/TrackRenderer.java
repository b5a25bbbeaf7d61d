package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1.x's track renderer: the formats of the tracks its source offers and
 * their duration. It decodes and draws nothing.
 */
public class TrackRenderer {

    public static final long UNKNOWN_TIME_US = -1;

    private final long mDurationUs;
    private final MediaFormat[] mFormats;

    public TrackRenderer(long durationUs, MediaFormat... formats) {
        mDurationUs = durationUs;
        mFormats = formats;
    }

    public int getTrackCount() {
        return mFormats.length;
    }

    public MediaFormat getFormat(int track) {
        return mFormats[track];
    }

    public long getDurationUs() {
        return mDurationUs;
    }
}

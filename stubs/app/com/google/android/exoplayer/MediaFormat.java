package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1.x's media format: the fields the app reads of a track.
 */
public class MediaFormat {

    public static final int NO_VALUE = -1;

    public final String trackId;
    public final String mimeType;
    public final int bitrate;
    public final int width;
    public final int height;
    public final String language;
    public final boolean adaptive;

    private MediaFormat(String trackId, String mimeType, int bitrate, int width, int height,
            String language, boolean adaptive) {
        this.trackId = trackId;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.language = language;
        this.adaptive = adaptive;
    }

    /**
     * The library's factory also takes the maximum input size, the duration and the initialization
     * data; this stub keeps only the fields above.
     */
    public static MediaFormat createVideoFormat(String trackId, String mimeType, int bitrate,
            int width, int height) {
        return new MediaFormat(trackId, mimeType, bitrate, width, height, null, false);
    }

    public static MediaFormat createAudioFormat(String trackId, String mimeType, int bitrate,
            String language) {
        return new MediaFormat(trackId, mimeType, bitrate, NO_VALUE, NO_VALUE, language, false);
    }

    public static MediaFormat createTextFormat(String trackId, String mimeType, String language) {
        return new MediaFormat(trackId, mimeType, NO_VALUE, NO_VALUE, NO_VALUE, language, false);
    }

    /** This format as the one that adapts among a renderer's tracks. */
    public MediaFormat copyAsAdaptive(String trackId) {
        return new MediaFormat(trackId, mimeType, NO_VALUE, width, height, language, true);
    }
}

package com.google.android.exoplayer.util;

/**
 * Stand-in for ExoPlayer 1.x's MIME type names and test.
 */
public final class MimeTypes {

    /**
     * Only four of the library's names exist here; the library has many more, such as VIDEO_MP4.
     */
    public static final String VIDEO_H264 = "video/avc";
    public static final String AUDIO_AAC = "audio/mp4a-latm";
    public static final String APPLICATION_SUBRIP = "application/x-subrip";
    public static final String APPLICATION_TTML = "application/ttml+xml";

    private MimeTypes() {
    }

    public static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }
}

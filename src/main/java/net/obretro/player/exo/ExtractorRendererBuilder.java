/*
 * Asks the server, with a HEAD request, for the content type of one media URI and turns it into a
 * single format: video when the type is video, audio otherwise. Bitrate, size and duration stay
 * unset, and the text renderer never gets tracks.
 */
package net.obretro.player.exo;

import android.content.Context;
import android.net.Uri;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.util.MimeTypes;

import java.io.IOException;

/**
 * Builds the renderers of a single media file: its content type, as the server names it, is its
 * one video or audio track. The container is not read, so the duration stays unknown.
 */
public class ExtractorRendererBuilder extends AsyncRendererBuilder {

    private final Uri mUri;
    private final String mUserAgent;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        super(userAgent);
        mUri = uri;
        mUserAgent = userAgent;
    }

    @Override
    TrackRenderer[] build() throws IOException {
        String mimeType;
        try {
            // Only headers are requested; anything but a 200 answer fails the build.
            HttpRequest request = HttpRequest.head(mUri.toString()).userAgent(mUserAgent);
            if (!request.ok()) {
                throw new IOException("HTTP " + request.code() + " for " + mUri);
            }
            mimeType = request.contentType();
        } catch (HttpRequest.HttpRequestException e) {
            // Same unwrapping as fetch: the IOException inside is rethrown.
            throw e.getCause();
        }
        long durationUs = TrackRenderer.UNKNOWN_TIME_US;
        MediaFormat[] video = new MediaFormat[0];
        MediaFormat[] audio = new MediaFormat[0];
        // Any type that is not video becomes the single audio track.
        if (MimeTypes.isVideo(mimeType)) {
            video = new MediaFormat[] {MediaFormat.createVideoFormat(null, mimeType,
                    MediaFormat.NO_VALUE, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE)};
        } else {
            audio = new MediaFormat[] {MediaFormat.createAudioFormat(null, mimeType,
                    MediaFormat.NO_VALUE, null)};
        }
        // One of the first two renderers always receives an empty array.
        return new TrackRenderer[] {new TrackRenderer(durationUs, video),
                new TrackRenderer(durationUs, audio), new TrackRenderer(durationUs)};
    }
}

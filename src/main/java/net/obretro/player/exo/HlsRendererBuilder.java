/*
 * Reads the HLS master playlist line by line: each #EXT-X-STREAM-INF tag becomes an H.264 video
 * format with its bandwidth and resolution, and the URI after the first tag is resolved and
 * fetched as the media playlist. When no tag is found, the fetched text is itself treated as the
 * media playlist, with one unsized video format. Audio is always one AAC format, and the subtitles
 * become SubRip text formats.
 */
package net.obretro.player.exo;

import android.content.Context;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.util.MimeTypes;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obretro.model.Subtitle;

/**
 * Builds HLS renderers: the master playlist's variants are the video tracks, the first variant's
 * media playlist gives the duration (none while it has no end), and the side-loaded SRT subtitles
 * are the text tracks, track i being subtitles.get(i).
 */
public class HlsRendererBuilder extends AsyncRendererBuilder {

    private static final Pattern BANDWIDTH = Pattern.compile("BANDWIDTH=(\\d+)");
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");
    private static final Pattern SEGMENT = Pattern.compile("#EXTINF:([\\d.]+)");

    private final String mUrl;
    private final List<Subtitle> mSubtitles;

    public HlsRendererBuilder(Context context, String userAgent, String url, List<Subtitle> subtitles) {
        super(userAgent);
        mUrl = url;
        mSubtitles = subtitles;
    }

    @Override
    TrackRenderer[] build() throws IOException {
        String playlist = fetch(mUrl);
        List<MediaFormat> variants = new ArrayList<>();
        String mediaUrl = null;
        // Splits on \n only; a \r left by CRLF lines is trimmed from the URI below and does not
        // disturb the patterns.
        String[] lines = playlist.split("\n");
        // Stops one line early because a variant's URI is read from lines[i + 1]; a tag on the
        // last line is skipped.
        for (int i = 0; i < lines.length - 1; i++) {
            if (lines[i].startsWith("#EXT-X-STREAM-INF:")) {
                Matcher bandwidth = BANDWIDTH.matcher(lines[i]);
                Matcher resolution = RESOLUTION.matcher(lines[i]);
                // find() searches anywhere in the tag: BANDWIDTH=1280000,RESOLUTION=1280x720 gives
                // bitrate 1,280,000 and size 1280×720, and a missing attribute gives NO_VALUE.
                boolean sized = resolution.find();
                variants.add(MediaFormat.createVideoFormat(null, MimeTypes.VIDEO_H264,
                        bandwidth.find() ? Integer.parseInt(bandwidth.group(1)) : MediaFormat.NO_VALUE,
                        sized ? Integer.parseInt(resolution.group(1)) : MediaFormat.NO_VALUE,
                        sized ? Integer.parseInt(resolution.group(2)) : MediaFormat.NO_VALUE));
                if (mediaUrl == null) {
                    // A relative URI resolves against the master URL, so low/index.m3u8 under
                    // .../live/master.m3u8 becomes .../live/low/index.m3u8; only the first variant
                    // is fetched.
                    mediaUrl = new URL(new URL(mUrl), lines[i + 1].trim()).toString();
                }
            }
        }
        if (mediaUrl != null) {
            playlist = fetch(mediaUrl);
        } else {
            // With a single unsized format, videoTracks adds no adaptive entry.
            variants.add(MediaFormat.createVideoFormat(null, MimeTypes.VIDEO_H264,
                    MediaFormat.NO_VALUE, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE));
        }

        long durationUs = TrackRenderer.UNKNOWN_TIME_US;
        // A playlist without #EXT-X-ENDLIST is live, so its length stays unknown.
        if (playlist.contains("#EXT-X-ENDLIST")) {
            double seconds = 0;
            Matcher segment = SEGMENT.matcher(playlist);
            while (segment.find()) {
                // Segments of 10.0, 10.0 and 4.5 s add up to 24.5 s, i.e. 24,500,000 µs.
                seconds += Double.parseDouble(segment.group(1));
            }
            durationUs = (long) (seconds * 1000000);
        }

        // A null subtitle list gives no text tracks.
        MediaFormat[] text = new MediaFormat[mSubtitles == null ? 0 : mSubtitles.size()];
        for (int i = 0; i < text.length; i++) {
            text[i] = MediaFormat.createTextFormat(Integer.toString(i), MimeTypes.APPLICATION_SUBRIP,
                    mSubtitles.get(i).getLanguage());
        }
        // Video, audio and text renderers, in that order, all sharing the duration.
        return new TrackRenderer[] {
                new TrackRenderer(durationUs, videoTracks(variants)),
                new TrackRenderer(durationUs, MediaFormat.createAudioFormat(null, MimeTypes.AUDIO_AAC,
                        MediaFormat.NO_VALUE, null)),
                new TrackRenderer(durationUs, text)};
    }
}

/*
 * Fetches a DASH manifest and walks its XML with a pull parser, turning each Representation into a
 * video or an audio format. A Representation without its own mimeType inherits the one of the
 * latest AdaptationSet, whose lang also becomes the audio language. The formats feed three
 * renderers in the order video, audio, text, all sharing the duration read from the MPD element;
 * the text renderer gets no formats.
 */
package net.obretro.player.exo;

import android.content.Context;
import android.util.Xml;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.util.MimeTypes;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obretro.player.SecureType;

/**
 * Builds DASH renderers from the manifest: its video representations are the video tracks, its
 * audio ones the audio tracks, and its presentation duration the duration. The renderers decrypt
 * nothing, so the secure type and DRM callback of a protected stream go unused.
 */
public class DashRendererBuilder extends AsyncRendererBuilder {

    /**
     * Hours, minutes and seconds, each optional and possibly fractional; only a pure time duration
     * matches, so one with a day part such as P1DT2H leaves the duration unknown.
     */
    private static final Pattern DURATION = Pattern.compile("PT(?:([\\d.]+)H)?(?:([\\d.]+)M)?(?:([\\d.]+)S)?");

    private final String mUrl;

    public DashRendererBuilder(Context context, String userAgent, String url, SecureType secureType,
            MediaDrmCallback drmCallback) {
        super(userAgent);
        mUrl = url;
    }

    @Override
    TrackRenderer[] build() throws IOException {
        List<MediaFormat> video = new ArrayList<>();
        List<MediaFormat> audio = new ArrayList<>();
        long durationUs = TrackRenderer.UNKNOWN_TIME_US;
        try {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(new StringReader(fetch(mUrl)));
            String setMimeType = null;
            String language = null;
            // Only start tags matter; the AdaptationSet values stay set until the next
            // AdaptationSet, so they reach every Representation in between.
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (xml.getName().equals("MPD")) {
                    durationUs = parseDurationUs(xml.getAttributeValue(null, "mediaPresentationDuration"));
                } else if (xml.getName().equals("AdaptationSet")) {
                    setMimeType = xml.getAttributeValue(null, "mimeType");
                    language = xml.getAttributeValue(null, "lang");
                } else if (xml.getName().equals("Representation")) {
                    String mimeType = xml.getAttributeValue(null, "mimeType");
                    // The Representation's own mimeType wins over the set's.
                    mimeType = mimeType == null ? setMimeType : mimeType;
                    // A missing bandwidth gives NO_VALUE; a non-numeric one throws
                    // NumberFormatException, which the base class reports through
                    // onRenderersError.
                    int bitrate = intAttribute(xml, "bandwidth");
                    // Every Representation whose MIME type is not a video type goes to the audio
                    // list.
                    if (MimeTypes.isVideo(mimeType)) {
                        video.add(MediaFormat.createVideoFormat(xml.getAttributeValue(null, "id"), mimeType,
                                bitrate, intAttribute(xml, "width"), intAttribute(xml, "height")));
                    } else {
                        audio.add(MediaFormat.createAudioFormat(xml.getAttributeValue(null, "id"), mimeType,
                                bitrate, language));
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // Parser errors become IOException, the one checked exception build declares.
            throw new IOException(e);
        }
        // videoTracks puts an adaptive entry first when there are several video representations;
        // audio keeps manifest order.
        return new TrackRenderer[] {
                new TrackRenderer(durationUs, videoTracks(video)),
                new TrackRenderer(durationUs, audio.toArray(new MediaFormat[audio.size()])),
                new TrackRenderer(durationUs)};
    }

    private static int intAttribute(XmlPullParser xml, String name) {
        String value = xml.getAttributeValue(null, name);
        // Integer.parseInt rejects fractions and surrounding spaces, throwing
        // NumberFormatException.
        return value == null ? MediaFormat.NO_VALUE : Integer.parseInt(value);
    }

    /** An ISO 8601 duration such as PT1H30M5.5S; unknown when missing (a live manifest). */
    private static long parseDurationUs(String value) {
        Matcher m = value == null ? null : DURATION.matcher(value);
        // A value the pattern does not fully match is also unknown; "PT" alone does match and
        // yields 0.
        if (m == null || !m.matches()) {
            return TrackRenderer.UNKNOWN_TIME_US;
        }
        double seconds = 0;
        for (int i = 1; i <= 3; i++) {
            // Each step multiplies by 60 before adding: PT1H30M5.5S gives 1, then 90, then 90 × 60
            // + 5.5 = 5405.5 s, i.e. 5,405,500,000 µs; missing parts count as 0, so PT45S gives 45
            // s.
            seconds = seconds * 60 + (m.group(i) == null ? 0 : Double.parseDouble(m.group(i)));
        }
        return (long) (seconds * 1000000);
    }
}

/*
 * Fetches a SmoothStreaming manifest, walks its XML start tags with a pull parser and turns each
 * QualityLevel into a MediaFormat, grouped by the Type of the StreamIndex that encloses it. The
 * constructor fixes the manifest URL. build fetches the manifest through the base class's fetch,
 * fills three format lists and a duration, and returns one renderer per list. The renderers come
 * in video, audio, text order, which matches the track types 0, 1 and 2 that VideoPlayer passes to
 * ExoPlayer as renderer indexes.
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

/**
 * Builds SmoothStreaming renderers from the manifest (the URL ending in /Manifest): the quality
 * levels of its video, audio and text stream indexes are the tracks, and its Duration over its
 * TimeScale the duration (none for a live one). The renderers decrypt nothing, so the DRM callback
 * goes unused.
 */
public class SmoothStreamingRendererBuilder extends AsyncRendererBuilder {

    private final String mUrl;

    public SmoothStreamingRendererBuilder(Context context, String userAgent, String url,
            MediaDrmCallback drmCallback) {
        super(userAgent);
        // Appends /Manifest unless the URL already ends with it in any letter case, so ".../a.ism"
        // becomes ".../a.ism/Manifest" and ".../MANIFEST" is kept as it is.
        mUrl = url.toLowerCase().endsWith("/manifest") ? url : url + "/Manifest";
    }

    @Override
    TrackRenderer[] build() throws IOException {
        List<MediaFormat> video = new ArrayList<>();
        List<MediaFormat> audio = new ArrayList<>();
        List<MediaFormat> text = new ArrayList<>();
        // Stays UNKNOWN_TIME_US when there is no SmoothStreamingMedia element, when IsLive is
        // true, or when Duration is missing or 0.
        long durationUs = TrackRenderer.UNKNOWN_TIME_US;
        try {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(new StringReader(fetch(mUrl)));
            // type and language hold the attributes of the latest StreamIndex and apply to every
            // QualityLevel after it until the next StreamIndex; a QualityLevel before any
            // StreamIndex, or under a type other than video, audio or text, is skipped.
            String type = null;
            String language = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (xml.getName().equals("SmoothStreamingMedia")) {
                    long duration = longAttribute(xml, "Duration", 0);
                    long timeScale = longAttribute(xml, "TimeScale", 10000000);
                    boolean live = "TRUE".equalsIgnoreCase(xml.getAttributeValue(null, "IsLive"));
                    // Duration counts TimeScale units, so Duration 1800000000 with the default
                    // TimeScale 10000000 gives 1800000000 * 1000000 / 10000000 = 180000000 us,
                    // that is 180 s; multiplying before dividing keeps sub-unit precision.
                    durationUs = live || duration == 0 ? durationUs : duration * 1000000 / timeScale;
                } else if (xml.getName().equals("StreamIndex")) {
                    type = xml.getAttributeValue(null, "Type");
                    language = xml.getAttributeValue(null, "Language");
                } else if (xml.getName().equals("QualityLevel")) {
                    // The id is the number of formats kept so far across all three lists, so ids
                    // are distinct across types: the third QualityLevel kept gets "2" whatever its
                    // type.
                    String id = Integer.toString(video.size() + audio.size() + text.size());
                    // A missing Bitrate becomes NO_VALUE; text that is not a number makes
                    // Long.parseLong throw NumberFormatException out of build.
                    int bitrate = (int) longAttribute(xml, "Bitrate", MediaFormat.NO_VALUE);
                    if ("video".equals(type)) {
                        video.add(MediaFormat.createVideoFormat(id, MimeTypes.VIDEO_H264, bitrate,
                                (int) longAttribute(xml, "MaxWidth", MediaFormat.NO_VALUE),
                                (int) longAttribute(xml, "MaxHeight", MediaFormat.NO_VALUE)));
                    } else if ("audio".equals(type)) {
                        audio.add(MediaFormat.createAudioFormat(id, MimeTypes.AUDIO_AAC, bitrate, language));
                    } else if ("text".equals(type)) {
                        text.add(MediaFormat.createTextFormat(id, MimeTypes.APPLICATION_TTML, language));
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // Parse errors leave build as IOException, the one checked exception it declares.
            throw new IOException(e);
        }
        return new TrackRenderer[] {
                new TrackRenderer(durationUs, videoTracks(video)),
                new TrackRenderer(durationUs, audio.toArray(new MediaFormat[audio.size()])),
                new TrackRenderer(durationUs, text.toArray(new MediaFormat[text.size()]))};
    }

    /**
     * Reads an attribute with no namespace as a long, or returns defaultValue when the attribute
     * is absent.
     */
    private static long longAttribute(XmlPullParser xml, String name, long defaultValue) {
        String value = xml.getAttributeValue(null, name);
        return value == null ? defaultValue : Long.parseLong(value);
    }
}

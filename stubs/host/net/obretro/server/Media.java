// Stand-in for the app's API server, written for the tests and the start (see ApiServer).
// The media it serves, generated from the catalogue: HLS master and media playlists (live ones for
// TV channels), the DASH manifest of the one DASH film, segments, SRT subtitles and PNG images.
package net.obretro.server;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Media {

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(String type, String text) {
            return new Reply(200, type, text.getBytes(UTF8));
        }
    }

    static final Charset UTF8 = Charset.forName("UTF-8");
    static final int SEGMENT = 10;      // seconds, VOD
    static final int LIVE_SEGMENT = 6;  // seconds, live
    static final int LIVE_WINDOW = 5;   // segments in a live playlist

    private static final Pattern VOD = Pattern.compile("/media/(\\d+)/a/(\\d+)/(.+)");
    private static final Pattern LIVE = Pattern.compile("/media/live/(\\d+)/a/(\\d+)/(.+)");
    private static final Pattern SUBS = Pattern.compile("/media/(\\d+)/subs/([a-z]+)\\.srt");
    private static final Pattern VARIANT = Pattern.compile("v/(\\d+)/(index\\.m3u8|seg(\\d+)\\.ts)");
    private static final Pattern DASH = Pattern.compile("dash/(\\d+|audio)/(init\\.mp4|seg(\\d+)\\.m4s)");

    private final Catalogue cat;

    Media(Catalogue cat) {
        this.cat = cat;
    }

    /** The URL of a stream's manifest for an audio track index (1-based). */
    static String src(String base, Catalogue.Playable p, int audio) {
        if (p.channel != null && p.duration == 0) {
            return base + "/media/live/" + p.id + "/a/" + audio + "/playlist.m3u8";
        }
        return base + "/media/" + p.id + "/a/" + audio + "/" + (p.dash ? "manifest.mpd" : "playlist.m3u8");
    }

    static String subtitleUrl(String base, Catalogue.Playable p, String lang) {
        return base + "/media/" + p.id + "/subs/" + lang + ".srt";
    }

    /** The reply for a /media/ or /img/ path, or null when there is no such file. */
    Reply serve(String path) throws JSONException {
        if (path.startsWith("/img/") && path.endsWith(".png")) {
            return new Reply(200, "image/png", image(path));
        }
        Matcher m = SUBS.matcher(path);
        if (m.matches()) {
            Catalogue.Playable p = cat.playable(Integer.parseInt(m.group(1)));
            if (p == null || !Arrays.asList(p.subtitles).contains(m.group(2))) return null;
            return Reply.text("application/x-subrip; charset=utf-8", srt(p, m.group(2)));
        }
        boolean live = false;
        m = LIVE.matcher(path);
        if (m.matches()) {
            live = true;
        } else {
            m = VOD.matcher(path);
            if (!m.matches()) return null;
        }
        Catalogue.Playable p = cat.playable(Integer.parseInt(m.group(1)));
        int audio = Integer.parseInt(m.group(2));
        if (p == null || live != (p.channel != null && p.duration == 0)
                || audio < 1 || audio > p.audio.length || p.id != Integer.parseInt(m.group(1))) {
            return null;
        }
        String file = m.group(3);
        if (p.dash) return dash(p, audio, file);
        if (file.equals("playlist.m3u8")) {
            return Reply.text("application/vnd.apple.mpegurl", master(p, audio));
        }
        Matcher v = VARIANT.matcher(file);
        if (!v.matches() || !has(p.bitrates, Integer.parseInt(v.group(1)))) return null;
        if (v.group(3) == null) {
            return Reply.text("application/vnd.apple.mpegurl", live ? livePlaylist() : mediaPlaylist(p));
        }
        long segment = Long.parseLong(v.group(3));
        long count = (p.duration + SEGMENT - 1) / SEGMENT;
        if (!live && segment >= count) return null;
        return new Reply(200, "video/mp2t", tsSegment());
    }

    // ---- HLS ----

    private static String master(Catalogue.Playable p, int audio) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        sb.append("## ").append(p.title).append(", audio ").append(p.audio[audio - 1]).append('\n');
        for (int height : p.bitrates) {
            sb.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(bandwidth(height))
                    .append(",RESOLUTION=").append(width(height)).append('x').append(height)
                    .append(",CODECS=\"avc1.4d401f,mp4a.40.2\"\n")
                    .append("v/").append(height).append("/index.m3u8\n");
        }
        return sb.toString();
    }

    /** Segments of SEGMENT seconds, the last one shorter, adding up to the duration. */
    private static String mediaPlaylist(Catalogue.Playable p) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT
                + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        int k = 0;
        for (int t = 0; t < p.duration; t += SEGMENT, k++) {
            sb.append(String.format(Locale.US, "#EXTINF:%.3f,\nseg%d.ts\n", (double) Math.min(SEGMENT, p.duration - t), k));
        }
        return sb.append("#EXT-X-ENDLIST\n").toString();
    }

    /** A sliding window of the last LIVE_WINDOW segments before now; no end. */
    private static String livePlaylist() {
        long last = System.currentTimeMillis() / 1000L / LIVE_SEGMENT;
        long first = last - LIVE_WINDOW + 1;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + LIVE_SEGMENT
                + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
        for (long k = first; k <= last; k++) {
            sb.append("#EXTINF:").append(LIVE_SEGMENT).append(".000,\nseg").append(k).append(".ts\n");
        }
        return sb.toString();
    }

    // ---- DASH ----

    private static Reply dash(Catalogue.Playable p, int audio, String file) {
        if (file.equals("manifest.mpd")) return Reply.text("application/dash+xml", mpd(p, audio));
        Matcher m = DASH.matcher(file);
        if (!m.matches()) return null;
        if (!m.group(1).equals("audio") && !has(p.bitrates, Integer.parseInt(m.group(1)))) return null;
        if (m.group(3) != null) {
            long n = Long.parseLong(m.group(3));
            if (n < 1 || n > (p.duration + SEGMENT - 1) / SEGMENT) return null;
            return new Reply(200, "video/iso.segment", box("styp", "msdh"));
        }
        return new Reply(200, "video/mp4", box("ftyp", "iso6"));
    }

    private static String mpd(Catalogue.Playable p, int audio) {
        String duration = String.format(Locale.US, "PT%dH%dM%dS", p.duration / 3600, p.duration / 60 % 60, p.duration % 60);
        StringBuilder sb = new StringBuilder()
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" minBufferTime=\"PT2S\"")
                .append(" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\" mediaPresentationDuration=\"")
                .append(duration).append("\">\n")
                .append("  <Period id=\"1\" start=\"PT0S\" duration=\"").append(duration).append("\">\n")
                .append("    <AdaptationSet id=\"1\" contentType=\"video\" mimeType=\"video/mp4\" segmentAlignment=\"true\">\n")
                .append("      <SegmentTemplate timescale=\"1\" duration=\"").append(SEGMENT)
                .append("\" startNumber=\"1\" initialization=\"dash/$RepresentationID$/init.mp4\"")
                .append(" media=\"dash/$RepresentationID$/seg$Number$.m4s\"/>\n");
        for (int height : p.bitrates) {
            sb.append("      <Representation id=\"").append(height).append("\" codecs=\"avc1.4d401f\" bandwidth=\"")
                    .append(bandwidth(height)).append("\" width=\"").append(width(height))
                    .append("\" height=\"").append(height).append("\" frameRate=\"25\"/>\n");
        }
        sb.append("    </AdaptationSet>\n")
                .append("    <AdaptationSet id=\"2\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"")
                .append(p.audio[audio - 1]).append("\">\n")
                .append("      <SegmentTemplate timescale=\"1\" duration=\"").append(SEGMENT)
                .append("\" startNumber=\"1\" initialization=\"dash/audio/init.mp4\" media=\"dash/audio/seg$Number$.m4s\"/>\n")
                .append("      <Representation id=\"audio\" codecs=\"mp4a.40.2\" bandwidth=\"128000\" audioSamplingRate=\"48000\"/>\n")
                .append("    </AdaptationSet>\n  </Period>\n</MPD>\n");
        return sb.toString();
    }

    // ---- subtitles ----

    /** A cue every two minutes through the whole duration. */
    private String srt(Catalogue.Playable p, String lang) throws JSONException {
        String language = cat.root.getJSONObject("languages").optString(lang, lang);
        StringBuilder sb = new StringBuilder();
        int n = 1;
        for (int t = 2; t < p.duration; t += 120, n++) {
            sb.append(n).append('\n')
                    .append(time(t)).append(" --> ").append(time(Math.min(t + 4, p.duration))).append('\n')
                    .append(p.title).append(" [").append(language).append("] ")
                    .append(String.format(Locale.US, "%d:%02d", t / 60, t % 60)).append("\n\n");
        }
        return sb.toString();
    }

    private static String time(int s) {
        return String.format(Locale.US, "%02d:%02d:%02d,000", s / 3600, s / 60 % 60, s % 60);
    }

    // ---- images ----

    /** A PNG in one colour taken from the path; its size depends on what the path names. */
    private static byte[] image(String path) {
        int w = 160;
        int h = 90;
        if (path.contains("/small")) {
            w = 120;
            h = 180;
        } else if (path.contains("/slider/")) {
            w = 400;
            h = 130;
        } else if (path.contains("/person/") || path.contains("/user/")) {
            w = 120;
            h = 160;
        } else if (path.contains("/channel/")) {
            w = 120;
            h = 120;
        } else if (path.contains("/original")) {
            w = 640;
            h = 360;
        } else if (path.contains("/big") || path.contains("/shot") || path.contains("/collection/")) {
            w = 320;
            h = 180;
        }
        int rgb = path.hashCode() & 0x7f7f7f | 0x202020;
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                byte[] row = new byte[1 + 3 * w];
                for (int x = 0; x < w; x++) {
                    row[1 + 3 * x] = (byte) (rgb >> 16);
                    row[2 + 3 * x] = (byte) (rgb >> 8);
                    row[3 + 3 * x] = (byte) rgb;
                }
                for (int y = 0; y < h; y++) z.write(row);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[]{8, 2, 0, 0, 0});
            chunk(png, "IHDR", ihdr.toByteArray());
            chunk(png, "IDAT", pixels.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(UTF8));
        crc.update(data);
        d.writeInt(data.length);
        d.write(type.getBytes(UTF8));
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // ---- helpers ----

    /** One MPEG-TS null packet: the stand-in player decodes nothing. */
    private static byte[] tsSegment() {
        byte[] b = new byte[188];
        Arrays.fill(b, (byte) 0xff);
        b[0] = 0x47;
        b[1] = 0x1f;
        b[2] = (byte) 0xff;
        b[3] = 0x10;
        return b;
    }

    private static byte[] box(String type, String brand) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        try {
            d.writeInt(16);
            d.write(type.getBytes(UTF8));
            d.write(brand.getBytes(UTF8));
            d.writeInt(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static int bandwidth(int height) {
        return height <= 240 ? 400000 : height <= 360 ? 1000000 : height <= 480 ? 1400000
                : height <= 576 ? 1800000 : height <= 720 ? 2800000 : 5000000;
    }

    private static int width(int height) {
        return (height * 16 / 9 + 1) & ~1;
    }

    private static boolean has(int[] values, int value) {
        for (int v : values) {
            if (v == value) return true;
        }
        return false;
    }
}

/*
 * Holds what is needed to play one video: its source address, playback flags, DRM fields, start
 * position, and the audio tracks, bitrates and subtitles offered for it. Instances come from a
 * JSON object, from a Parcel through CREATOR, or as a placeholder live stream. The JSON path sorts
 * bitrates by resolution and keeps only SRT subtitles. The source address is the one mutable
 * field. Selecting an audio track, or setting a new address, rewrites the "/a/<n>/" path segment
 * so it carries the active track's index, which keeps track selection and the address in step.
 */
package net.obretro.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoStream implements Parcelable {
    /**
     * Default source address for placeholder streams built by createPlaceholderStream.
     */
    private static final String APPLE_HLS_BIP_BOP = "https://devimages.apple.com.edgekey" +
            ".net/streaming/examples/bipbop_16x9/bipbop_16x9_variant.m3u8";

    /**
     * Serves both Android parceling and construction from JSON through createFromJson.
     */
    public static final JsonCreator<VideoStream> CREATOR = new JsonCreator<VideoStream>() {

        @Override
        public VideoStream createFromParcel(Parcel source) {
            return new VideoStream(source);
        }

        @Override
        public VideoStream[] newArray(int size) {
            return new VideoStream[size];
        }

        @Override
        public VideoStream createFromJson(JSONObject json) throws JSONException {
            return new VideoStream(json);
        }

    };

    private final int id;
    private final String title;
    private final boolean isTv;
    private final boolean isLive;
    private final boolean isEmbed;
    private final boolean is3d;
    private final long position;
    /**
     * Not final, because setUrl and audio-track selection rewrite it after construction.
     */
    private String src;
    public final String drmType;
    public final String licenseServer;
    private final String advertUrl;
    private final String watchStatUrl;
    private final List<AudioTrack> audioTracks = new ArrayList<>();
    private final List<Bitrate> bitrates = new ArrayList<>();
    private final List<Subtitle> subtitles = new ArrayList<>();

    /**
     * Builds a placeholder stream marked as live TV and starting at position 0, with no DRM,
     * advert or watch-stat URLs, and the fixed default source.
     */
    private VideoStream(int id, String title) {
        this.id = id;
        this.title = title;

        position = 0;
        isLive = true;
        isTv = true;
        isEmbed = false;
        is3d = false;

        this.drmType = null;
        this.licenseServer = null;
        this.src = APPLE_HLS_BIP_BOP;
        this.advertUrl = null;
        this.watchStatUrl = null;
    }

    /**
     * Orders bitrates by ascending resolution, so 480 sorts before 720.
     */
    private static Comparator<Bitrate> sBitrateComparator = new Comparator<Bitrate>() {

        @Override
        public int compare(Bitrate lBitrate, Bitrate rBitrate) {
            return lBitrate.getResolution() - rBitrate.getResolution();
        }

    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field. The three lists start empty and readTypedList fills them.
     */
    private VideoStream(Parcel in) {
        id = in.readInt();
        title = in.readString();
        position = in.readLong();

        isTv = in.readInt() > 0;
        isLive = in.readInt() > 0;
        isEmbed = in.readInt() > 0;
        is3d = in.readInt() > 0;

        drmType = in.readString();
        licenseServer = in.readString();
        src = in.readString();
        advertUrl = in.readString();
        watchStatUrl = in.readString();

        in.readTypedList(audioTracks, AudioTrack.CREATOR);
        in.readTypedList(bitrates, Bitrate.CREATOR);
        in.readTypedList(subtitles, Subtitle.CREATOR);
    }

    /**
     * Missing keys fall back to the JSON defaults of 0, false or an empty string. On this path the
     * string fields are therefore "" rather than null when absent, unlike on the placeholder path.
     */
    public VideoStream(JSONObject json) throws JSONException {
        id = json.optInt("video_id");
        title = json.optString("title");
        // play_start_time is in seconds and position is kept in milliseconds, so a value of 90
        // becomes 90000.
        position = 1000 * json.optInt("play_start_time");
        isTv = json.optBoolean("is_tv");
        isLive = json.optBoolean("is_live");
        isEmbed = json.optBoolean("is_embed");
        is3d = json.optBoolean("is_3d");

        drmType = json.optString("drm_type");
        licenseServer = json.optString("license_server");
        src = json.optString("src");
        advertUrl = json.optString("advert_url");
        watchStatUrl = json.optString("start_session_url");

        ModelUtils.parseList(json.optJSONArray("audio_tracks"), audioTracks, AudioTrack.CREATOR);
        ModelUtils.parseList(json.optJSONArray("bitrates"), bitrates, Bitrate.CREATOR);
        ModelUtils.parseList(json.optJSONArray("subtitles"), subtitles, Subtitle.CREATOR);

        // Runs after parsing, so getBitrates sees the lowest resolution first and getSubtitles
        // holds only SRT entries.
        sortBitrates(bitrates);
        filterOutUnsupportedSubtitles(subtitles);
    }

    public static VideoStream createPlaceholderStream(int id, String title) {
        return new VideoStream(id, title);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getPosition() {
        return position;
    }

    public String getUrl() {
        return src;
    }

    /**
     * Re-applies the currently active audio track so that the new address carries its index.
     */
    public void setUrl(String src) {
        this.src = src;
        applyAudioTrackSelection();
    }

    public Uri getUri() {
        // Returns null for a null or empty address rather than parsing an empty string.
        return TextUtils.isEmpty(src) ? null : Uri.parse(src);
    }

    public boolean isTv() {
        return isTv;
    }

    public boolean isLive() {
        return isLive;
    }

    public String getWatchStatUrl() {
        return watchStatUrl;
    }

    public boolean hasWatchStatUrl() {
        return !TextUtils.isEmpty(watchStatUrl);
    }

    /**
     * Returns the internal list, so any change a caller makes affects this stream; the same holds
     * for the bitrate and subtitle getters.
     */
    public List<AudioTrack> getAudioTracks() {
        return audioTracks;
    }

    public List<Bitrate> getBitrates() {
        return bitrates;
    }

    public List<Subtitle> getSubtitles() {
        return subtitles;
    }

    /**
     * Marks the track whose index matches as active and every other track as inactive, then
     * rewrites the source address. If no track matches, it throws IllegalStateException after all
     * tracks have already been deactivated.
     */
    public void selectAudioTrackByIndex(int audioTrackIndex) {
        AudioTrack selectedAudioTrack = null;

        for (AudioTrack audioTrack : audioTracks) {
            if (audioTrack.getIndex() == audioTrackIndex) {
                audioTrack.setActive(true);
                selectedAudioTrack = audioTrack;
            } else {
                audioTrack.setActive(false);
            }
        }

        if (selectedAudioTrack == null) {
            throw new IllegalStateException("Unknown audio track index: " + audioTrackIndex);
        }

        applyAudioTrackSelection(selectedAudioTrack);
    }

    /**
     * Uses the first active track, if there is one; when no track is active, the address is left
     * as it is.
     */
    private void applyAudioTrackSelection() {
        AudioTrack active = null;
        for (AudioTrack track : audioTracks) {
            if (track.isActive()) {
                active = track;
                break;
            }
        }

        if (active != null) {
            applyAudioTrackSelection(active);
        }
    }

    /**
     * Replaces the first "/a/<digits>/" segment, with the letter matched in either case, using the
     * track's index. For example, with index 2, ".../a/0/index.m3u8" becomes ".../a/2/index.m3u8".
     * An address without such a segment is unchanged.
     */
    private void applyAudioTrackSelection(AudioTrack track) {
        if (!TextUtils.isEmpty(src)) {
            src = src.replaceFirst("/(?i)[a]/\\d+/", "/a/" + track.getIndex() + "/");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeLong(position);

        // Booleans travel as ints, and the reader treats any value above 0 as true.
        dest.writeInt(isTv ? 1 : 0);
        dest.writeInt(isLive ? 1 : 0);
        dest.writeInt(isEmbed ? 1 : 0);
        dest.writeInt(is3d ? 1 : 0);

        dest.writeString(drmType);
        dest.writeString(licenseServer);
        dest.writeString(src);
        dest.writeString(advertUrl);
        dest.writeString(watchStatUrl);

        dest.writeTypedList(audioTracks);
        dest.writeTypedList(bitrates);
        dest.writeTypedList(subtitles);
    }

    /**
     * Removes every subtitle whose type is not SRT, in place. The index i only advances when an
     * entry is kept, because a removal shifts the next entry into slot i.
     */
    private static void filterOutUnsupportedSubtitles(List<Subtitle> subtitles) {
        int i = 0;
        while (i < subtitles.size()) {
            Subtitle subtitle = subtitles.get(i);
            if (subtitle.getType() != Subtitle.SUBTITLE_TYPE_SRT) {
                subtitles.remove(i);
            } else {
                ++i; // increment i manually
            }
        }
    }

    private static void sortBitrates(List<Bitrate> bitrates) {
        Collections.sort(bitrates, sBitrateComparator);
    }

}

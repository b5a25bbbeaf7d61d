/*
 * Static helpers for the player. They format playback times, name ExoPlayer states, and label
 * video tracks with a resolution taken from the bitrate. They also build a debug status line from
 * the selected tracks, remove VOD channels from a list, guess the stream type from a file
 * extension, and choose a real or no-op WatchStatHelper. Renderer index 0 is treated as video and
 * index 2 as text.
 */
package net.obretro.player.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.util.MimeTypes;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.obretro.model.AudioTrack;
import net.obretro.model.Bitrate;
import net.obretro.model.TvChannel;
import net.obretro.player.PlaybackConfig;
import net.obretro.player.exo.VideoPlayer;

public class PlayerUtils {
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS   = 1;
    public static final int TYPE_HLS  = 2;
    public static final int TYPE_OTHER = 3;

    public static final String DASH_MANIFEST = "manifest.mpd";
    public static final String HLS_PLAYLIST = "playlist.m3u8";

    private static final String EXT_DASH = ".mpd";
    private static final String EXT_SS = ".ism";
    private static final String EXT_HLS = ".m3u8";

    private static final boolean IS_WATCH_STAT_ENABLED = true;

    public static String formatPlaybackTime(long millis) {
        // The int cast wraps for values above Integer.MAX_VALUE milliseconds, about 24.8 days.
        return formatPlaybackTime((int) millis);
    }

    public static String formatPlaybackTime(int millis) {
        // Truncates to whole seconds and shows hours only when there is at least one; for example,
        // 59,999 ms gives "00:59" and 3,600,000 ms gives "1:00:00".
        int seconds = millis / 1000;
        int s = seconds % 60;
        int m = (seconds / 60) % 60;
        int h = (seconds / 3600);
        if (h > 0) {
            return String.format("%d:%02d:%02d", h,m,s);
        }
        else {
            return String.format("%02d:%02d", m,s);
        }
    }

    /**
     * The array index is the state value, so each name must sit at the index of its ExoPlayer
     * constant.
     */
    private static final String[] EXO_PLAYER_STATES = {
        "STATE_UNKNOWN", "STATE_IDLE", "STATE_PREPARING",
        "STATE_BUFFERING", "STATE_READY", "STATE_ENDED"};

    public static String getExoPlayerState(int state) {
        // Only too-large values throw IllegalStateException; a negative state fails on the array
        // access instead.
        if (state >= EXO_PLAYER_STATES.length) {
            throw new IllegalStateException("Unknown ExoPlayer state.");
        }
        return EXO_PLAYER_STATES[state];
    }

    /**
     * Maps fixed bitrate bands to labels. The list of available resolutions only settles two
     * bands: 950k–1.35M prefers 360 over 404, and 1.55M–3.5M prefers 576 over 720. Example:
     * 1,200,000 with resolutions {404, 720} gives "404p", and with a null list gives "360p".
     * Anything from 3,500,000 up gives "1080p".
     */
    private static String convertBitrateToResolution(int bitrate, List<Bitrate> bitrates) {
        String resolution;

        Set<Integer> resolutions = new HashSet<>();
        if (bitrates != null) {
            for (int i = 0; i < bitrates.size(); i++) {
                Bitrate b = bitrates.get(i);
                resolutions.add(b.getResolution());
            }
        }

        if (bitrate < 700000)
            resolution = "240p";
        else if (bitrate >= 700000 && bitrate < 950000)
            resolution = "320p";
        else if (bitrate >= 950000 && bitrate < 1350000) {
            if (resolutions.contains(360)) {
                resolution = "360p";
            } else if (resolutions.contains(404)) {
                resolution = "404p";
            } else {
                resolution = "360p";
            }
        }
        else if (bitrate >= 1350000 && bitrate < 1550000)
            resolution = "480p";
        else if (bitrate >= 1550000 && bitrate < 3500000) {
            if (resolutions.contains(576)) {
                resolution = "576p";
            } else if (resolutions.contains(720)) {
                resolution = "720p";
            } else {
                resolution = "576p";
            }
        }
        else
            resolution = "1080p";
        return resolution;
    }

    public static String convertBitrateToResolution(MediaFormat format) {
        return convertBitrateToResolution(format, null);
    }

    public static String convertBitrateToResolution(MediaFormat format, List<Bitrate> bitrates) {
        // A non-empty trackId is returned as the label, and the bitrate is ignored.
        if (!TextUtils.isEmpty(format.trackId)) return format.trackId;
        return convertBitrateToResolution(format.bitrate, bitrates);
    }

    private static String listVideoTracks(VideoPlayer player) {
        final int trackCount = player.getTrackCount(0);
        StringBuilder buffer = new StringBuilder();
        final int active = player.getSelectedTrack(0);
        if (active == ExoPlayer.TRACK_DISABLED) buffer.append("\n\t").append("Video renderer is disabled");
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = player.getTrackFormat(0, i);
            buffer.append("\n\t").append("#").append(i).append(": ");
            if (format.adaptive) {
                buffer.append("adaptive");
            } else if (MimeTypes.isVideo(format.mimeType) && format.bitrate != MediaFormat.NO_VALUE) {
                String resolution = convertBitrateToResolution(format);
                buffer.append(resolution);
            } else {
                buffer.append("unknown bitrate");
            }
            if (i == active) buffer.append(", active");
        }
        return buffer.toString();
    }

    private static String listTextTracks(VideoPlayer player) {
        final int trackCount = player.getTrackCount(2);
        StringBuilder buffer = new StringBuilder();
        final int active = player.getSelectedTrack(2);
        if (active == ExoPlayer.TRACK_DISABLED) buffer.append("\n\t").append("Text renderer is disabled");
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = player.getTrackFormat(2, i);
            buffer.append("\n\t").append("#").append(i).append(": ")
                  .append(format.language).append(", ").append(format.mimeType);
            if (i == active) buffer.append(", active");
        }
        return buffer.toString();
    }

    public static String createDebugStatusText(VideoPlayer player, PlaybackConfig config) {
        String bitrateText = null;
        String subtitleText = null;
        if (null != player) {
            int bitrateTrackIndex = player.getSelectedTrack(0);
            // The format is fetched only for an enabled track, because TRACK_DISABLED is not a
            // valid track index.
            MediaFormat bitrateTrack = bitrateTrackIndex == ExoPlayer.TRACK_DISABLED ? null : player.getTrackFormat(0, bitrateTrackIndex);
            if (bitrateTrack == null) bitrateText = "disabled";
            else if (bitrateTrack.adaptive) bitrateText = "auto";
            else if (MimeTypes.isVideo(bitrateTrack.mimeType) && bitrateTrack.bitrate != MediaFormat.NO_VALUE) bitrateText = convertBitrateToResolution(bitrateTrack);
            else bitrateText = "unknown";
            // The raw index is appended even for disabled tracks, so the output reads like
            // "disabled [index]".
            bitrateText += " [" + bitrateTrackIndex + "]";
            int subtitleTrackIndex = player.getSelectedTrack(2);
            if (subtitleTrackIndex == ExoPlayer.TRACK_DISABLED) subtitleText = "disabled";
            else {
                MediaFormat subtitleTrack = player.getTrackFormat(2, subtitleTrackIndex);
                subtitleText = subtitleTrack.language;
            }
            subtitleText += " [" + subtitleTrackIndex + "]";
        }
        // These defaults apply only when the player is null. The config is always read and must
        // not be null.
        if (bitrateText == null) bitrateText = "unknown";
        if (subtitleText == null) subtitleText = "unknown";
        AudioTrack audioTrack = config.getActiveAudioTrack();
        String audioText = audioTrack == null ? "default" : audioTrack.getTitle();
        return String.format("Bitrate: %s | Subtitles: %s | Audio: %s",bitrateText, subtitleText, audioText);
    }

    public static void filterOutVodChannels(List<TvChannel> channels) {
        // Removes in place and advances only when nothing was removed, so two VOD channels in a
        // row are both removed. The list must support remove(int).
        for (int i = 0; i < channels.size(); /* no op */) {
            TvChannel channel = channels.get(i);
            if (channel.isVod()) {
                channels.remove(i);
            } else {
                i++;
            }
        }
    }

    public static int inferContentType(Uri uri, String fileExtension) {
        String lastPathSegment;
        // An explicit extension overrides the URI and gets a dot prefix, so "m3u8" matches
        // ".m3u8". Matching is case-sensitive, and a URI ending in "manifest" with no extension
        // gives TYPE_OTHER.
        if (!TextUtils.isEmpty(fileExtension)) {
            lastPathSegment = '.' + fileExtension;
        } else {
            lastPathSegment = uri.getLastPathSegment();
        }
        int result = TYPE_OTHER;
        if (null != lastPathSegment) {
            if (lastPathSegment.endsWith(PlayerUtils.EXT_DASH)) {
                result = TYPE_DASH;
            } else if (lastPathSegment.endsWith(PlayerUtils.EXT_SS)) {
                result = TYPE_SS;
            } else if (lastPathSegment.endsWith(PlayerUtils.EXT_HLS)) {
                result = TYPE_HLS;
            }
        }

        return result;
    }

    public static WatchStatHelper createTvChannelWatchStatHelper(Context context, PlaybackConfig config, TvChannel tvChannel) {
        WatchStatHelper result;
        if (config == null || tvChannel == null) {
            result = new DummyWatchStatHelper();
        } else {
            // Report the channel's own ID when a VOD channel other than the configured one is played.
            int actualTvChannelId = -1;
            // A VOD channel whose id differs from the config's id is reported under its own id;
            // otherwise -1 is passed.
            if (tvChannel.isVod() && tvChannel.getId() != config.getId()) {
                actualTvChannelId = tvChannel.getId();
            }
            // A real helper is built only when the config already holds watch info or reports
            // itself compatible; otherwise a no-op helper is returned.
            if (!IS_WATCH_STAT_ENABLED || (config.getWatchInfo() == null && !config.isWatchStatCompatible())) {
                result = new DummyWatchStatHelper();
            } else {
                result = new BaseWatchStatHelper(context, config, actualTvChannelId);
            }
        }

        return result;
    }

    public static WatchStatHelper createWatchStatHelper(Context context, PlaybackConfig config) {
        return config == null
                ? new DummyWatchStatHelper()
                : (!IS_WATCH_STAT_ENABLED || (config.getWatchInfo() == null && !config.isWatchStatCompatible())
                        ? new DummyWatchStatHelper()
                        : new BaseWatchStatHelper(context, config, -1));
    }
}

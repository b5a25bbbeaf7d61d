/*
 * Builds a PlaybackSettingsChangeRequest for one of three settings, bitrate, audio track or
 * subtitles, from the current VideoPlayer state and the PlaybackConfig. Each builder returns null
 * when an input is null, when the config's media format is not HLS, or when there is too little to
 * choose from. Variant indexes are player track indexes, or the config's audio track indexes for
 * audio. The settings screen sends that index back as the chosen value.
 */
package net.obretro.tv.player.settings;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.util.MimeTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.obretro.model.AudioTrack;
import net.obretro.model.Bitrate;
import net.obretro.model.Subtitle;
import net.obretro.player.PlaybackConfig;
import net.obretro.player.exo.VideoPlayer;
import net.obretro.player.utils.PlayerUtils;
import net.obretro.tv.R;

public class PlaybackSettingsHelper {

    /**
     * Means that no variant is known to be selected; the settings screen compares clicked ids
     * against it.
     */
    public static final int UNKNOWN_VARIANT_INDEX = -2;


    /**
     * Values of changeType, returned by the settings screen under EXTRA_CHANGE_TYPE.
     */
    public static final int CHANGE_UNKNOWN    = 0;
    public static final int CHANGE_BITRATE    = 1;
    public static final int CHANGE_AUDIOTRACK = 2;
    public static final int CHANGE_SUBTITLES  = 3;



    public static PlaybackSettingsChangeRequest changeBitrate(VideoPlayer videoPlayer, PlaybackConfig config) {
        PlaybackSettingsChangeRequest result = null;

        if (videoPlayer != null && config != null) {
            if (config.getMediaFormat() == PlayerUtils.TYPE_HLS) {
                // Track group 0 is queried for bitrates, and its selected index decides which
                // entry is checked.
                int trackCount = videoPlayer.getTrackCount(0);
                int currentVideoFormat = videoPlayer.getSelectedTrack(0);

                List<MediaFormatHolder> formats = new ArrayList<>();
                MediaFormatHolder autoFormat = null;

                // get existing formats
                for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                    MediaFormat format = videoPlayer.getTrackFormat(0, trackIndex);

                    // An adaptive format becomes the Auto option; if several are adaptive, the
                    // last one is kept.
                    if (format.adaptive) {
                        autoFormat = new MediaFormatHolder(trackIndex, format);
                    } else {
                        // filter out not video and unknown bitrate formats
                        if (MimeTypes.isVideo(format.mimeType) && format.bitrate != MediaFormat.NO_VALUE) {
                            MediaFormatHolder holder = new MediaFormatHolder(trackIndex, format);
                            formats.add(holder);
                        }
                    }
                }
                // Renditions are listed from lowest to highest bitrate.
                Collections.sort(formats, new Comparator<MediaFormatHolder>() {
                    @Override
                    public int compare(MediaFormatHolder lhs, MediaFormatHolder rhs) {
                        return lhs.format.bitrate - rhs.format.bitrate;
                    }
                });

                List<PlaybackSettingsVariant> variants = new ArrayList<>();

                // create auto variant
                if (autoFormat != null) {
                    // Auto goes first and is selected when the player is on the adaptive track.
                    PlaybackSettingsVariant autoVariant = new PlaybackSettingsVariant(autoFormat.trackIndex, R.string.player_auto_bitrate, currentVideoFormat == autoFormat.trackIndex);
                    variants.add(autoVariant);
                }

                List<Bitrate> availableBitrates = config.getBitrates();
                for (int i = 0; i < formats.size(); i++) {
                    MediaFormat format = formats.get(i).format;
                    int trackIndex = formats.get(i).trackIndex;
                    // The label is built from the format together with the config's bitrate list.
                    String title = PlayerUtils.convertBitrateToResolution(format, availableBitrates);

                    PlaybackSettingsVariant variant = new PlaybackSettingsVariant(
                            trackIndex, title, currentVideoFormat == trackIndex
                    );
                    variants.add(variant);
                }

                // Example: track 0 adaptive, track 1 video at 2,000,000 and track 2 video at
                // 800,000 give Auto(0), then track 2, then track 1. At least two entries are
                // needed, so a lone Auto or a single rendition yields null.
                if (variants.size() >= 2) {
                    result = new PlaybackSettingsChangeRequest(
                            CHANGE_BITRATE, R.string.player_select_bitrate, variants
                    );
                }
            }
        }

        return result;
    }



    public static PlaybackSettingsChangeRequest changeAudioTrack(PlaybackConfig config) {
        PlaybackSettingsChangeRequest result = null;

        if (config != null && config.getMediaFormat() == PlayerUtils.TYPE_HLS) {
            List<AudioTrack> tracks = config.getAudioTracks();
            // Audio choices come only from the config, not from the player. At least two tracks
            // are needed, and the active track is marked selected.
            if (tracks.size() >= 2) {
                List<PlaybackSettingsVariant> variants = new ArrayList<>();
                for (AudioTrack audioTrack : config.getAudioTracks()) {
                    PlaybackSettingsVariant variant = PlaybackSettingsVariant.fromAudioTrack(audioTrack);
                    variants.add(variant);
                }
                result = new PlaybackSettingsChangeRequest(
                        CHANGE_AUDIOTRACK, R.string.player_select_audio_track, variants
                );
            }
        }

        return result;
    }


    public static PlaybackSettingsChangeRequest changeSubtitles(VideoPlayer videoPlayer, PlaybackConfig config) {
        PlaybackSettingsChangeRequest result = null;

        if (videoPlayer != null && config != null && config.getMediaFormat() == PlayerUtils.TYPE_HLS) {

            List<Subtitle> subtitles = config.getSubtitles();
            // Any config subtitle is enough to build a request; the player's track count only
            // limits the list.
            if (!subtitles.isEmpty()) {

                // Track group 2 is queried for subtitles.
                int subtitlesCount = videoPlayer.getTrackCount(2);
                int currentSubtitle = videoPlayer.getSelectedTrack(2);

                List<PlaybackSettingsVariant> variants = new ArrayList<>();

                // The disable entry is always first and uses ExoPlayer.TRACK_DISABLED as its
                // index. A request is therefore returned even when the player reports no subtitle
                // tracks, holding only this entry.
                PlaybackSettingsVariant disableVariant = new PlaybackSettingsVariant(
                        ExoPlayer.TRACK_DISABLED, R.string.player_disable_subtitles, currentSubtitle == ExoPlayer.TRACK_DISABLED
                );
                variants.add(disableVariant);

                for (int i = 0; i < subtitlesCount && i < subtitles.size(); i++) {
                    // Player track i is titled by config subtitle i, so player tracks beyond the
                    // config's list are not offered.
                    PlaybackSettingsVariant subtitleVariant = new PlaybackSettingsVariant(
                            i, subtitles.get(i).getTitle(), currentSubtitle == i
                    );
                    variants.add(subtitleVariant);
                }

                result = new PlaybackSettingsChangeRequest(
                        CHANGE_SUBTITLES, R.string.player_select_subtitles, variants
                );
            }
        }

        return result;


    }


    /**
     * Pairs a format with its player track index, so the index survives the sort by bitrate.
     */
    private static class MediaFormatHolder {
        public final int trackIndex;
        public final MediaFormat format;

        public MediaFormatHolder(int trackIndex, MediaFormat format) {
            this.trackIndex = trackIndex;
            this.format = format;
        }
    }
}

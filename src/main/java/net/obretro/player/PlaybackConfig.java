/*
 * Wraps a VideoStream for the player, deriving the media format and DRM details once at
 * construction and adding per-session state: a position override and watch-stat info. Most getters
 * delegate straight to the wrapped stream, so its lists and selections are read from it on each
 * call rather than copied here. getPosition prefers the override unless it still holds the -1
 * sentinel. The parcel constructor and writeToParcel must keep the same field order (stream,
 * secure info, watch info, format, override) or values land in the wrong fields.
 */
package net.obretro.player;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import net.obretro.model.AudioTrack;
import net.obretro.model.Bitrate;
import net.obretro.model.Subtitle;
import net.obretro.model.VideoStream;
import net.obretro.model.WatchStatInfo;
import net.obretro.player.utils.PlayerUtils;

public class PlaybackConfig implements Parcelable {

    /**
     * Sentinel meaning no override; any other value, including 0, replaces the stream's own
     * position.
     */
    private static final long POSITION_OVERRIDE_UNSET = -1;

    public static final Parcelable.Creator<PlaybackConfig> CREATOR = new Creator<PlaybackConfig>() {
        @Override
        public PlaybackConfig createFromParcel(Parcel source) {
            return new PlaybackConfig(source);
        }

        @Override
        public PlaybackConfig[] newArray(int size) {
            return new PlaybackConfig[size];
        }
    };

    private final VideoStream stream;
    private final SecureInfo secureInfo;
    private final int mediaFormat;

    private long positionOverrideInMillis = POSITION_OVERRIDE_UNSET;
    private WatchStatInfo watchInfo;

    /**
     * Restores format and secure info from the parcel instead of recomputing them from the stream.
     */
    private PlaybackConfig(Parcel source) {
        stream = source.readParcelable(VideoStream.class.getClassLoader());
        secureInfo = source.readParcelable(SecureInfo.class.getClassLoader());
        watchInfo = source.readParcelable(WatchStatInfo.class.getClassLoader());
        mediaFormat = source.readInt();
        positionOverrideInMillis = source.readLong();
    }

    public PlaybackConfig(VideoStream stream) {
        this.stream = stream;

        mediaFormat = PlayerUtils.inferContentType(stream.getUri(), null);
        secureInfo = extractSecureInfo(stream);
    }

    public int getMediaFormat() {
        return mediaFormat;
    }

    public Uri getMediaUri() {
        return stream.getUri();
    }

    public boolean isWatchStatCompatible() {
        return stream.hasWatchStatUrl();
    }

    public String getWatchStatUrl() {
        return stream.getWatchStatUrl();
    }

    public int getId() {
        return stream.getId();
    }

    public boolean isLive() {
        return stream.isLive();
    }

    /**
     * Example: with an override of 0 this is false even if the stream reports 30000, since the
     * override wins in getPosition.
     */
    public boolean hasPosition() {
        return getPosition() > 0;
    }

    public long getPosition() {
        return isPositionOverrideSet() ? positionOverrideInMillis : stream.getPosition();
    }

    private boolean isPositionOverrideSet() {
        return positionOverrideInMillis != POSITION_OVERRIDE_UNSET;
    }

    /**
     * Passing -1 clears the override, because it equals the sentinel.
     */
    public void setPositionOverride(long positionInMillis) {
        this.positionOverrideInMillis = positionInMillis;
    }

    public WatchStatInfo getWatchInfo() {
        return watchInfo;
    }

    public void setWatchInfo(WatchStatInfo watchInfo) {
        this.watchInfo = watchInfo;
    }

    public List<Bitrate> getBitrates() {
        return stream.getBitrates();
    }

    public List<AudioTrack> getAudioTracks() {
        return stream.getAudioTracks();
    }

    public List<Subtitle> getSubtitles() {
        return stream.getSubtitles();
    }

    /**
     * True only when a recognised DRM type and a license server were both present when the info
     * was built.
     */
    public boolean isSecure() {
        return secureInfo != null;
    }

    public SecureInfo getSecureInfo() {
        return secureInfo;
    }

    public void selectAudioTrackByIndex(int audioTrackIndex) {
        stream.selectAudioTrackByIndex(audioTrackIndex);
    }

    /**
     * Returns the first track flagged active, or null when none is active or the list is empty.
     */
    public AudioTrack getActiveAudioTrack() {
        AudioTrack activeAudioTrack = null;
        for (AudioTrack audioTrack : stream.getAudioTracks()) {
            if (audioTrack.isActive()) {
                activeAudioTrack = audioTrack;
                break;
            }
        }

        return activeAudioTrack;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(stream, flags);
        dest.writeParcelable(secureInfo, flags);
        dest.writeParcelable(watchInfo, flags);
        dest.writeInt(mediaFormat);
        dest.writeLong(positionOverrideInMillis);
    }

    /**
     * SecureType.from gives null for an unrecognised or null DRM string, and a null license server
     * also yields null, so both must be present to get a SecureInfo.
     */
    private static SecureInfo extractSecureInfo(VideoStream stream) {
        SecureInfo result = null;

        SecureType type = SecureType.from(stream.drmType);
        if (type != null && stream.licenseServer != null) {
            result = new SecureInfo(type, stream.licenseServer);
        }

        return result;
    }
}

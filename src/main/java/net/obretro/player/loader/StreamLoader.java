/*
 * Contract for fetching a playable stream by id or PlaybackConfig under a chosen SecureType, with
 * the outcome reported through StreamLoaderEventListener as a stream or a numeric result code.
 */
package net.obretro.player.loader;

import android.content.Context;

import net.obretro.model.VideoStream;
import net.obretro.player.PlaybackConfig;
import net.obretro.player.SecureType;
import net.obretro.player.utils.Cleanable;

public interface StreamLoader extends Cleanable {

    /**
     * 0 means the stream passed its checks.
     */
    public static final int STREAM_LOADER_RESULT_OK = 0;

    /**
     * 100 covers a failed API request, while the 2xx codes report a stream whose URL was missing
     * or of an unaccepted type.
     */
    public static final int STREAM_LOADER_ERROR_API_FAILURE = 100;
    public static final int STREAM_LOADER_ERROR_MEDIA_MISSING = 201;
    public static final int STREAM_LOADER_ERROR_MEDIA_TYPE_UNSUPPORTED = 202;

    void setSecureType(SecureType secureType);

    void load(PlaybackConfig config, StreamLoaderEventListener listener);

    void load(int id, StreamLoaderEventListener listener);

    interface StreamLoaderEventListener {
        void onStreamLoaded(VideoStream stream);

        void onStreamFailed(int mediaId, int result);
    }

    interface StreamLoaderFactory {
        StreamLoader create(Context context);
    }
}

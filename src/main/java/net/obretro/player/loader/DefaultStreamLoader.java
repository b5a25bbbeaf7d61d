/*
 * Fetches a playable stream by media id and checks its URL before handing it on. load records the
 * id and listener, turns the configured SecureType into a DRM type string, and sends the request
 * through a callback built once in the constructor. The reply reaches handleStream, which runs
 * checkMedia and calls onStreamLoaded or onStreamFailed with a result code from StreamLoader.
 * Replies are reported with whatever mId and mListener hold when they arrive.
 */
package net.obretro.player.loader;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.model.VideoStream;
import net.obretro.player.PlaybackConfig;
import net.obretro.player.SecureType;

public class DefaultStreamLoader implements StreamLoader {
    /**
     * Used until setSecureType changes it; after setSecureType(null), load sends a null DRM type.
     */
    private static final SecureType DEFAULT_SECURE_TYPE = SecureType.WIDEVINE_MODULAR;

    private Context mContext;

    private int mId;
    private RequestCallback mCallback;
    private StreamLoaderEventListener mListener;

    private SecureType secureType = DEFAULT_SECURE_TYPE;

    public DefaultStreamLoader(Context context) {
        mContext = context;

        setupCallback();
    }

    @Override
    public void setSecureType(SecureType secureType) {
        this.secureType = secureType;
    }

    @Override
    public void load(PlaybackConfig config, StreamLoaderEventListener listener) {
        final int id = config.getId();

        load(id, listener);
    }

    @Override
    public void load(int id, StreamLoaderEventListener listener) {
        // Without a listener nothing is requested, and mId and mListener keep their earlier
        // values.
        if (listener == null) return;

        mId = id;
        mListener = listener;

        String secureType = null;
        if (this.secureType != null) {
            secureType = this.secureType.getDrmType();
        }

        final RequestManager requestManager = RequestManager.create(mContext, mCallback);
        requestManager.getStream(id, secureType);
    }

    @Override
    public void clean() {
        mId = -1;

        if (mCallback != null) {
            mCallback.detach();
            mCallback = null;
        }
        mListener = null;
        mContext = null;
    }

    private void setupCallback() {
        mCallback = new RequestCallback() {
            @Override
            public void onReceive(DataType requestType, Parcelable result) {
                final VideoStream stream = (VideoStream) result;
                handleStream(stream);
            }

            @Override
            public void onError(DataType requestType, int errorCode, String errorMessage) {
                if (mListener != null) {
                    // Every API error maps to STREAM_LOADER_ERROR_API_FAILURE; the errorCode and
                    // errorMessage are not passed on.
                    mListener.onStreamFailed(mId, STREAM_LOADER_ERROR_API_FAILURE);
                }
            }
        };
    }

    private void handleStream(VideoStream stream) {
        if (mListener != null) {
            final int checkResult = checkMedia(stream);

            if (checkResult == STREAM_LOADER_RESULT_OK) {
                mListener.onStreamLoaded(stream);
            } else {
                mListener.onStreamFailed(mId, checkResult);
            }
        }
    }

    /**
     * Accepts only URLs that name a DASH manifest or an HLS playlist anywhere in the lowercased
     * string. A URL ending in /Manifest.MPD?t=1 passes, while one ending in video.mp4 gives
     * STREAM_LOADER_ERROR_MEDIA_TYPE_UNSUPPORTED.
     */
    private static int checkMedia(final VideoStream stream) {
        int result;

        final String media = stream.getUrl();
        // TextUtils.isEmpty treats both null and an empty URL as missing, giving
        // STREAM_LOADER_ERROR_MEDIA_MISSING.
        if (!TextUtils.isEmpty(media)) {
            // Locale.ROOT keeps the lowercasing independent of the device language.
            final String tmpMedia = media.toLowerCase(Locale.ROOT);
            if (tmpMedia.contains("manifest.mpd") || tmpMedia.contains("playlist.m3u8")) {
                result = STREAM_LOADER_RESULT_OK;
            } else {
                result = STREAM_LOADER_ERROR_MEDIA_TYPE_UNSUPPORTED;
            }
        } else {
            result = STREAM_LOADER_ERROR_MEDIA_MISSING;
        }

        return result;
    }

    public static class Factory implements StreamLoaderFactory {
        @Override
        public StreamLoader create(Context context) {
            return new DefaultStreamLoader(context);
        }
    }
}

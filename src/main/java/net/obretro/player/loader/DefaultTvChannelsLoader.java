/*
 * Requests the full list of TV channels and forwards the parsed TvChannelsList, or a failure, to
 * the listener set by the latest load. The callback is built once in the constructor and reused by
 * every load. clean detaches it and drops the listener and context, after which mListener is null
 * and neither callback path calls out.
 */
package net.obretro.player.loader;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.model.TvChannelsList;

public class DefaultTvChannelsLoader implements TvChannelsLoader {
    private Context mContext;

    private RequestCallback mCallback;
    private TvChannelsLoaderListener mListener;

    public DefaultTvChannelsLoader(Context context) {
        mContext = context;

        setupCallback();
    }

    private void setupCallback() {
        mCallback = new RequestCallback() {
            @Override
            public void onReceive(DataType requestType, Parcelable result, Bundle extras) {
                // The cast assumes the channel request replies with a TvChannelsList.
                final TvChannelsList data = (TvChannelsList) result;

                if (mListener != null) {
                    mListener.onTvChannelsLoaded(data);
                }
            }

            @Override
            public void onError(DataType requestType, int errorCode, String errorMessage, Bundle extras) {
                if (mListener != null) {
                    // Errors are reported with code 0; the API's errorCode is not forwarded.
                    mListener.onTvChannelsFailed(0);
                }
            }
        };
    }

    @Override
    public void load(TvChannelsLoaderListener listener) {
        // Only the latest listener is kept, so a reply to an earlier load also goes to it.
        mListener = listener;

        final RequestManager requestManager = RequestManager.create(mContext, mCallback);
        requestManager.getTvChannels();
    }

    @Override
    public void clean() {
        if (mCallback != null) {
            mCallback.detach();
            mCallback = null;
        }
        mListener = null;
        mContext = null;
    }

    public static class Factory implements TvChannelsLoaderFactory {
        @Override
        public TvChannelsLoader create(Context context) {
            return new DefaultTvChannelsLoader(context);
        }
    }
}

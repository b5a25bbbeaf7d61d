/*
 * Wraps DefaultTvChannelsLoader. load stores the caller's listener and starts a new default loader
 * with an internal wrapping listener. On success the wrapper adds the test channels through
 * FakeTvChannelHelper.addFakeData and then forwards the list; failures are forwarded unchanged.
 * Once clean has cleared the caller's listener, late callbacks are dropped.
 */
package net.obretro.player.tv.fake;

import android.content.Context;

import net.obretro.model.TvChannelsList;
import net.obretro.player.loader.DefaultTvChannelsLoader;
import net.obretro.player.loader.TvChannelsLoader;

public class FakeTvChannelsLoader implements TvChannelsLoader {

    private Context mContext;
    private DefaultTvChannelsLoader mDefaultTvChannelsLoader;
    private TvChannelsLoaderListener mListener;

    /**
     * Sits between the default loader and the caller so the loaded list can be changed before the
     * caller sees it.
     */
    private TvChannelsLoaderListener mWrappingListener = new TvChannelsLoaderListener() {

        @Override
        public void onTvChannelsLoaded(TvChannelsList channelsList) {

            if (mListener != null) {
                // The fake channels are added only when a listener is still set, so after clean
                // the list is left untouched.
                FakeTvChannelHelper.addFakeData(channelsList);
                mListener.onTvChannelsLoaded(channelsList);
            }
        }

        @Override
        public void onTvChannelsFailed(int errorCode) {

            if (mListener != null) {
                mListener.onTvChannelsFailed(errorCode);
            }
        }
    };

    public FakeTvChannelsLoader(Context context) {

        mContext = context;
    }

    @Override
    public void load(TvChannelsLoaderListener listener) {

        mListener = listener;
        // A new delegate is created on each load.
        mDefaultTvChannelsLoader = new DefaultTvChannelsLoader(mContext);
        mDefaultTvChannelsLoader.load(mWrappingListener);
    }

    @Override
    public void clean() {

        // Cleaning the delegate and clearing mListener both stop results from reaching the caller
        // after clean.
        if (mDefaultTvChannelsLoader != null) {
            mDefaultTvChannelsLoader.clean();
        }

        mListener = null;
        mContext = null;
    }

    /**
     * Lets the loader framework obtain this loader through TvChannelsLoaderFactory.
     */
    public static class Factory implements TvChannelsLoaderFactory {

        @Override
        public TvChannelsLoader create(Context context) {
            return new FakeTvChannelsLoader(context);
        }
    }
}

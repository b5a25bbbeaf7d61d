/*
 * Contract for fetching the TV channel list, with a listener for the loaded TvChannelsList or an
 * error code and a factory that builds loaders from a Context.
 */
package net.obretro.player.loader;

import android.content.Context;

import net.obretro.model.TvChannelsList;
import net.obretro.player.utils.Cleanable;

public interface TvChannelsLoader extends Cleanable {
    void load(TvChannelsLoaderListener listener);

    interface TvChannelsLoaderListener {
        void onTvChannelsLoaded(TvChannelsList data);

        void onTvChannelsFailed(int errorCode);
    }

    interface TvChannelsLoaderFactory {
        TvChannelsLoader create(Context context);
    }
}

/*
 * Contract for loading today's schedule of a channel, where success reports only the channel and
 * failure reports an error code.
 */
package net.obretro.player.loader;

import net.obretro.model.TvChannel;
import net.obretro.player.utils.Cleanable;

public interface TodayScheduleLoader extends Cleanable {
    void load(TvChannel channel, TodayScheduleLoaderListener listener);

    TvChannel getChannel();

    interface TodayScheduleLoaderListener {
        void onTodayScheduleLoaded(TvChannel channel);

        void onTodayScheduleFailed(int errorCode);
    }
}

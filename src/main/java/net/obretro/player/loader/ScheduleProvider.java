/*
 * Contract for looking up the program on air on a channel, with results delivered through
 * ScheduleProviderListener and instances built by a Factory from a Context. Each provider is
 * Cleanable and is released through clean.
 */
package net.obretro.player.loader;

import android.content.Context;

import net.obretro.model.TvChannel;
import net.obretro.player.utils.Cleanable;
import net.obretro.player.utils.ExpiringTvProgram;

public interface ScheduleProvider extends Cleanable {

    void getCurrentProgram(TvChannel channel, ScheduleProviderListener listener);

    interface ScheduleProviderListener {
        void onProgramLoaded(TvChannel channel, ExpiringTvProgram program);

        void onProgramFailed(TvChannel channel, int result);
    }

    interface Factory {
        ScheduleProvider create(Context context);
    }
}

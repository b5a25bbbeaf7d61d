/*
 * A WatchStatHelper that does nothing. It is returned when statistics are off or no config is
 * given. Every callback is empty and getInfo returns null.
 */
package net.obretro.player.utils;

import net.obretro.model.WatchStatInfo;

public class DummyWatchStatHelper implements WatchStatHelper {
    @Override
    public void attach(@SuppressWarnings("UnusedParameters") PlaybackObservable o) {
    }

    @Override
    public void detach() {
    }

    @Override
    public WatchStatInfo getInfo() {
        return null;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onExoPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }
}

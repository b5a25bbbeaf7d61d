/*
 * Contract for gathering watch statistics from an attached playback source that reports playing
 * state and position, plus lifecycle and player-state callbacks.
 */
package net.obretro.player.utils;

import net.obretro.model.WatchStatInfo;

public interface WatchStatHelper {
    void attach(PlaybackObservable playerEngine);
    void detach();

    void onStart();
    void onStop();

    WatchStatInfo getInfo();
    void onExoPlayerStateChanged(boolean playWhenReady, int playbackState);

    interface PlaybackObservable {
        boolean isPlaying();
        long getPosition();
    }
}

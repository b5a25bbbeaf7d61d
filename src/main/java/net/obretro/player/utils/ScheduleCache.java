/*
 * Keeps one merged program list per EPG channel id in a process-wide singleton. It merges each
 * incoming channel schedule into what is already stored, and answers what is airing now for a TV
 * channel looked up by its external id.
 */
package net.obretro.player.utils;

import android.util.SparseArray;

import java.util.List;

import net.obretro.model.TvChannel;
import net.obretro.model.epg.EpgChannel;
import net.obretro.model.epg.EpgProgram;

public class ScheduleCache {
    private static ScheduleCache sInstance;
    private final SparseArray<List<EpgProgram>> mData = new SparseArray<>();

    ScheduleCache() {

    }

    public static ScheduleCache getInstance() {
        if (sInstance == null) {
            sInstance = new ScheduleCache();
        }

        return sInstance;
    }

    public void put(List<EpgChannel> channels) {
        for (EpgChannel channel: channels) {
            put(channel);
        }
    }

    public void put(EpgChannel channel) {
        int epgId = channel.getExternalId();

        List<EpgProgram> cached = mData.get(epgId);
        List<EpgProgram> update = channel.getPrograms();

        // cached is null the first time an id is seen; merge skips null chunks, so the first put
        // only sorts and gap-fills the update.
        List<EpgProgram> merged = ScheduleHelper.merge(cached, update);
        mData.put(epgId, merged);
    }

    public ExpiringTvProgram getCurrentProgram(TvChannel channel) {
        List<EpgProgram> cached = mData.get(channel.getExternalId());

        ExpiringTvProgram program;
        if (cached == null) {
            program = null;
        } else {
            long now = System.currentTimeMillis();
            // Passing true prunes ended programs from the stored list itself.
            program = ScheduleHelper.findExpiringProgram(cached, now, true);
        }

        return program;
    }

    public void clear() {
        mData.clear();
    }
}

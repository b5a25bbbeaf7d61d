/*
 * Generates a fake schedule of 24 episodes, one per hour starting at midnight of the anchor's day.
 * Each episode ends its listed number of seconds after its start. The anchor comes from create()
 * as the current time, or is passed to create(long). It is kept in a field that
 * createDateWithOffset reads.
 */
package net.obretro.player.tv.fake;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.obretro.model.epg.EpgProgram;

class FakeChannelWithEpisodesScheduleMaker implements ScheduleMaker {

    /**
     * %d is filled with the one-based episode number.
     */
    private static final String PROGRAM_TITLE_TEMPLATE = "Крапленый. Серия %d";
    /**
     * Indexed in parallel with EPISODE_DURATIONS. The loop runs over this array's length, so the
     * durations array must be at least as long.
     */
    private static final int[] EPISODE_IDS = {
            1046131, 1046141, 1046151, 1046161,
            1046171, 1046181, 1046191, 1046201,
            1046211, 1046221, 1046231, 1046241,
            1046251, 1046261, 1046271, 1046281,
            1046291, 1046301, 1046311, 1046321,
            1046331, 1046341, 1046351, 1046361
    };
    /**
     * Durations are in seconds and all are under 3600; the longest, 2817, is 46:57. Each episode
     * therefore ends before the next one starts.
     */
    private static final int[] EPISODE_DURATIONS = {
            2742, 2743, 2770, 2753,
            2743, 2755, 2817, 2796,
            2813, 2794, 2746, 2751,
            2756, 2774, 2760, 2759,
            2803, 2797, 2774, 2816,
            2748, 2759, 2742, 2783,
    };
    private static final int EXTERNAL_ID_BASE = 300;

    private long anchorTimeInMillis;

    @Override
    public List<EpgProgram> create() {
        anchorTimeInMillis = System.currentTimeMillis();
        return createInternal();
    }

    @Override
    public List<EpgProgram> create(long anchorTimeInMillis) {
        this.anchorTimeInMillis = anchorTimeInMillis;
        return createInternal();
    }

    private List<EpgProgram> createInternal() {
        List<EpgProgram> programs = new ArrayList<>();

        for (int i = 0; i < EPISODE_IDS.length; ++i) {
            EpgProgram program = new EpgProgram.Builder()
                    .title(String.format(PROGRAM_TITLE_TEMPLATE, i + 1))
                    .externalId(EXTERNAL_ID_BASE + 13)
                    .objectId(EPISODE_IDS[i])
                    .start(createDateWithOffset(i, 0, 0))
                    .end(  createDateWithOffset(0, 0, i * 60 * 60 + EPISODE_DURATIONS[i]))
                    .build();
            programs.add(program);
        }

        return programs;
    }

    private Date createDateWithOffset(int hours, int minutes, int seconds) {
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(anchorTimeInMillis);
        today.set(Calendar.HOUR_OF_DAY, hours);
        today.set(Calendar.MINUTE, minutes);
        today.set(Calendar.SECOND, seconds);
        today.set(Calendar.MILLISECOND, 0);

        return today.getTime();
    }

}

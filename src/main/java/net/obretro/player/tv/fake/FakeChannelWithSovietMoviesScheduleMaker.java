/*
 * Builds a fixed fake EPG of 13 films, each placed at clock times relative to midnight of the
 * anchor's day. The anchor is the current time for create() or the argument for create(long), and
 * is stored in the field that createDateWithOffset reads. The first film runs 00:55–02:13. The
 * schedule then resumes at 09:00 and runs past midnight into the next day. The last entry repeats
 * the first film one day later.
 */
package net.obretro.player.tv.fake;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.obretro.model.epg.EpgProgram;

class FakeChannelWithSovietMoviesScheduleMaker implements ScheduleMaker {

    /**
     * External ids run from base + 1 to base + 13, i.e. 201 to 213.
     */
    private static final int EXTERNAL_ID_BASE = 200;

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

        // This early entry has no neighbours. Nothing is scheduled between 02:13 and 09:00.
        programs.add(new EpgProgram.Builder()
                .title("Земля")
                .externalId(EXTERNAL_ID_BASE + 1)
                .objectId(14868)
                .start(createDateWithOffset( 0, 55, 0))
                .end(createDateWithOffset( 2, 13, 0))
                .build());

        programs.add(new EpgProgram.Builder()
                .title("Мимино")
                .externalId(EXTERNAL_ID_BASE + 2)
                .objectId(1360291)
                .start(createDateWithOffset( 9, 0, 0))
                .end(createDateWithOffset(10, 31, 8))
                .build());

        programs.add(new EpgProgram.Builder()
                .title("Баня")
                .externalId(EXTERNAL_ID_BASE + 3)
                .objectId(22108)
                .start(createDateWithOffset(10, 35, 0))
                .end(createDateWithOffset(11, 25, 47))
                .build());

        programs.add(new EpgProgram.Builder()
                .title("Я шагаю по Москве")
                .externalId(EXTERNAL_ID_BASE + 4)
                .objectId(1362851)
                .start(createDateWithOffset(11, 30, 0))
                .end(createDateWithOffset(12, 43, 24))
                .build());

        programs.add(new EpgProgram.Builder()
                .title("Табор уходит в небо")
                .externalId(EXTERNAL_ID_BASE + 5)
                .objectId(1363071)
                .start(createDateWithOffset(12, 45, 0))
                .end(createDateWithOffset(14, 20, 45))
                .build());

        programs.add(new EpgProgram.Builder()
                .title("Калина красная")
                .externalId(EXTERNAL_ID_BASE + 6)
                .objectId(1370451)
                .start(createDateWithOffset(14, 25, 0))
                .end(createDateWithOffset(16, 6, 54))
                .build());

        programs.add(new EpgProgram.Builder()
                .title("Тени забытых предков")
                .externalId(EXTERNAL_ID_BASE + 7)
                .objectId(15333)
                .start(createDateWithOffset(16, 10, 0))
                .end(  createDateWithOffset(17, 41, 30))
                .build());

        programs.add(new EpgProgram.Builder()
                .title("Белая птица с черной отметиной")
                .externalId(EXTERNAL_ID_BASE + 8)
                .objectId(12921)
                .start(createDateWithOffset(17, 45, 0))
                .end(  createDateWithOffset(19, 17, 33))
                .build());

        programs.add(new EpgProgram.Builder()
                .title("Москва слезам не верит")
                .externalId(EXTERNAL_ID_BASE + 9)
                .objectId(1360181)
                .start(createDateWithOffset(19, 20, 0))
                .end(  createDateWithOffset(21, 42, 15))
                .build());

        programs.add(new EpgProgram.Builder()
                .title("Одиннадцатый")
                .externalId(EXTERNAL_ID_BASE + 10)
                .objectId(15369)
                .start(createDateWithOffset(21, 45, 0))
                .end(  createDateWithOffset(22, 37, 49))
                .build());

        programs.add(new EpgProgram.Builder()
                .title("Человек с киноаппаратом")
                .externalId(EXTERNAL_ID_BASE + 11)
                .objectId(17806)
                .start(createDateWithOffset(22, 40, 0))
                .end(  createDateWithOffset(23, 43, 39))
                .build());

        // Hour 24 goes past the day. A lenient Calendar rolls it over, so this entry ends at
        // 00:50:01 on the next day.
        programs.add(new EpgProgram.Builder()
                .title("Симфония Донбасса")
                .externalId(EXTERNAL_ID_BASE + 12)
                .objectId(17286)
                .start(createDateWithOffset(23, 45, 0))
                .end(  createDateWithOffset(24, 50, 1))
                .build());

        // This entry repeats the first one's object id and times, shifted by exactly one day: (24,
        // 55) to (26, 13) is 00:55–02:13 on the next day. It has its own external id, 213.
        programs.add(new EpgProgram.Builder()
                .title("Земля")
                .externalId(EXTERNAL_ID_BASE + 13)
                .objectId(14868)
                .start(createDateWithOffset(24, 55, 0))
                .end(  createDateWithOffset(26, 13, 0))
                .build());


        return programs;
    }

    /**
     * Replaces the time of day on the anchor's date in the default time zone. Values past 23 hours
     * carry into the following day. For example, (26, 13, 0) yields 02:13:00 on the day after the
     * anchor.
     */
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

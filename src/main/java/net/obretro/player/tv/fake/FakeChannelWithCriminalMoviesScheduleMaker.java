/*
 * Builds a fixed fake one-day EPG of 13 programs, each pinned to a clock time on the calendar day
 * of an anchor time. create() anchors on the current time and create(long) on a given one. Both
 * store the anchor in a field that createDateWithOffset reads, so the anchor must be set before
 * createInternal runs. Four back-to-back episodes fill 00:00–03:00. No entries cover 03:00–09:00.
 * Films with short gaps then run from 09:00 to 21:11:57.
 */
package net.obretro.player.tv.fake;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.obretro.model.epg.EpgProgram;

class FakeChannelWithCriminalMoviesScheduleMaker implements ScheduleMaker {

    /**
     * External ids run from base + 1 to base + 13, i.e. 301 to 313.
     */
    private static final int EXTERNAL_ID_BASE = 300;

    /**
     * Only the date part of the anchor matters; createDateWithOffset overwrites hours, minutes,
     * seconds and milliseconds.
     */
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

        // The first four entries are contiguous: each end equals the next start, at 45-minute
        // steps up to 03:00.
        programs.add(new EpgProgram.Builder()
                .title("Легенды о Круге. Серия 1")
                .externalId(EXTERNAL_ID_BASE + 1)
                .objectId(1207671)
                .start(createDateWithOffset( 0,   0, 0))
                .end(  createDateWithOffset( 0,  45, 0))
                .build());

        programs.add(new EpgProgram.Builder()
                .title("Легенды о Круге. Серия 2")
                .externalId(EXTERNAL_ID_BASE + 2)
                .objectId(1207681)
                .start(createDateWithOffset( 0,  45, 0))
                .end(  createDateWithOffset( 1,  30, 0))
                .build());

        programs.add(new EpgProgram.Builder()
                .title("Легенды о Круге. Серия 3")
                .externalId(EXTERNAL_ID_BASE + 3)
                .objectId(1207691)
                .start(createDateWithOffset( 1,  30, 0))
                .end(  createDateWithOffset( 2,  15, 0))
                .build());

        programs.add(new EpgProgram.Builder()
                .title("Легенды о Круге. Серия 4")
                .externalId(EXTERNAL_ID_BASE + 4)
                .objectId(1207701)
                .start(createDateWithOffset( 2,  15, 0))
                .end(  createDateWithOffset( 3,  0, 0))
                .build());

        // This starts the daytime block after the six-hour stretch with no entries. Later ends
        // carry exact seconds, and each following start is rounded up a few minutes.
        programs.add(new EpgProgram.Builder()
                .title("Инспектор ГАИ")
                .externalId(EXTERNAL_ID_BASE + 5)
                .objectId(4393)
                .start(createDateWithOffset( 9,  0, 0))
                .end(  createDateWithOffset(10, 15, 35))
                .build());

        programs.add(new EpgProgram.Builder()
                .title("Холодное лето пятьдесят третьего")
                .externalId(EXTERNAL_ID_BASE + 6)
                .objectId(1362941)
                .start(createDateWithOffset(10, 20, 0))
                .end(  createDateWithOffset(11, 55, 58))
                .build());

        programs.add(new EpgProgram.Builder()
                .title("Интердевочка. Серия 1")
                .externalId(EXTERNAL_ID_BASE + 7)
                .objectId(1491461)
                .start(createDateWithOffset(12, 0, 0))
                .end(  createDateWithOffset(13, 25, 54))
                .build());

        programs.add(new EpgProgram.Builder()
                .title("Интердевочка. Серия 2")
                .externalId(EXTERNAL_ID_BASE + 8)
                .objectId(1491471)
                .start(createDateWithOffset(13, 30, 0))
                .end(  createDateWithOffset(14, 26, 46))
                .build());

        programs.add(new EpgProgram.Builder()
                .title("Катала")
                .externalId(EXTERNAL_ID_BASE + 9)
                .objectId(1370431)
                .start(createDateWithOffset(14, 30, 0))
                .end(  createDateWithOffset(15, 45, 9))
                .build());

        programs.add(new EpgProgram.Builder()
                .title("Беспредел")
                .externalId(EXTERNAL_ID_BASE + 10)
                .objectId(1372541)
                .start(createDateWithOffset(15, 50, 0))
                .end(  createDateWithOffset(17, 26, 25))
                .build());

        programs.add(new EpgProgram.Builder()
                .title("По прозвищу Зверь")
                .externalId(EXTERNAL_ID_BASE + 11)
                .objectId(1363931)
                .start(createDateWithOffset(17, 30, 0))
                .end(  createDateWithOffset(18, 53, 30))
                .build());

        programs.add(new EpgProgram.Builder()
                .title("Колесо любви")
                .externalId(EXTERNAL_ID_BASE + 12)
                .objectId(7550)
                .start(createDateWithOffset(18, 55, 0))
                .end(  createDateWithOffset(20, 18, 35))
                .build());

        programs.add(new EpgProgram.Builder()
                .title("Тюрьма для кума")
                .externalId(EXTERNAL_ID_BASE + 13)
                .objectId(1710141)
                .start(createDateWithOffset(20, 20, 0))
                .end(  createDateWithOffset(21, 11, 57))
                .build());


        return programs;
    }

    /**
     * Takes the anchor's day in the default time zone and replaces the time of day. For example,
     * an anchor at 14:07:33.250 with (10, 15, 35) yields 10:15:35.000 on the same day.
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

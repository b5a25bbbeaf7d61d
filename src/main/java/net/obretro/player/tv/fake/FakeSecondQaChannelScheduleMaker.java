/*
 * Builds a fake schedule that repeats a two-program block every five minutes across the whole
 * anchor day. createInternal runs 288 blocks and raises currentOffsetInMinutes by 5 after each
 * one. The date helper puts the whole minute offset into the MINUTE field and lets the lenient
 * default Calendar carry it into hours. As in the first QA maker, the dates depend on fields that
 * create sets.
 */
package net.obretro.player.tv.fake;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.obretro.model.epg.EpgProgram;

public class FakeSecondQaChannelScheduleMaker implements ScheduleMaker {

    /**
     * The first entry of a block gets 501 and the second gets 503.
     */
    private static final int EXTERNAL_ID_BASE = 500;

    private long anchorTimeInMillis;
    private int startHour;
    private int currentOffsetInMinutes;

    @Override
    public List<EpgProgram> create() {

        // Anchors to today in the default time zone; the time of day is always overwritten.
        anchorTimeInMillis = System.currentTimeMillis();
        return createInternal();
    }

    @Override
    public List<EpgProgram> create(long anchorTimeInMillis) {

        this.anchorTimeInMillis = anchorTimeInMillis;
        return createInternal();
    }

    private List<EpgProgram> createInternal() {

        // startHour stays 0, so the hour of each program comes only from the minute offset
        // carrying over.
        startHour = 0;
        currentOffsetInMinutes = 0;

        List<EpgProgram> programs = new ArrayList<EpgProgram>();

        // (24 * 60) / 5 = 288 blocks, starting at 00:00, 00:05 … 23:55.
        int chunks = (24 * 60) / 5;
        for (int i = 0; i < chunks; i++) {
            List<EpgProgram> chunkPrograms = createChunk();
            programs.addAll(chunkPrograms);
            currentOffsetInMinutes += 5;
        }

        return programs;
    }

    private List<EpgProgram> createChunk() {

        List<EpgProgram> programs = new ArrayList<EpgProgram>();

        int id = EXTERNAL_ID_BASE;

        programs.add(buildProgram("Котобудильник", 1264941, ++id, createDateWithOffset("00:00:00"), createDateWithOffset("00:01:55")));
        // id += 2 moves the id from 501 to 503, so each block uses 501 and 503.
        programs.add(buildProgram("Вместо обеда", 1264961, id += 2, createDateWithOffset("00:02:00"), createDateWithOffset("00:04:50")));

        return programs;
    }

    private EpgProgram buildProgram(String title, int objectId, int externalId, Date start, Date end) {

        return new EpgProgram.Builder().title(title).objectId(objectId).externalId(externalId).start(start).end(end).build();
    }

    private Date createDateWithOffset(int offsetHours, int offsetMinutes, int offsetSeconds) {

        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(anchorTimeInMillis);
        today.set(Calendar.HOUR_OF_DAY, startHour + offsetHours);
        // Example: block 13 has an offset of 65; "00:02:00" sets MINUTE to 67, which Calendar
        // rolls into 01:07:00. The last block (offset 1435) ends at minute 1439, which is 23:59:50
        // with the seconds.
        today.set(Calendar.MINUTE, currentOffsetInMinutes + offsetMinutes);
        today.set(Calendar.SECOND, offsetSeconds);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime();
    }

    private Date createDateWithOffset(String timeFormat) {

        String[] chunks = timeFormat.split(":");
        if (chunks.length < 3) {
            throw new IllegalStateException("Wrong format.");
        }

        int hours = Integer.parseInt(chunks[0]);
        int minutes = Integer.parseInt(chunks[1]);
        int seconds = Integer.parseInt(chunks[2]);

        return createDateWithOffset(hours, minutes, seconds);
    }
}

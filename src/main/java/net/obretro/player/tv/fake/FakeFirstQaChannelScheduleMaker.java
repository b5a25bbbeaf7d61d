/*
 * Builds a fixed fake EPG schedule on the calendar day of an anchor time. createInternal resets
 * the start time to 07:00 and the running hour offset, then appends the same 18-entry block eight
 * times, moving the offset 2 hours after each block. Every date comes from createDateWithOffset,
 * which reads the anchor, startHour, startMinute and currentOffsetInHours from fields. Those
 * fields therefore give meaningful dates only while a create call is running.
 */
package net.obretro.player.tv.fake;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.obretro.model.epg.EpgProgram;

public class FakeFirstQaChannelScheduleMaker implements ScheduleMaker {

    /**
     * ids are pre-incremented before use, so the first entry of a block gets 401.
     */
    private static final int EXTERNAL_ID_BASE = 400;
    /**
     * Only the date of the anchor matters, because hour, minute, second and millisecond are all
     * overwritten for each program.
     */
    private long anchorTimeInMillis;
    private int startHour;
    private int startMinute;
    /**
     * Added to HOUR_OF_DAY of every date in the current block: 0 for the first block, 14 for the
     * last.
     */
    private int currentOffsetInHours;

    @Override
    public List<EpgProgram> create() {

        // Anchors the schedule to the current day in the device's default time zone.
        anchorTimeInMillis = System.currentTimeMillis();
        return createInternal();
    }

    @Override
    public List<EpgProgram> create(long anchorTimeInMillis) {

        this.anchorTimeInMillis = anchorTimeInMillis;
        return createInternal();
    }

    private List<EpgProgram> createInternal() {

        startHour = 7;
        startMinute = 0;
        // Resetting here makes repeated create calls on the same instance produce the same layout,
        // not one shifted by the previous run's offset.
        currentOffsetInHours = 0;

        List<EpgProgram> programs = new ArrayList<EpgProgram>();

        // 24 / 3 = 8 blocks; with 2-hour steps they start at 07:00, 09:00 … 21:00, and the last
        // ends at 22:40:20.
        int chunks = 24 / 3;
        for (int i = 0; i < chunks; i++) {
            List<EpgProgram> chunkPrograms = createChunk();
            programs.addAll(chunkPrograms);
            currentOffsetInHours += 2;
        }

        return programs;
    }

    private List<EpgProgram> createChunk() {

        List<EpgProgram> programs = new ArrayList<EpgProgram>();

        // Reset for each block, so every block reuses the external ids 401 to 418.
        int id = EXTERNAL_ID_BASE;
        int objectId = 8138;
        String title = "Эксперимент";

        // Offsets are relative to the block start: in the first block this entry runs
        // 07:00:00–07:05:05.
        programs.add(buildProgram(title, objectId, ++id, createDateWithOffset("00:00:00"), createDateWithOffset("00:05:05")));
        programs.add(buildProgram("8 первых свиданий", 1673021, ++id, createDateWithOffset("00:15:00"), createDateWithOffset("00:20:19")));

        // This entry overlaps the next one (00:25:00–00:35:05 against 00:30:00–00:35:19), so at
        // some moments two programs are current.
        programs.add(buildProgram(title, objectId, ++id, createDateWithOffset("00:25:00"), createDateWithOffset("00:35:05")));
        programs.add(buildProgram("8 первых свиданий", 1673021, ++id, createDateWithOffset("00:30:00"), createDateWithOffset("00:35:19")));

        programs.add(buildProgram("Джо", 261811, ++id, createDateWithOffset("00:40:00"), createDateWithOffset("00:43:05")));
        programs.add(buildProgram("Убить гонца", 1065551, ++id, createDateWithOffset("00:43:06"), createDateWithOffset("00:48:05")));

        programs.add(buildProgram(title, objectId, ++id, createDateWithOffset("00:50:30"), createDateWithOffset("00:55:20")));
        programs.add(buildProgram("Брюс Всемогущий", 1003761, ++id, createDateWithOffset("00:55:20"), createDateWithOffset("00:58:20")));

        programs.add(buildProgram("Джо (1 серия)", 261831, ++id, createDateWithOffset("00:58:00"), createDateWithOffset("01:02:05")));
        programs.add(buildProgram("Лесной Патруль", 1240591, ++id, createDateWithOffset("01:02:06"), createDateWithOffset("01:07:05")));

        programs.add(buildProgram(title, objectId, ++id, createDateWithOffset("01:07:30"), createDateWithOffset("01:12:20")));
        programs.add(buildProgram("", 0, ++id, createDateWithOffset("01:12:30"), createDateWithOffset("01:15:20")));

        programs.add(buildProgram(title, objectId, ++id, createDateWithOffset("01:18:00"), createDateWithOffset("01:23:05")));
        programs.add(buildProgram("Клинч", 2049561, ++id, createDateWithOffset("01:23:06"), createDateWithOffset("01:25:05")));

        programs.add(buildProgram(title, objectId, ++id, createDateWithOffset("01:25:30"), createDateWithOffset("01:28:20")));
        programs.add(buildProgram("", 1000000000, ++id, createDateWithOffset("01:28:30"), createDateWithOffset("01:31:20")));

        programs.add(buildProgram("8 первых свиданий", 1673021, ++id, createDateWithOffset("01:31:30"), createDateWithOffset("01:35:20")));
        programs.add(buildProgram("1+1 (телеканал)", 1639111, ++id, createDateWithOffset("01:35:30"), createDateWithOffset("01:40:20")));

        return programs;
    }

    /**
     * Assembles an EpgProgram through its builder from the given fields unchanged.
     */
    private EpgProgram buildProgram(String title, int objectId, int externalId, Date start, Date end) {

        return new EpgProgram.Builder().title(title).objectId(objectId).externalId(externalId).start(start).end(end).build();
    }

    private Date createDateWithOffset(int offsetHours, int offsetMinutes, int offsetSeconds) {

        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(anchorTimeInMillis);
        // Example: in the third block (offset 4), "01:07:30" sets hour 7 + 1 + 4 = 12, minute 7
        // and second 30, giving 12:07:30 on the anchor's date.
        today.set(Calendar.HOUR_OF_DAY, startHour + offsetHours + currentOffsetInHours);
        today.set(Calendar.MINUTE, startMinute + offsetMinutes);
        today.set(Calendar.SECOND, offsetSeconds);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime();
    }

    /**
     * Parses "HH:MM:SS". Fewer than three parts throws IllegalStateException, a non-numeric part
     * throws NumberFormatException, and any parts beyond three are ignored.
     */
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

/*
 * Builds and queries ordered EPG schedules. merge combines program lists into one deduplicated
 * list sorted by start time, trims each program that runs into the next, and inserts gap entries
 * wherever a second or more is uncovered. findExpiringProgram then finds the program at a given
 * time and when that answer stops being valid. A separate helper keeps only the EPG channels whose
 * matching TV channel is not VOD.
 */
package net.obretro.player.utils;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.obretro.model.TvChannel;
import net.obretro.model.TvChannelsList;
import net.obretro.model.epg.EpgChannel;
import net.obretro.model.epg.EpgProgram;

public class ScheduleHelper {
    // 1 second
    private static final long GAM_MINIMAL_LENGTH_IN_MILLIS = 1000L;

    private static Comparator<EpgProgram> EPG_PROGRAM_START_DATE_COMPARATOR = new Comparator<EpgProgram>() {
        @Override
        public int compare(EpgProgram lhs, EpgProgram rhs) {
            return Long.compare(lhs.getStartDate().getTime(), rhs.getStartDate().getTime());
        }
    };

    /**
     * The steps run in this order because deduplication loses ordering, trimming needs sorted
     * neighbours, and gap detection needs trimmed ends. With no chunks an empty list is returned.
     */
    public static List<EpgProgram> merge(List<EpgProgram>... chunks) {
        List<EpgProgram> result = new ArrayList<>();

        if (chunks.length == 0) {
            return result;
        }

        mergeChunks(result, chunks);

        sortByStartDate(result);

        adjustBounds(result);

        fillGaps(result);

        return result;
    }

    private static List<EpgProgram> mergeChunks(List<EpgProgram> dest, List<EpgProgram>[] chunks) {
        // Duplicates are dropped according to EpgProgram's equals and hashCode; the set's
        // iteration order is arbitrary, hence the later sort.
        Set<EpgProgram> unique = new HashSet<>();

        for (List<EpgProgram> chunk : chunks) {
            // skip null entries
            if (chunk == null) {
                continue;
            }

            unique.addAll(chunk);
        }

        // guarantee that the destination is not null
        List<EpgProgram> list;

        if (dest != null) {
            list = dest;
        } else {
            list = new ArrayList<>();
        }

        list.addAll(unique);

        return list;
    }

    private static void sortByStartDate(List<EpgProgram> programs) {
        Collections.sort(programs, EPG_PROGRAM_START_DATE_COMPARATOR);
    }

    private static void adjustBounds(List<EpgProgram> programs) {
        for (int i = 0; i < programs.size() - 1; i++) {
            EpgProgram current = programs.get(i);
            EpgProgram next = programs.get(i + 1);

            // Programs are changed in place. Example: A 10:00-11:00 followed by B 10:30-11:30
            // leaves A ending at 10:30.
            if (current.getEndDate().getTime() > next.getStartDate().getTime()) {
                current.setEndDate(new Date(next.getStartDate().getTime()));
            }
        }
    }

    private static void fillGaps(List<EpgProgram> programs) {
        // The bound re-reads size on each pass because insertions grow the list.
        for (int currentIndex = 0; currentIndex < programs.size() - 1; currentIndex++) {
            EpgProgram current = programs.get(currentIndex);
            EpgProgram next = programs.get(currentIndex + 1);

            if (isGaplessProgramPair(current, next)) {
                continue;
            }

            // Example: current ends at 1,000 ms and next starts at 5,000 ms, so a gap covering
            // 1,000-5,000 is inserted between them.
            programs.add(currentIndex + 1, createGap(current, next));

            // we added gap, skip it
            currentIndex++;
        }
    }

    private static boolean isGaplessProgramPair(
            EpgProgram current, EpgProgram next
    ) {
        return next.getStartDate().getTime() - current.getEndDate().getTime() < GAM_MINIMAL_LENGTH_IN_MILLIS;
    }

    private static EpgProgram createGap(
            EpgProgram current, EpgProgram next
    ) {
        return EpgProgram.createEpgGap(
                current.getEndDate().getTime(),
                next.getStartDate().getTime()
        );
    }

    public static ExpiringTvProgram findExpiringProgram(List<EpgProgram> programs, long targetTimeInMillis, boolean sanitize) {
        // Removal mutates the caller's list, so a cached schedule shrinks as time passes.
        if (sanitize) {
            removeStalePrograms(programs, targetTimeInMillis);
        }

        int currentProgramIndex = -1;
        int upcomingProgramIndex = -1;

        for(int i = 0; i < programs.size(); i++) {
            EpgProgram program = programs.get(i);

            Date start = program.getStartDate();
            Date end = program.getEndDate();

            // Start is inclusive and end exclusive. The scan stops at the first program containing
            // the time, or at the first one starting at or after it, which in a sorted list is the
            // nearest upcoming one.
            if (targetTimeInMillis >= start.getTime() && targetTimeInMillis < end.getTime()) {
                // hit - remember index and exit
                currentProgramIndex = i;
                break;
            }

            if (upcomingProgramIndex == -1
                    && start.getTime() >= targetTimeInMillis) {
                // hit - remember the closest upcoming
                upcomingProgramIndex = i;
                break;
            }
        }

        ExpiringTvProgram program;
        if (currentProgramIndex != -1) {
            program = calculateExpiration(programs, currentProgramIndex);
        } else if (upcomingProgramIndex != -1) {
            // When the time falls before a program begins, a synthetic gap from that time to the
            // program's start is returned and expires when the program starts. With no current or
            // upcoming program the result is null.
            long expires = programs.get(upcomingProgramIndex).getStartDate().getTime();
            EpgProgram gap = EpgProgram.createEpgGap(targetTimeInMillis, expires);
            program = new ExpiringTvProgram(gap, expires);
        } else {
            program = null;
        }

        return program;
    }

    private static ExpiringTvProgram calculateExpiration(List<EpgProgram> programs, int targetIndex) {
        EpgProgram target = programs.get(targetIndex);

        long expires;
        // A program expires when the next one starts, or at its own end when nothing follows.
        if (isLastAvailableProgram(programs, targetIndex)) {
            expires = target.getEndDate().getTime();
        } else {
            EpgProgram next = programs.get(targetIndex + 1);
            expires = next.getStartDate().getTime();
        }

        return new ExpiringTvProgram(target, expires);
    }

    private static boolean isLastAvailableProgram(List<EpgProgram> programs, int index) {
        // Throws for indexes outside the list, including any index on an empty list.
        if (index < 0 || index > programs.size() - 1) {
            throw new IllegalStateException("Program index is out of bounds.");
        }

        return (index == programs.size() - 1);
    }

    private static void removeStalePrograms(List<EpgProgram> programs, long targetTimeInMillis) {
        if (programs == null) {
            return;
        }

        int i = 0;
        while (i < programs.size()) {
            EpgProgram program = programs.get(i);
            // A program ending exactly at the target time is kept; it cannot match as current,
            // since end is exclusive.
            if (targetTimeInMillis > program.getEndDate().getTime()) {
                programs.remove(i);
            } else {
                i++;
            }
        }
    }

    public static List<EpgChannel> filterVodChannels(TvChannelsList channels) {
        return filterVodChannels(channels.tvChannels, channels.epgChannels);
    }

    private static List<EpgChannel> filterVodChannels(List<TvChannel> tvChannels, List<EpgChannel> epgChannels) {
        // If several TV channels share an external id, the last one put wins. EPG channels with no
        // matching TV channel are dropped, as well as VOD ones.
        SparseArray<TvChannel> mapper = new SparseArray<>();
        for (int i = 0; i < tvChannels.size(); i++) {
            TvChannel tvChannel = tvChannels.get(i);
            mapper.put(tvChannel.getExternalId(), tvChannel);
        }

        List<EpgChannel> result = new ArrayList<>();
        for (int i = 0; i < epgChannels.size(); i++) {
            EpgChannel epgChannel = epgChannels.get(i);
            TvChannel tvChannel = mapper.get(epgChannel.getExternalId());
            if (tvChannel != null && !tvChannel.isVod()) {
                result.add(epgChannel);
            }
        }

        return result;
    }
}

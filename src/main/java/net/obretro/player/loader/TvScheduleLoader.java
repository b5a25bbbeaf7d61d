/*
 * Contract for loading several days of a channel's guide, with the results grouped into DayProgram
 * lists and reported along with an end offset. DayProgram is a mutable holder for one day's
 * programs.
 */
package net.obretro.player.loader;

import java.util.ArrayList;
import java.util.List;

import net.obretro.model.TvChannel;
import net.obretro.model.epg.EpgChannel;
import net.obretro.model.epg.EpgProgram;
import net.obretro.player.utils.Cleanable;

public interface TvScheduleLoader extends Cleanable {

    void load(TvChannel channel, int startOffset, int days, TvScheduleLoaderListener listener);

    interface TvScheduleLoaderListener {
        /**
         * DefaultTvScheduleLoader passes endOffset as the start offset plus the days requested.
         */
        void onTvScheduleLoaded(EpgChannel channel, List<DayProgram> days, int endOffset);

        void onTvScheduleFailed(int errorCode);
    }

    static class DayProgram {
        private List<EpgProgram> mPrograms;

        public DayProgram() {
            mPrograms = new ArrayList<EpgProgram>();
        }

        public void addProgram(EpgProgram program) {
            mPrograms.add(program);
        }

        public void addPrograms(List<EpgProgram> programs) {
            mPrograms.addAll(programs);
        }

        /**
         * Returns the internal list itself, so a caller's changes alter this DayProgram.
         */
        public List<EpgProgram> getPrograms() {
            return mPrograms;
        }

        public boolean isEmpty() {
            return mPrograms.isEmpty();
        }
    }
}

/*
 * Builds a list of EPG programs, either for a given time or without one.
 */
package net.obretro.player.tv.fake;

import java.util.List;

import net.obretro.model.epg.EpgProgram;

public interface ScheduleMaker {

    public List<EpgProgram> create(long timeInMillis);

    public List<EpgProgram> create();

}

/*
 * Holds an EPG program that must not be null, together with an expiration time; both are fixed at
 * construction. A null program throws IllegalArgumentException.
 */
package net.obretro.player.utils;

import net.obretro.model.epg.EpgProgram;

public class ExpiringTvProgram {

    private final EpgProgram mEpgProgram;
    private final long mExpirationTime;

    public ExpiringTvProgram(EpgProgram program, long expirationTime) {
        if (program == null) {
            throw new IllegalArgumentException("EpgProgram must not be null.");
        }
        mEpgProgram = program;
        mExpirationTime = expirationTime;
    }

    public EpgProgram getEpgProgram() {
        return mEpgProgram;
    }

    public long getExpirationTime() {
        return mExpirationTime;
    }

}

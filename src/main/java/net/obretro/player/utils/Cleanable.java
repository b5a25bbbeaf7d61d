package net.obretro.player.utils;

/**
 * Something that holds listeners or pending work: after clean() it calls no listener back.
 */
public interface Cleanable {
    void clean();
}

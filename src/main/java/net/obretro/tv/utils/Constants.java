/*
 * Index values for two-state actions: add/remove and enabled/disabled, matching their drawable
 * order.
 */
package net.obretro.tv.utils;

public class Constants {

    public static final int ACTION_INDEX_ADD = 0;
    public static final int ACTION_INDEX_REMOVE = 1;

    public static final int ACTION_INDEX_ENABLED = 0;
    public static final int ACTION_INDEX_DISABLED = 1;
}

package net.obretro.player.loader;

/**
 * Work the player defers to an absolute time in milliseconds, which it may skip once stale.
 */
public interface PlayerPendingAction {
    /**
     * Whether or not we should execute this action right now.
     *
     * @return true if the action is stale and should not be executed
     */
    boolean isStale();

    /**
     * @return when this action should be executed in absolute milliseconds
     */
    long getTriggerTime();

    void execute();
}

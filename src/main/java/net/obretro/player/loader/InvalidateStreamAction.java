/*
 * Pending action whose trigger time is its expiration time, in absolute milliseconds.
 */
package net.obretro.player.loader;

public class InvalidateStreamAction implements PlayerPendingAction {
    private final long mExpirationTime;

    public InvalidateStreamAction(long expirationTime) {
        mExpirationTime = expirationTime;
    }

    @Override
    public boolean isStale() {
        // The action is stale only once the expiration is strictly earlier than the current
        // wall-clock time; an expiration equal to now is not yet stale.
        return mExpirationTime < System.currentTimeMillis();
    }

    @Override
    public long getTriggerTime() {
        return mExpirationTime;
    }

    @Override
    public void execute() {
    }
}

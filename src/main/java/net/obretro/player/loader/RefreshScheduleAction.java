/*
 * Pending action that fires at a fixed refresh time, in absolute milliseconds.
 */
package net.obretro.player.loader;

public class RefreshScheduleAction implements PlayerPendingAction {
    private final long mRefreshTime;

    public RefreshScheduleAction(long refreshTime) {
        mRefreshTime = refreshTime;
    }

    @Override
    public boolean isStale() {
        // The action is stale only once the refresh time is strictly in the past by the system
        // clock.
        return mRefreshTime < System.currentTimeMillis();
    }

    @Override
    public long getTriggerTime() {
        return mRefreshTime;
    }

    @Override
    public void execute() {
    }
}

/*
 * Keeps a per-device promo state in private shared preferences and decides whether the promo
 * should still be offered. With no stored state, isActive reports active. After consumePromo it
 * reports inactive. After dismissPromo it stays inactive until the pending interval has passed
 * since the dismissal time. The stored state is never rewritten by isActive, so a dismissal is
 * re-checked against the clock on every call.
 */
package net.obretro.tv.promo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

public class PromoStateHelper {

    /**
     * The default wait after a dismissal before the promo shows again is four days.
     */
    private static final long DEFAULT_PENDING_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(4);

    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_CONSUMED = 1;
    private static final int STATE_DISMISSED = 2;

    private static final String PROMO_PREFS = "promo";
    private static final String LOCAL_PROMO_PREFS_STATE_KEY = "local_promo_state";
    private static final String LOCAL_PROMO_PREFS_DISMISS_DATETIME_KEY = "local_promo_dismiss_datetime";

    private final SharedPreferences prefs;
    private final long pendingIntervalMillis;

    public PromoStateHelper(Context context) {
        this(context, DEFAULT_PENDING_INTERVAL_MILLIS);
    }

    public PromoStateHelper(Context context, long pendingIntervalInMillis) {
        prefs = context.getSharedPreferences(PROMO_PREFS, Context.MODE_PRIVATE);
        pendingIntervalMillis = pendingIntervalInMillis;
    }

    public boolean isActive() {
        boolean active = false;

        int state = getPromoState();

        // A consumed state hits no case, so it stays inactive for good.
        switch (state) {
            case STATE_UNKNOWN:
                active = true;
                break;
            case STATE_DISMISSED:
                long dismissTimeMillis = getPromoDismissTimeMillis();
                long interval = System.currentTimeMillis() - dismissTimeMillis;
                // The comparison is strict. With the four-day default, a dismissal at time T stays
                // inactive at T plus 3 days and at exactly T plus 4 days, and is active at T plus
                // 5 days.
                if (interval > pendingIntervalMillis) {
                    state = STATE_UNKNOWN;
                    active = true;
                }
                break;
        }

        return active;
    }

    public void consumePromo() {
        setPromoState(STATE_CONSUMED);
    }

    public void dismissPromo() {
        setPromoState(STATE_DISMISSED);
    }

    private int getPromoState() {
        return prefs.getInt(LOCAL_PROMO_PREFS_STATE_KEY, STATE_UNKNOWN);
    }

    private void setPromoState(int state) {
        prefs.edit()
                .putInt(LOCAL_PROMO_PREFS_STATE_KEY, state)
                .apply();

        // Only a dismissal records a time, and only a dismissed state reads it back.
        if (state == STATE_DISMISSED) {
            long now = System.currentTimeMillis();
            prefs.edit()
                    .putLong(LOCAL_PROMO_PREFS_DISMISS_DATETIME_KEY, now)
                    .apply();
        }
    }

    private long getPromoDismissTimeMillis() {
        return prefs.getLong(LOCAL_PROMO_PREFS_DISMISS_DATETIME_KEY, 0);
    }
}

/*
 * Shows a countdown in a TextView until a PlayerPendingAction's trigger time. setup makes the view
 * visible and starts a handler message that reschedules itself, updating the text about once a
 * second. Once the time has passed, the text reads "executing..." and the ticks stop. clean hides
 * the view and cancels the messages. create returns a no-op subclass when there is no TextView, so
 * callers can always call setup and clean.
 */
package net.obretro.player.utils;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

import net.obretro.player.loader.PlayerPendingAction;

public class PendingTimerHelper {

    private final TextView mText;
    private Handler mHandler;
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    private PlayerPendingAction mPendingAction;

    public static PendingTimerHelper create(TextView text) {
        // The dummy subclass overrides setup and clean, so a null mText is never touched through
        // them.
        return text == null ? new DummyPendingTimerHelper() : new PendingTimerHelper(text);
    }

    private PendingTimerHelper(TextView text) {
        mText = text;
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        mHandler = new MessageHandler(this);
    }

    public void setup(PlayerPendingAction pendingAction) {
        mPendingAction = pendingAction;
        // A null action hides the view and starts no ticks.
        if (mPendingAction == null || mText == null) {
            if (mText != null) {
                mText.setVisibility(View.GONE);
            }
        } else {
            mText.setText("");
            mText.setVisibility(View.VISIBLE);
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    }

    /**
     * Only reached with a non-null mText, because create routes null views to the dummy.
     */
    public void clean() {
        mText.setVisibility(View.GONE);
        mHandler.removeCallbacksAndMessages(null);
        mPendingAction = null;
    }

    private long setProgress() {
        // Returning 0 here also ends the tick chain once clean has cleared the action.
        if (mPendingAction == null) return 0;

        long now = System.currentTimeMillis();
        long remaining = mPendingAction.getTriggerTime() - now;
        // Clamping to 0 makes a past trigger time show "executing..." and stops the rescheduling.
        if (remaining < 0) {
            remaining = 0;
        }
        if (mText != null) {
            if (remaining > 0) {
                String text = stringForTime(remaining);
                mText.setText(text);
            } else {
                mText.setText("executing...");
            }
        }
        return remaining;
    }

    private String stringForTime(long timeMs) {
        long totalSeconds = timeMs / 1000;

        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;

        // The Formatter writes into mFormatBuilder, so clearing it stops the previous output being
        // prepended. For example, 3,725,000 ms gives "1:02:05" and 65,000 ms gives "01:05".
        mFormatBuilder.setLength(0);
        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private final static int SHOW_PROGRESS = 2;

    private static class MessageHandler extends Handler {
        private final WeakReference<PendingTimerHelper> mHelper;

        private MessageHandler(PendingTimerHelper helper) {
            mHelper = new WeakReference<>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            PendingTimerHelper helper = mHelper.get();
            if (null != helper) {
                switch (msg.what) {
                    case SHOW_PROGRESS:
                        long remains = helper.setProgress();
                        if (remains > 0) {
                            msg = obtainMessage(SHOW_PROGRESS);
                            // The delay is 1000 minus the sub-second remainder; for example, 2300
                            // ms remaining gives a 700 ms delay.
                            long delay = 1000 - (remains % 1000);
                            sendMessageDelayed(msg, delay);
                        }
                        break;
                }
            }
        }
    }

    private static class DummyPendingTimerHelper extends PendingTimerHelper {
        private DummyPendingTimerHelper() {
            super(null);
        }

        @Override
        public void setup(PlayerPendingAction pendingAction) {
        }

        @Override
        public void clean() {
        }
    }
}

/*
 * Shows a live badge, or a running elapsed-time label for on-demand playback, in a TextView. setup
 * picks the mode and, for on-demand, starts a self-rescheduling handler message that reads the
 * player position and updates the label about once a second until clean cancels it. A no-op
 * variant stands in when no view is given.
 */
package net.obretro.player.utils;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

import net.obretro.player.R;
import net.obretro.player.exo.VideoPlayer;

public class VodTimerHelper {
    private static final int SHOW_PROGRESS = 2;

    private final TextView mText;
    private Handler mHandler;
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    private VideoPlayer mPlayer;

    public static VodTimerHelper create(TextView text) {
        // Callers can use the result without null checks; the dummy ignores setup and clean, so no
        // updates are ever scheduled.
        return text == null ? new DummyVodTimerHelper() : new VodTimerHelper(text);
    }

    private VodTimerHelper(TextView text) {
        mText = text;
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        // Handler's no-argument constructor binds to the current thread's Looper, so create the
        // helper on the thread that owns the TextView.
        mHandler = new MessageHandler(this);
    }

    public void setup(VideoPlayer player, boolean isLive) {
        mPlayer = player;

        if (mPlayer != null && mText != null) {
            if (isLive) {
                mText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.player__live_circle, 0, 0, 0);
                mText.setText(R.string.player__live);
            } else {
                mText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.player__vod_circle, 0, 0, 0);
                mText.setText("");
                mHandler.sendEmptyMessage(SHOW_PROGRESS);
            }

            mText.setVisibility(View.VISIBLE);
        } else if (mText != null) {
            mText.setVisibility(View.GONE);
        }
    }

    public void clean() {
        mText.setVisibility(View.GONE);
        // Removing every pending message ends the update loop.
        mHandler.removeCallbacksAndMessages(null);
        mPlayer = null;
    }

    private long setProgress() {
        long position;
        if (mPlayer == null) {
            position = 0;
        } else {
            position = mPlayer.getCurrentPosition();

            if (mText != null) {
                String formatted = stringForTime(position);
                mText.setText(formatted);
            }
        }

        return position;
    }

    private String stringForTime(long timeMs) {
        // Example: 3,725,000 ms is 3,725 s, giving 1:02:05; 65,000 ms gives 01:05, since hours are
        // omitted when zero.
        long totalSeconds = timeMs / 1000;

        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours   = totalSeconds / 3600;

        // The Formatter appends into mFormatBuilder, so the builder must be emptied before each
        // use.
        mFormatBuilder.setLength(0);
        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private static class MessageHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep the helper alive; once it is collected,
         * messages are ignored.
         */
        private final WeakReference<VodTimerHelper> mHelper;

        private MessageHandler(VodTimerHelper helper) {
            mHelper = new WeakReference<>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            VodTimerHelper helper = mHelper.get();
            if (helper == null) {
                return;
            }

            switch (msg.what) {
                case SHOW_PROGRESS:
                    // Example: at 12,340 ms the next tick comes after 660 ms, near 13,000 ms; with
                    // no player the position is 0, giving a full second.
                    long position = helper.setProgress();
                    // reschedule on the next whole second
                    sendEmptyMessageDelayed(SHOW_PROGRESS, 1000 - (position % 1000));
                    break;
            }
        }
    }

    private static class DummyVodTimerHelper extends VodTimerHelper {
        private DummyVodTimerHelper() {
            super(null);
        }

        @Override
        public void setup(VideoPlayer player, boolean isLive) {
            // do nothing
        }

        @Override
        public void clean() {
            // do nothing
        }
    }
}

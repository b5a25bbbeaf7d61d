package androidx.leanback.app;

import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;

/**
 * Leanback's playback fragment with what the player overlays add: a handler that sees each key
 * event before the fragment does, fading the controls at once, and their auto-hide time. It lives
 * in leanback's package to set that time, which leanback reads from the theme.
 */
public class CustomPlaybackOverlayFragment extends PlaybackFragment {

    public interface InputEventHandler {
        /** Returns true when the event is consumed. */
        boolean handleInputEvent(InputEvent event);
    }

    public void setInputEventHandler(final InputEventHandler handler) {
        setOnKeyInterceptListener(handler == null ? null : new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handler.handleInputEvent(event);
            }
        });
    }

    /** Shows or hides the controls now, with the fade animation. */
    public void fade(boolean fadeIn) {
        if (fadeIn) {
            showControlsOverlay(true);
        } else {
            hideControlsOverlay(true);
        }
    }

    /** How long the controls stay after playback starts or a key, in milliseconds. */
    public void setShowTime(int showTimeMs) {
        mAutohideTimerAfterPlayingInMs = showTimeMs;
        mAutohideTimerAfterTickleInMs = showTimeMs;
    }
}

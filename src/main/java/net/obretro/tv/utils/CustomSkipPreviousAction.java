/*
 * Skip-previous player control that reuses Leanback's skip-previous id and label, with a normal
 * icon at index 0 and a disabled one at index 1.
 */
package net.obretro.tv.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.PlaybackControlsRow;
import android.view.KeyEvent;

import net.obretro.tv.R;

public class CustomSkipPreviousAction extends PlaybackControlsRow.MultiAction {
    public CustomSkipPreviousAction(Context context) {
        super(R.id.lb_control_skip_previous);

        Drawable[] drawables = new Drawable[] {
                context.getDrawable(R.drawable.ic_skip_previous),
                context.getDrawable(R.drawable.ic_skip_previous_disabled)
        };
        setDrawables(drawables);

        String label = context.getString(R.string.lb_playback_controls_skip_previous);
        // One label fills both slots, which keeps the array length equal to the drawables.
        String[] labels = new String[drawables.length];
        labels[0] = label;
        labels[1] = label;
        setLabels(labels);

        // Pressing the remote's media-previous key fires this action as well.
        addKeyCode(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }
}

/*
 * Player control for choosing an audio track, with an enabled icon at index 0 and a disabled one
 * at index 1, matching Constants.ACTION_INDEX_ENABLED and ACTION_INDEX_DISABLED.
 */
package net.obretro.tv.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.PlaybackControlsRow;

import net.obretro.tv.R;

public class SelectAudioTrackAction extends PlaybackControlsRow.MultiAction {

    public SelectAudioTrackAction(Context context) {
        super(R.id.player_control_audio_track);

        Drawable[] drawables = new Drawable[] {
                context.getDrawable(R.drawable.ic_select_audio_track_enabled),
                context.getDrawable(R.drawable.ic_select_audio_track_disabled)
        };
        setDrawables(drawables);

        String label = context.getString(R.string.player_select_audio_track);
        // Both states share one label, so toggling between them changes only the icon.
        String[] labels = new String[drawables.length];
        labels[0] = label;
        labels[1] = label;
        setLabels(labels);
    }

}

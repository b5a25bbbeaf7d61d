/*
 * Two-state player control for toggling a favourite, built from theme-aware drawables and string
 * resources under the add/remove favourite action id.
 */
package net.obretro.tv.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.PlaybackControlsRow;

import net.obretro.tv.R;

public class AddRemoveFavoriteAction extends PlaybackControlsRow.MultiAction {
    public AddRemoveFavoriteAction(Context context) {
        super(R.id.player_control_add_remove_favorite);

        // Index 0 is add and index 1 is remove, matching Constants.ACTION_INDEX_ADD and
        // ACTION_INDEX_REMOVE. The labels below keep the same order.
        Drawable[] drawables = new Drawable[]{
            context.getResources().getDrawable(R.drawable.ic_favorite_add, context.getTheme()),
            context.getResources().getDrawable(R.drawable.ic_favorite_remove, context.getTheme())
        };
        setDrawables(drawables);

        String[] labels = new String[]{
            context.getResources().getString(R.string.favorites_add),
            context.getResources().getString(R.string.favorites_remove),
        };
        setLabels(labels);
    }
}

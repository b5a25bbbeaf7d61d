/*
 * Leanback guided-action stylist for filter and sort lists: it swaps in its own item layout and
 * checkbox drawable, and recolours each row whenever the row is bound, focused or checked. Focus
 * is recorded in the content view's activated state so that updateColors, the shared step after
 * each of those events, can read it back.
 */
package net.obretro.tv.utils;

import android.content.res.Resources;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import net.obretro.tv.R;

public class AccentedFocusActionStylist extends GuidedActionsStylist {

    @Override
    public int onProvideItemLayoutId() {
        return R.layout.item_filter_sort;
    }

    @Override
    public void onAnimateItemChecked(ViewHolder vh, boolean checked) {
        super.onAnimateItemChecked(vh, checked);
        updateColors(vh);
    }

    @Override
    public void onAnimateItemFocused(ViewHolder vh, boolean focused) {
        super.onAnimateItemFocused(vh, focused);
        vh.getContentView().setActivated(focused);
        updateColors(vh);
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, GuidedAction action) {
        super.onBindViewHolder(vh, action);
        vh.getCheckmarkView().setImageResource(R.drawable.checkbox_filter_sort);
        updateColors(vh);
    }

    private void updateColors(ViewHolder vh) {
        boolean focused = vh.getContentView().isActivated();

        ImageView checkmark = vh.getCheckmarkView();
        // This assumes the checkmark view from item_filter_sort implements Checkable, since the
        // cast fails otherwise.
        boolean checked = ((Checkable) checkmark).isChecked();

        TextView title = vh.getTitleView();

        Resources resources = checkmark.getResources();
        int defaultTextColor = resources.getColor(R.color.white_100);
        int activeTextColor = resources.getColor(R.color.accent);

        // Only a checked row without focus gets the accent colour. A checked and focused row is
        // white, and an unchecked row is white either way.
        int textColor = focused || !checked ? defaultTextColor : activeTextColor;
        checkmark.setColorFilter(textColor);
        title.setTextColor(textColor);
        title.setActivated(checked);
    }

}

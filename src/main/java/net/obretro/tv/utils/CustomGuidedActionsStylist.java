/*
 * Guided-action stylist whose only change is to inflate every item from the guidedactions_item
 * layout.
 */
package net.obretro.tv.utils;

import androidx.leanback.widget.GuidedActionsStylist;

import net.obretro.tv.R;

public class CustomGuidedActionsStylist extends GuidedActionsStylist {

    @Override
    public int onProvideItemLayoutId() {
        return R.layout.guidedactions_item;
    }

}

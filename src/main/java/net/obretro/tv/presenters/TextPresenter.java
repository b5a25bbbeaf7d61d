/*
 * Presents any item as centred white text on a fixed-size card in the secondary background colour.
 * The size comes from two dimension resources chosen at construction, and the card is focusable so
 * it can be selected in a row.
 */
package net.obretro.tv.presenters;

import android.content.res.Resources;
import android.support.annotation.DimenRes;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import net.obretro.tv.R;

/**
 * Text-only card, such as the "show all" card that ends a row.
 */
public class TextPresenter extends Presenter {

    /**
     * Dimension resource ids, turned into pixels only when a view is created.
     */
    private final int widthRes;
    private final int heightRes;

    /**
     * A square card of a video card's width.
     */
    public TextPresenter() {
        // The width resource is passed for both sides, which makes the card square.
        this(R.dimen.video_image_width, R.dimen.video_image_width);
    }

    public TextPresenter(@DimenRes int widthRes, @DimenRes int heightRes) {
        this.widthRes = widthRes;
        this.heightRes = heightRes;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Resources res = parent.getResources();
        TextView view = new TextView(parent.getContext());
        // The size is read from the parent's resources for each new view, so it follows the
        // current configuration.
        view.setLayoutParams(new ViewGroup.LayoutParams(res.getDimensionPixelSize(widthRes),
                res.getDimensionPixelSize(heightRes)));
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(res.getColor(R.color.background_secondary));
        view.setTextColor(res.getColor(R.color.white_100));
        // Both focus flags are set so the card can take the D-pad selection like the other cards
        // in a row.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        return new ViewHolder(view);
    }

    /**
     * Any item works; its toString() is the text shown.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((TextView) viewHolder.view).setText(item.toString());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}

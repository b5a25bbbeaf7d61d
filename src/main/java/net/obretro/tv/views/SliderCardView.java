/*
 * A card view whose title and content text go to its own title and description TextViews instead
 * of the base card's, and which also exposes a badges view. buildImageCardView looks the three
 * views up in the layout named by onProvideLayoutId, so the text setters and getters depend on it
 * having run first. It also queues a step that gives the parent view a right margin.
 */
package net.obretro.tv.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.obretro.tv.R;

public class SliderCardView extends ImageCardViewEx {

    private TextView title;
    private TextView description;
    private Badges   badges;

    public SliderCardView(Context context) {
        super(context);
    }

    public SliderCardView(Context context, int themeResId) {
        super(context, themeResId);
    }

    public SliderCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void buildImageCardView(int themeResId) {
        super.buildImageCardView(themeResId);

        // These ids must exist in the layout from onProvideLayoutId; a missing id leaves the field
        // null, and the text accessors below would then throw.
        title = (TextView) findViewById(R.id.title);
        description = (TextView) findViewById(R.id.description);
        badges = (Badges) findViewById(R.id.badges);

        // Posted so it runs later on the UI thread, when the card is expected to have a parent.
        // The parent's layout params must be MarginLayoutParams or the cast throws, and
        // requestLayout makes the new right margin take effect.
        post(new Runnable() {
            @Override
            public void run() {
                int marginPx = getResources().getDimensionPixelSize(R.dimen.padding_half);
                ViewGroup.MarginLayoutParams lp =
                        (ViewGroup.MarginLayoutParams) ((View) SliderCardView.this.getParent()).getLayoutParams();
                lp.rightMargin = marginPx;
                SliderCardView.this.getParent().requestLayout();
            }
        });
    }

    @Override
    protected int onProvideLayoutId() {
        return R.layout.layout_slider_card_view;
    }

    @Override
    public void setTitleText(CharSequence text) {
        title.setText(text);
    }

    @Override
    public void setContentText(CharSequence text) {
        description.setText(text);
    }

    @Override
    public CharSequence getTitleText() {
        return title.getText();
    }

    @Override
    public CharSequence getContentText() {
        return description.getText();
    }

    public Badges getBadges() {
        return badges;
    }

}

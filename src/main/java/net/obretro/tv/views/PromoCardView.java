/*
 * Leanback card that inflates the promo layout into itself and binds its container, title and
 * description views through ButterKnife. It exposes setters for the two texts and a getter for the
 * container.
 */
package net.obretro.tv.views;

import android.content.Context;
import androidx.leanback.widget.BaseCardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import net.obretro.tv.R;

public class PromoCardView extends BaseCardView {

    @InjectView(R.id.promo_container)
    View containerView;

    @InjectView(R.id.promo_title)
    TextView titleTextView;

    @InjectView(R.id.promo_description)
    TextView descriptionTextView;

    public PromoCardView(Context context) {
        // Passes null attributes through the two-argument constructor, so init runs exactly once
        // per instance.
        this(context, null);
    }

    public PromoCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PromoCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        View cardView = mInflater.inflate(R.layout.promo_card, this);
        ButterKnife.inject(this, cardView);
        // The card is focusable and clickable, also in touch mode, so it can take D-pad focus and
        // clicks.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
    }

    public View getContainerView() {
        return containerView;
    }

    public void setTitleText(CharSequence text) {
        titleTextView.setText(text);
    }

    public void setDescriptionText(CharSequence text) {
        descriptionTextView.setText(text);
    }
}

/*
 * RelativeLayout that inflates one of two badge layouts, picked by the layoutMode XML attribute,
 * and keeps references to the purchase, subscribe and exclusive badges found in it. Callers toggle
 * each badge through the three setters. In vertical mode, onMeasure makes the purchase and
 * subscribe badges share the wider of their two widths whenever both are visible.
 */
package net.obretro.tv.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import net.obretro.tv.R;
import net.obretro.utils.ViewUtils;

/**
 * Shows purchase, subscribe and exclusive badges in a vertical or horizontal layout.
 */
public class Badges extends RelativeLayout {

    /**
     * Values of the layoutMode styleable attribute; any other value makes initializeView throw.
     */
    private static final int LAYOUT_MODE_VERTICAL = 0;
    private static final int LAYOUT_MODE_HORIZONTAL = 1;

    private int layoutMode;
    private View badgePurchase;
    private View badgeSubscribe;
    private View badgeExclusive;

    public Badges(Context context) {
        super(context);
        initializeView(context, null);
    }

    public Badges(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView(context, attrs);
    }

    public Badges(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeView(context, attrs);
    }

    /**
     * All three constructors call this. Without attrs, or without layoutMode set, the mode falls
     * back to vertical; a value such as 2 throws IllegalArgumentException before anything is
     * inflated.
     */
    private void initializeView(Context context, AttributeSet attrs){
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.Badges);
        layoutMode = arr.getInt(R.styleable.Badges_layoutMode, LAYOUT_MODE_VERTICAL);
        arr.recycle();

        int layout;
        switch (layoutMode) {
            case LAYOUT_MODE_VERTICAL:
                layout = R.layout.layout_badges_vertical;
                break;
            case LAYOUT_MODE_HORIZONTAL:
                layout = R.layout.layout_badges_horizontal;
                break;
            default:
                throw new IllegalArgumentException("Unknown 'layoutMode' " + layoutMode);
        }
        // The chosen layout is inflated straight into this RelativeLayout, so the badges become
        // direct children, whichever constructor ran.
        LayoutInflater.from(context).inflate(layout, this);

        // Both layouts are expected to define all three ids, because the other methods use these
        // fields without null checks.
        badgePurchase = findViewById(R.id.badge_purchase);
        badgeSubscribe = findViewById(R.id.badge_subscribe);
        badgeExclusive = findViewById(R.id.badge_exclusive);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only these two visibilities are checked, so while either badge is INVISIBLE or GONE the
        // other keeps its own width. Example: if purchase measures 120 px and subscribe 90 px,
        // both get 120.
        if (layoutMode == LAYOUT_MODE_VERTICAL
                && badgePurchase.getVisibility() == VISIBLE
                && badgeSubscribe.getVisibility() == VISIBLE) {

            int width = Math.max(badgePurchase.getMeasuredWidth(), badgeSubscribe.getMeasuredWidth());

            ViewGroup.LayoutParams purchaseLayoutParams = badgePurchase.getLayoutParams();
            purchaseLayoutParams.width = width;
            // setLayoutParams requests a new layout, so the shared width takes effect on the
            // following measure pass rather than this one.
            badgePurchase.setLayoutParams(purchaseLayoutParams);

            ViewGroup.LayoutParams subscribeLayoutParams = badgeSubscribe.getLayoutParams();
            subscribeLayoutParams.width = width;
            badgeSubscribe.setLayoutParams(subscribeLayoutParams);
        }
    }

    public void setBadgePurchaseVisible(boolean visible) {
        ViewUtils.setVisible(visible, badgePurchase);
    }

    public void setBadgeExclusiveVisible(boolean visible) {
        ViewUtils.setVisible(visible, badgeExclusive);
    }

    public void setBadgeSubscribeVisible(boolean visible) {
        ViewUtils.setVisible(visible, badgeSubscribe);
    }
}

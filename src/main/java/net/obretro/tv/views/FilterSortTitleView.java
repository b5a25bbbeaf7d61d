/*
 * Title bar for Leanback browse screens that shows either a badge image or a title text, plus sort
 * and filter buttons. The nested TitleViewAdapter forwards badge, title and visibility calls to
 * this view's own methods. Clicks on the two buttons go to the OnActionSelected listener given to
 * setListener. The buttons start transparent and appear through animateFadeIn, and onKey together
 * with onRequestFocusInDescendants steer D-pad focus between them by hand.
 */
package net.obretro.tv.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.TitleViewAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.obretro.model.Configuration;
import net.obretro.tv.AppConfig;
import net.obretro.tv.R;

public class FilterSortTitleView extends RelativeLayout implements TitleViewAdapter.Provider, View.OnClickListener, View.OnKeyListener {

    private TextView titleView;
    private ImageView badgeView;
    private TextView sort;
    private TextView filter;
    private OnActionSelected listener;
    private static final String COMMA = ", ";

    public FilterSortTitleView(Context context) {
        this(context, null);
    }

    public FilterSortTitleView(Context context, AttributeSet attrs) {
        // Uses the theme's browseTitleViewStyle as the default style attribute.
        this(context, attrs, R.attr.browseTitleViewStyle);
    }

    public FilterSortTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated straight into this view, so root is this view and the ids are
        // looked up among its children.
        View root = inflater.inflate(R.layout.view_filter_sort_title, this);

        badgeView = (ImageView) root.findViewById(R.id.title_badge);
        titleView = (TextView) root.findViewById(R.id.title_text);
        sort = (TextView) root.findViewById(R.id.sort);
        filter = (TextView) root.findViewById(R.id.filter);

        sort.setOnKeyListener(this);
        filter.setOnKeyListener(this);
        sort.setOnClickListener(this);
        filter.setOnClickListener(this);
        // Both buttons start fully transparent; isButtonsVisible returns false until animateFadeIn
        // raises their alpha.
        filter.setAlpha(0f);
        sort.setAlpha(0f);
        // Children may draw outside this view's padding and bounds.
        setClipToPadding(false);
        setClipChildren(false);
    }

    /**
     * Setting the title re-runs the badge check, so the text shows only while no badge drawable is
     * set.
     */
    public void setTitle(CharSequence titleText) {
        titleView.setText(titleText);
        updateBadgeVisibility();
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public void setBadgeDrawable(Drawable drawable) {
        badgeView.setImageDrawable(drawable);
        updateBadgeVisibility();
    }

    public Drawable getBadgeDrawable() {
        return badgeView.getDrawable();
    }

    /**
     * When the BRANDING_VIEW_VISIBLE bit is clear, both badge and title are hidden; when it is
     * set, the badge drawable decides which of the two shows.
     */
    public void updateComponentsVisibility(int flags) {
        if ((flags & TitleViewAdapter.BRANDING_VIEW_VISIBLE) == TitleViewAdapter.BRANDING_VIEW_VISIBLE) {
            updateBadgeVisibility();
        } else {
            badgeView.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * Badge and title are mutually exclusive: a non-null drawable shows the badge and hides the
     * title, and a null drawable does the reverse.
     */
    private void updateBadgeVisibility() {
        Drawable drawable = badgeView.getDrawable();
        if (drawable != null) {
            badgeView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
        } else {
            badgeView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    public void setListener(OnActionSelected listener) {
        this.listener = listener;
    }


    @Override
    public TitleViewAdapter getTitleViewAdapter() {
        return mTitleViewAdapter;
    }

    /**
     * Clicks that arrive before setListener is called are dropped.
     */
    @Override
    public void onClick(View view) {
        if (listener != null) {
            switch (view.getId()) {
                case R.id.sort:
                    listener.onSortClick();
                    break;
                case R.id.filter:
                    listener.onFilterClick();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * An empty list shows the all-genres label; otherwise the label is built from the genre
     * titles.
     */
    public void setFilters(List<Integer> filters) {
        if (filters.isEmpty()) {
            filter.setText(getResources().getString(R.string.label_all_genres));
        } else {
            filter.setText(createFilterLabel(filters));
        }
    }

    /**
     * Each id is turned into a title through the app configuration. Up to three titles are joined
     * with commas. Beyond three, only the first three are kept and an ellipsis follows, so five
     * genres A to E read "A, B, C...".
     */
    private String createFilterLabel(List<Integer> filters) {
        List<String> genreTitles = new ArrayList<>();
        Configuration config = AppConfig.getConfiguration();
        for (Integer genreId : filters) {
            genreTitles.add(config.findGenre(genreId));
        }
        if (genreTitles.size() > 3) {
            return String.format("%s...", TextUtils.join(COMMA, genreTitles.subList(0, 3)));
        } else {
            return TextUtils.join(COMMA, genreTitles);
        }
    }

    /**
     * Unrecognised sort keys leave the previous label in place; a null key throws from the string
     * switch.
     */
    public void setSortType(String sortType) {
        Resources res = getResources();
        switch (sortType) {
            case "popular":
                sort.setText(res.getString(R.string.label_sort_popular));
                break;
            case "add":
                sort.setText(res.getString(R.string.label_sort_add));
                break;
            case "recommended":
                sort.setText(res.getString(R.string.label_sort_recommended));
                break;
            default:
                break;
        }
    }

    /**
     * Trace: a DPAD_LEFT press on sort is consumed, so focus stays put; on filter it moves focus
     * to sort. DPAD_RIGHT on sort moves focus to filter, while on filter it returns false so
     * normal focus search runs. DPAD_UP is consumed on both press and release, and every other key
     * returns false.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

        // Left/right key releases are always consumed
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                switch (view.getId()) {
                    case R.id.sort:
                        return true;
                    case R.id.filter:
                        sort.requestFocus();
                        return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                switch (view.getId()) {
                    case R.id.sort:
                        filter.requestFocus();
                        return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // When focus moves up into this view it always lands on the sort button; other directions
        // use the default search.
        if (direction == View.FOCUS_UP) {
            sort.requestFocus();
            return true;
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    /**
     * Adapter handed to the Leanback browse code. Branding calls are forwarded to the outer view;
     * the search affordance methods do nothing or return null, so no search view is exposed.
     */
    private final TitleViewAdapter mTitleViewAdapter = new TitleViewAdapter() {
        @Override
        public Drawable getBadgeDrawable() {
            return FilterSortTitleView.this.getBadgeDrawable();
        }

        @Override
        public void setBadgeDrawable(Drawable drawable) {
            FilterSortTitleView.this.setBadgeDrawable(drawable);
        }

        @Override
        public CharSequence getTitle() {
            return FilterSortTitleView.this.getTitle();
        }

        @Override
        public void setTitle(CharSequence titleText) {
            FilterSortTitleView.this.setTitle(titleText);
        }

        @Override
        public void updateComponentsVisibility(int flags) {
            FilterSortTitleView.this.updateComponentsVisibility(flags);
        }

        @Override
        public void setOnSearchClickedListener(final OnClickListener listener) {
        }

        @Override
        public SearchOrbView.Colors getSearchAffordanceColors() {
            return null;
        }

        @Override
        public void setSearchAffordanceColors(SearchOrbView.Colors colors) {
        }

        @Override
        public void setAnimationEnabled(boolean enable) {
        }

        @Override
        public View getSearchAffordanceView() {
            return null;
        }
    };


    /**
     * Returns true as soon as both alphas rise above zero, which already happens during the
     * fade-in, not only after it ends.
     */
    public boolean isButtonsVisible() {
        return filter.getAlpha() > 0.0F && sort.getAlpha() > 0.0F;
    }


    /**
     * Fades both buttons to full opacity together over 500 ms with a linear curve.
     */
    public void animateFadeIn() {
        filter.animate().alpha(1.0F).setInterpolator(new LinearInterpolator()).setDuration(500L).start();
        sort.animate().alpha(1.0F).setInterpolator(new LinearInterpolator()).setDuration(500L).start();
    }

    public interface OnActionSelected {
        void onFilterClick();

        void onSortClick();
    }

    /**
     * Writes the left margin into the current layout params, so the view must already have params
     * and they must be MarginLayoutParams, or this throws.
     */
    public void setStartPadding(int padding) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
        params.leftMargin = padding;
    }
}

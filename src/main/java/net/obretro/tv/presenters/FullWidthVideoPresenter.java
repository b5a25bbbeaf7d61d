/*
 * Full-width details row presenter with its own layout that places the logo and overview frame by
 * row state. onLayoutLogo sets the logo's start margin from the alignment mode and its top margin
 * from the state. onLayoutOverviewFrame sets the frame, description and actions margins when the
 * row enters or leaves the small state or the logo changes, and resets the frame height in the
 * full state. Logo moves are applied directly until 500 ms after the entrance transition ends;
 * after that, TranslateAnimation animates them. The isTransitionEnded flag belongs to the
 * presenter instance, so every row it presents shares it, and the shown code never clears it.
 */
package net.obretro.tv.presenters;

import android.content.res.Resources;
import android.os.Handler;
import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import net.obretro.tv.R;

public class FullWidthVideoPresenter extends FullWidthDetailsOverviewRowPresenter {
    
    /**
     * Set by the delayed callback in setEntranceTransitionState and read by startTranslate to
     * decide between jumping and animating.
     */
    private boolean isTransitionEnded;

    public FullWidthVideoPresenter(Presenter detailsPresenter) {
        super(detailsPresenter);
    }

    public FullWidthVideoPresenter(Presenter detailsPresenter, DetailsOverviewLogoPresenter logoPresenter) {
        super(detailsPresenter, logoPresenter);
    }

    /**
     * Positions the logo horizontally by alignment mode and moves it vertically depending on the row state.
     */
    @Override
    protected void onLayoutLogo(ViewHolder viewHolder, int oldState, boolean logoChanged) {
        View v = viewHolder.getLogoViewHolder().view;
        ViewGroup.MarginLayoutParams lp = ((ViewGroup.MarginLayoutParams) v.getLayoutParams());

        switch (this.getAlignmentMode()) {
            case ALIGN_MODE_MIDDLE:
                // In middle alignment the logo ends at lb_details_v2_left, so its start margin is
                // that offset minus the logo width.
                lp.setMarginStart(v.getResources().getDimensionPixelSize(R.dimen.lb_details_v2_left) - lp.width);
                break;
            default:
                lp.setMarginStart(v.getResources().getDimensionPixelSize(R.dimen.lb_details_v2_logo_margin_start));
                break;
        }

        switch (viewHolder.getState()) {
            case STATE_HALF:
                // In the half state the logo sits below the blank area, the actions row and the
                // description gap, so its target is the sum of those three dimensions.
                int topMargin2 = v.getResources().getDimensionPixelSize(R.dimen.lb_details_v2_blank_height)
                        + v.getResources().getDimensionPixelSize(R.dimen.lb_details_v2_actions_height)
                        + v.getResources().getDimensionPixelSize(R.dimen.lb_details_v2_description_margin_top);
                startTranslate(v, topMargin2);
                break;
            case STATE_SMALL:
                // In the small (banner) state the logo moves to the top of the row.
                startTranslate(v, 0);
                break;
            default:
                // In the full state the logo is centered on the lower edge of the blank area: a
                // 200 px blank height and a 120 px logo give a top margin of 140 px.
                int topMargin = v.getResources().getDimensionPixelSize(R.dimen.lb_details_v2_blank_height) - lp.height / 2; 
                startTranslate(v, topMargin);
                break;
        }
        
    }

    /**
     * Before the flag is set, the top margin is written straight into the layout params, so the
     * first layouts jump into place. After it is set, each call cancels any running animation and
     * animates from the current margin.
     */
    private void startTranslate(View view, int targetValue) {
        if(isTransitionEnded) { 
            // After clearing, the layout params hold the margin the cancelled animation last
            // wrote, so the new animation starts from that point without a jump.
            view.clearAnimation();
            view.startAnimation(new TranslateAnimation(view, targetValue));
        } else {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            lp.topMargin = targetValue;
            view.setLayoutParams(lp);
        }

    }

    @Override
    protected void onLayoutOverviewFrame(ViewHolder viewHolder, int oldState, boolean logoChanged) {

        // Margins are recomputed only when the row enters or leaves the small state, or when the
        // logo changes; a move between full and half keeps the current margins.
        boolean wasBanner = oldState == STATE_SMALL;
        boolean isBanner = viewHolder.getState() == STATE_SMALL;

        if (wasBanner != isBanner || logoChanged) {

            final Resources res = viewHolder.view.getResources();
            final int logoWidth;

            int frameMarginStart = 0;
            int descriptionMarginStart = 0;

            logoWidth = viewHolder.getLogoViewHolder().view.getLayoutParams().width;

            // Setup margins
            switch (this.getAlignmentMode()) {
                case ALIGN_MODE_MIDDLE: {
                    // In a middle-aligned banner, the frame starts where the logo starts and the
                    // description follows one logo width later. Outside the banner state, the
                    // description starts at lb_details_v2_left.
                    if (isBanner) {
                        frameMarginStart = res.getDimensionPixelSize(R.dimen.lb_details_v2_left) - logoWidth;
                        descriptionMarginStart = logoWidth;
                    } else {
                        descriptionMarginStart = res.getDimensionPixelSize(R.dimen.lb_details_v2_left);
                    }
                    break;
                }
                default: {
                    if (isBanner) {
                        // In a start-aligned banner, the frame is inset by the logo margin.
                        // Outside the banner state, the description starts after the logo width
                        // plus that margin.
                        frameMarginStart = res.getDimensionPixelSize(R.dimen.lb_details_v2_logo_margin_start);
                        descriptionMarginStart = logoWidth;
                    } else {
                        descriptionMarginStart = logoWidth + res.getDimensionPixelSize(R.dimen.lb_details_v2_logo_margin_start);
                    }
                    break;
                }
            }

            ViewGroup.MarginLayoutParams lpFrame = (ViewGroup.MarginLayoutParams) viewHolder.getOverviewView().getLayoutParams();
            lpFrame.topMargin = isBanner ? 0 : res.getDimensionPixelSize(R.dimen.lb_details_v2_blank_height);
            // The same value goes on both sides, so the frame stays centered horizontally.
            lpFrame.rightMargin = frameMarginStart;
            lpFrame.leftMargin = frameMarginStart;
            viewHolder.getOverviewView().setLayoutParams(lpFrame);

            View description = viewHolder.getDetailsDescriptionFrame();
            ViewGroup.MarginLayoutParams lpDesc = (ViewGroup.MarginLayoutParams) description.getLayoutParams();
            lpDesc.setMarginStart(descriptionMarginStart);
            description.setLayoutParams(lpDesc);

            View action = viewHolder.getActionsRow(); 
            ViewGroup.MarginLayoutParams lpActions = (ViewGroup.MarginLayoutParams) action.getLayoutParams();
            lpActions.setMarginStart(descriptionMarginStart);
            // The actions row collapses to zero height in the banner state and gets its full
            // height back otherwise.
            lpActions.height = isBanner ? 0 : res.getDimensionPixelSize(R.dimen.lb_details_v2_actions_height);
            action.setLayoutParams(lpActions);
        }

        // This check is outside the state-change test, so every layout in the full state resets
        // the frame height to details_overview_frame_height.
        if (viewHolder.getState() == STATE_FULL) {
            ViewGroup.MarginLayoutParams lpFrame = (ViewGroup.MarginLayoutParams) viewHolder.getOverviewView().getLayoutParams();
            lpFrame.height = viewHolder.view.getResources().getDimensionPixelSize(R.dimen.details_overview_frame_height);
            viewHolder.getOverviewView().setLayoutParams(lpFrame);
            viewHolder.getOverviewView().requestLayout();
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fullwidth_details_overview;
    }

    @Override
    public void setEntranceTransitionState(RowPresenter.ViewHolder holder, boolean afterTransition) {
        // Handler() binds to the calling thread's looper. The flag is set 500 ms after the
        // after-transition call, so layouts in that window still update margins directly.
        super.setEntranceTransitionState(holder, afterTransition);
        if(afterTransition) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isTransitionEnded = true;
                }
            }, 500);
        }
    }

    /**
     * Animates the view's top margin, not a translation, from its value when the animation is
     * built to the target value. It rewrites the layout params on every frame.
     */
    private static final class TranslateAnimation extends Animation {

        private static final int ANIMATION_DURATION = 300;
        private final View view;
        private final int targetValue;
        private final int initialValue;

        public TranslateAnimation(View view, int targetValue) {
            this.view = view;
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            this.targetValue = targetValue;
            this.initialValue = lp.topMargin;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // Duration is in milliseconds, so each margin move lasts 300 ms.
            setDuration(ANIMATION_DURATION);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // Linear step between the two margins: from 0 to 140 at interpolatedTime 0.5 gives 70.
            lp.topMargin = (int) (initialValue + (targetValue - initialValue) * interpolatedTime);
            view.setLayoutParams(lp);
        }

        @Override
        public boolean willChangeBounds() {
            // Returns true because each frame changes layout params and so the view's bounds.
            return true;
        }
    }
}

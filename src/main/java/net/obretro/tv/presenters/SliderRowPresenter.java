/*
 * Makes a leanback list row behave as an auto-advancing slider. Attaching the row, expanding it,
 * or changing its scroll state each schedules a SliderPageChangeRunnable 10 seconds later on one
 * lazily created Handler. Each time, any pending runnable is cancelled first, and detaching the
 * row cancels it too. The scroll listener copies the grid's selected position into
 * selectedPosition. The runnable receives this presenter and can read or change that position
 * through getSelectedPosition and setSelected. Because the handler is shared, all rows of one
 * presenter instance have at most one pending page change between them.
 */
package net.obretro.tv.presenters;

import android.os.Handler;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ListRowView;
import androidx.leanback.widget.RowPresenter;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import net.obretro.tv.helpers.SliderPageChangeRunnable;

public class SliderRowPresenter extends ListRowPresenter {

    /**
     * Delay in milliseconds: 10 * 1000 = 10 seconds between automatic page changes.
     */
    private static final int PAGE_CHANGE_INTERVAL = 10 * 1000;
    /**
     * The last selected slide index. It is updated by the scroll listener and by setSelected.
     */
    private int selectedPosition = 0;
    private Handler handler;

    /**
     * The cast to HorizontalGridView holds because this listener is added only to row grid views
     * in initializeRowViewHolder. Any scroll, including a user's, restarts the 10-second
     * countdown.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            selectedPosition = ((HorizontalGridView) recyclerView).getSelectedPosition();
            scrollToNext(recyclerView);
        }
    };

    public SliderRowPresenter() {
        super(FocusHighlight.ZOOM_FACTOR_XSMALL);
        // Custom activate policy, with no rounded corners on the child cards.
        setSyncActivatePolicy(SYNC_ACTIVATED_CUSTOM);
        enableChildRoundedCorners(false);
    }

    @Override
    protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
        super.initializeRowViewHolder(holder);
        ListRowPresenter.ViewHolder vh = (ViewHolder) getRowViewHolder(holder);
        if (vh != null) {
            HorizontalGridView gridView = vh.getGridView();
            // Removing before adding keeps at most one registration of this listener on a grid,
            // even if the holder is initialized again.
            gridView.removeOnScrollListener(scrollListener);
            gridView.addOnScrollListener(scrollListener);
        }
    }

    @Override
    protected void onRowViewDetachedFromWindow(RowPresenter.ViewHolder vh) {
        super.onRowViewDetachedFromWindow(vh);
        // Cancels the pending page change so no runnable fires for a row that is off the window.
        stopScroll();
    }

    @Override
    protected void onRowViewExpanded(RowPresenter.ViewHolder holder, boolean expanded) {
        super.onRowViewExpanded(holder, expanded);
        ListRowPresenter.ViewHolder vh = (ViewHolder) getRowViewHolder(holder);
        if (vh != null) {
            scrollToNext(vh.getGridView());
        }
    }

    @Override
    protected void onRowViewSelected(RowPresenter.ViewHolder holder, boolean selected) {
        super.onRowViewSelected(holder, selected);
        // The header view is hidden whenever selection changes, so the slider row never shows a
        // title.
        if (holder.getHeaderViewHolder() != null && holder.getHeaderViewHolder().view != null) {
            holder.getHeaderViewHolder().view.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onRowViewAttachedToWindow(RowPresenter.ViewHolder vh) {
        super.onRowViewAttachedToWindow(vh);
        RecyclerView recyclerView = ((ListRowView) vh.view).getGridView();
        scrollToNext(recyclerView);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelected(int position) {
        selectedPosition = position;
    }

    public void scrollToNext(RecyclerView view) {
        // Created on first use. The no-argument Handler binds to the calling thread's looper, here
        // the thread running the presenter callbacks.
        if (handler == null) {
            handler = new Handler();
        }
        // Cancelling first leaves exactly one pending runnable after each call.
        stopScroll();
        handler.postDelayed(new SliderPageChangeRunnable(view, this), PAGE_CHANGE_INTERVAL);
    }

    public void stopScroll() {
        if (handler != null) {
            // The null token removes every callback and message on this handler, not only
            // page-change runnables.
            handler.removeCallbacksAndMessages(null);
        }
    }
}

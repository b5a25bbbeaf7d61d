/*
 * Shows videos in a five-column grid loaded page by page. Subclasses supply only requestPage. Each
 * page answer is appended, and selecting an item in the last row asks for the next page. mCallback
 * marks the request in flight, so at most one page loads at a time and answers to replaced
 * requests are ignored.
 */
package net.obretro.tv.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import androidx.leanback.app.VerticalGridFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import java.util.List;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.model.Video;
import net.obretro.model.VideoList;
import net.obretro.tv.activities.VideoDetailsActivity;
import net.obretro.tv.presenters.VideoCardPresenter;
import net.obretro.tv.views.ImageCardViewEx;
import net.obretro.utils.Ln;

/**
 * A grid of videos loaded page by page: the next page is asked for when the selection reaches the
 * last row. A card opens the video's details.
 */
public abstract class VideoGridFragment extends VerticalGridFragment {

    private static final String TAG = VideoGridFragment.class.getSimpleName();
    /**
     * Used both as the grid's column count and as the size of the last row that triggers the next
     * page.
     */
    private static final int COLUMNS = 5;
    /**
     * A page shorter than this size means the list has ended.
     */
    private static final int PAGE_SIZE = RequestManager.VIDEO_LIST_SIZE;

    private ArrayObjectAdapter mAdapter;
    /**
     * The callback of the page being loaded; null when none is. Answers to any other are stale.
     */
    private RequestCallback mCallback;
    /**
     * False until a full page arrives, so a first page that fails or comes back short never asks
     * for more.
     */
    private boolean mHasMore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(COLUMNS);
        setGridPresenter(gridPresenter);
        mAdapter = new ArrayObjectAdapter(new VideoCardPresenter(getActivity()));
        setAdapter(mAdapter);
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                      RowPresenter.ViewHolder rowViewHolder, Row row) {
                View sharedView = ((ImageCardViewEx) itemViewHolder.view).getCardParent();
                VideoDetailsActivity.show(getActivity(), (Video) item, sharedView);
            }
        });
        setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                       RowPresenter.ViewHolder rowViewHolder, Row row) {
                // For example, with 40 videos loaded and 5 columns, selecting index 35 or later
                // loads the next page. The null check stops a second request while one is in
                // flight.
                if (mHasMore && mCallback == null && mAdapter.indexOf(item) >= mAdapter.size() - COLUMNS) {
                    loadPage();
                }
            }
        });
        // Called last, after the adapter and listeners exist. A subclass must set its own fields
        // before calling super.onCreate, because requestPage runs from here.
        reload();
    }

    /**
     * Drops the videos shown and loads the first page again.
     */
    protected void reload() {
        // A page still in flight is not cancelled, but loadPage replaces mCallback, so that older
        // answer is dropped.
        mAdapter.clear();
        loadPage();
    }

    private void loadPage() {
        mCallback = new RequestCallback() {
            @Override
            public void onReceive(DataType dataType, Parcelable data) {
                // The identity check ignores answers from requests that reload has since replaced.
                if (mCallback == this) {
                    mCallback = null;
                    List<Video> videos = ((VideoList) data).getVideos();
                    // A full page means there may be more. If the last page is exactly PAGE_SIZE
                    // long, one more request comes back empty and then sets this to false.
                    mHasMore = videos.size() >= PAGE_SIZE;
                    mAdapter.addAll(mAdapter.size(), videos);
                }
            }

            @Override
            public void onError(DataType dataType, int errorCode, String errorMessage) {
                if (mCallback == this) {
                    // Clearing the callback without touching mHasMore lets a later selection near
                    // the end try the same page again.
                    mCallback = null;
                    Ln.e(TAG, "videos not loaded: %d %s", errorCode, errorMessage);
                }
            }
        };
        // The offset is the number of videos already shown, so pages follow one another. For
        // example, after two pages of 20 the next request starts at 40.
        requestPage(RequestManager.create(getActivity(), mCallback), mAdapter.size(), PAGE_SIZE);
    }

    /**
     * Asks the manager for limit videos from offset; the answer must be a VideoList.
     */
    protected abstract void requestPage(RequestManager manager, int offset, int limit);
}

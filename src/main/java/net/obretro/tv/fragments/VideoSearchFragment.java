/*
 * Runs a video search each time the query text changes or is submitted. The found videos go into a
 * single row headed by the query. Each new query clears the results and replaces mCallback, so
 * only the newest search can add a row. Clicking a card opens that video's details.
 */
package net.obretro.tv.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import androidx.leanback.app.SearchFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.text.TextUtils;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.model.Video;
import net.obretro.model.VideoList;
import net.obretro.tv.activities.VideoDetailsActivity;
import net.obretro.tv.presenters.VideoCardPresenter;
import net.obretro.tv.views.ImageCardViewEx;

/**
 * Searches videos as the query is typed and shows the found ones in a row; a card opens the
 * video's details.
 */
public class VideoSearchFragment extends SearchFragment implements SearchFragment.SearchResultProvider {

    private ArrayObjectAdapter mRowsAdapter;
    /**
     * The callback of the latest search; answers to earlier ones are dropped.
     */
    private RequestCallback mCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One rows adapter serves every query; search clears it before each new request.
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setSearchResultProvider(this);
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                      RowPresenter.ViewHolder rowViewHolder, Row row) {
                VideoDetailsActivity.show(getActivity(), (Video) item,
                        ((ImageCardViewEx) itemViewHolder.view).getCardParent());
            }
        });
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        // The search fragment shows whatever is in this adapter as the results.
        return mRowsAdapter;
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        search(newQuery);
        // Returning true marks the text change as handled.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        search(query);
        return true;
    }

    private void search(final String query) {
        // Cleared before anything else, so old results disappear even when the new query finds
        // nothing.
        mRowsAdapter.clear();
        if (TextUtils.isEmpty(query)) {
            // An empty query requests nothing, and the null callback makes any answer still in
            // flight stale.
            mCallback = null;
            return;
        }
        mCallback = new RequestCallback() {
            @Override
            public void onReceive(DataType dataType, Parcelable data) {
                VideoList list = (VideoList) data;
                // An answer from an older query, or an empty list, adds no row.
                if (mCallback == this && !list.getVideos().isEmpty()) {
                    ArrayObjectAdapter videos = new ArrayObjectAdapter(new VideoCardPresenter(getActivity()));
                    videos.addAll(0, list.getVideos());
                    // The row's header is the query that produced it.
                    mRowsAdapter.add(new ListRow(new HeaderItem(query), videos));
                }
            }
        };
        // Only the first page is fetched, from offset 0, with the usual list size.
        RequestManager.create(getActivity(), mCallback).search(query, 0, RequestManager.VIDEO_LIST_SIZE);
    }
}

/*
 * Shows a member's details row and filmography row. The member passed in the intent is shown only
 * after a fresh copy is loaded by its id. On success the rows are built, with the photo arriving
 * later. On failure the error screen opens, and skipping it closes this screen too. Clicking a
 * filmography card opens that video's details, with the card as the shared view.
 */
package net.obretro.tv.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.leanback.app.DetailsFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.model.Member;
import net.obretro.model.Video;
import net.obretro.tv.R;
import net.obretro.tv.activities.ErrorActivity;
import net.obretro.tv.activities.MemberDetailsActivity;
import net.obretro.tv.activities.VideoDetailsActivity;
import net.obretro.tv.presenters.MemberDetailsPresenter;
import net.obretro.tv.presenters.VideoCardPresenter;
import net.obretro.tv.views.ImageCardViewEx;
import net.obretro.utils.LangUtils;

/**
 * Details of a member (an actor or director): name, original name, description and photo, then
 * the filmography, whose cards open the videos' details.
 */
public class MemberDetailsFragment extends DetailsFragment {

    private Member mMember;
    private ArrayObjectAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // At first only the id is needed; the whole member replaces this object when the request
        // answers.
        mMember = getActivity().getIntent().getParcelableExtra(MemberDetailsActivity.EXTRA_MEMBER);

        // The overview row wraps MemberDetailsPresenter for the text, over the primary background
        // colour.
        FullWidthDetailsOverviewRowPresenter detailsPresenter = new FullWidthDetailsOverviewRowPresenter(
                new MemberDetailsPresenter());
        detailsPresenter.setBackgroundColor(getResources().getColor(R.color.background_primary));
        ClassPresenterSelector selector = new ClassPresenterSelector();
        // The selector picks a presenter by row class, so the one adapter can hold both the
        // overview row and the filmography ListRow.
        selector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);
        selector.addClassPresenter(ListRow.class, new ListRowPresenter());
        mAdapter = new ArrayObjectAdapter(selector);
        setAdapter(mAdapter);

        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                      RowPresenter.ViewHolder rowViewHolder, Row row) {
                // Only Video items react; the cast assumes every card view is an ImageCardViewEx,
                // as VideoCardPresenter makes.
                if (item instanceof Video) {
                    VideoDetailsActivity.show(getActivity(), (Video) item,
                            ((ImageCardViewEx) itemViewHolder.view).getCardParent());
                }
            }
        });

        // Both callbacks check isAdded(), because the answer can arrive after the fragment is
        // gone, when getActivity() and the adapter are no longer usable.
        RequestManager.create(getActivity(), new RequestCallback() {
            @Override
            public void onReceive(DataType dataType, Parcelable data) {
                if (isAdded()) {
                    // The loaded member replaces the one from the intent, so setupRows reads the
                    // full data.
                    mMember = (Member) data;
                    setupRows();
                }
            }

            @Override
            public void onError(DataType dataType, int errorCode, String errorMessage) {
                if (isAdded()) {
                    // Opened through the activity; the skip result is handled in onActivityResult
                    // below.
                    new ErrorActivity.Builder()
                            .setErrorCode(errorCode)
                            .setErrorMessage(errorMessage)
                            .buildAndStart(getActivity());
                }
            }
        }).getMember(mMember.getId());
    }

    private void setupRows() {
        final DetailsOverviewRow detailsRow = new DetailsOverviewRow(mMember);
        // The photo loads asynchronously: the row is added at once without an image, and the
        // bitmap is set on it when Glide delivers.
        Glide.with(getActivity())
                .load(mMember.getAvatar().getBigImageUrl())
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // This runs later, so it relies on the fragment still having its activity
                        // when the image arrives.
                        detailsRow.setImageBitmap(getActivity(), resource);
                    }
                });
        // Cleared first, so building the rows again replaces them instead of adding a second
        // overview row.
        mAdapter.clear();
        mAdapter.add(detailsRow);
        // With a null or empty filmography, only the overview row is shown.
        if (LangUtils.isNotEmpty(mMember.getFilmography())) {
            ArrayObjectAdapter videos = new ArrayObjectAdapter(new VideoCardPresenter(getActivity()));
            videos.addAll(0, mMember.getFilmography());
            mAdapter.add(new ListRow(new HeaderItem(getString(R.string.title_filmography)), videos));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call keeps the default result handling before the skip check.
        super.onActivityResult(requestCode, resultCode, data);
        // Skipping the error leaves the member's screen too.
        if (requestCode == ErrorActivity.REQUEST_CODE && resultCode == ErrorActivity.RESULT_SKIP) {
            getActivity().finish();
        }
    }
}

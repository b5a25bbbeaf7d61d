/*
 * Shows a category's videos in the paged grid of VideoGridFragment, and requestPage picks the API
 * call by category id. For categories the FilterHelper can filter and sort, the title becomes a
 * FilterSortTitleView whose buttons open ChoiceFragment as a guided step over the grid.
 * ChoiceFragment writes the chosen sort or genres into this fragment's FilterHelper and calls
 * applyFilterSort, which updates the title and reloads. The FilterHelper is the one shared state,
 * read by the title, by requestPage and by the choice step.
 */
package net.obretro.tv.fragments;

import android.app.Activity;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.obretro.api.RequestManager;
import net.obretro.model.Category;
import net.obretro.model.Configuration;
import net.obretro.model.Genre;
import net.obretro.tv.AppConfig;
import net.obretro.tv.R;
import net.obretro.tv.activities.CategoryActivity;
import net.obretro.tv.helpers.FilterHelper;
import net.obretro.tv.utils.AccentedFocusActionStylist;
import net.obretro.tv.views.FilterSortTitleView;

/**
 * The videos of a category. Real categories are sorted and filtered by genre from the buttons of
 * the title; the pseudo categories (bought, favourites, ...) are the user's lists as they are.
 */
public class CategoryFragment extends VideoGridFragment implements FilterSortTitleView.OnActionSelected {

    /**
     * Parallel to SORT_TITLES: index i is both a sort type and its label, and ChoiceFragment uses
     * i as the action id, so both arrays must keep the same order and length.
     */
    private static final String[] SORT_TYPES = {FilterHelper.SortType.POPULAR, FilterHelper.SortType.ADD,
            FilterHelper.SortType.RECOMMENDED};
    private static final int[] SORT_TITLES = {R.string.label_sort_popular, R.string.label_sort_add,
            R.string.label_sort_recommended};

    private Category mCategory;
    private FilterHelper mFilterHelper;
    private FilterSortTitleView mTitleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the category and helper are already set if the base
        // class's creation calls requestPage or onInflateTitleView.
        mCategory = getActivity().getIntent().getParcelableExtra(CategoryActivity.EXTRA_CATEGORY);
        mFilterHelper = new FilterHelper(mCategory.id);
        super.onCreate(savedInstanceState);
        setTitle(mCategory.title);
    }

    @Override
    public View onInflateTitleView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Categories the helper cannot filter or sort keep the default title view, and mTitleView
        // then stays null.
        if (!mFilterHelper.canApplyFilterSort()) {
            return super.onInflateTitleView(inflater, parent, savedInstanceState);
        }
        mTitleView = new FilterSortTitleView(parent.getContext());
        // Takes the browse title's id so it stands in the default title view's place.
        mTitleView.setId(R.id.browse_title_group);
        mTitleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mTitleView.setListener(this);
        // Seeded from the helper so a recreated title view shows the current choice.
        mTitleView.setSortType(mFilterHelper.getSortType());
        mTitleView.setFilters(mFilterHelper.getSelectedGenres());
        mTitleView.animateFadeIn();
        return mTitleView;
    }

    @Override
    protected void requestPage(RequestManager manager, int offset, int limit) {
        // The pseudo categories map to the user's list calls and ignore sort and genres; any other
        // id is a real category.
        switch (mCategory.id) {
            case Configuration.BOUGHT:
                manager.getBought(offset, limit);
                break;
            case Configuration.FAVORITES:
                manager.getFavoritesMovies(offset, limit);
                break;
            case Configuration.PREMIERES:
                manager.getTvodVideos(offset, limit);
                break;
            case Configuration.SUBSCRIPTIONS:
                manager.getSvodVideos(offset, limit, -1);
                break;
            case Configuration.RECOMMENDATIONS:
                // getRecommendations takes limit before offset, unlike the other calls here.
                manager.getRecommendations(limit, offset);
                break;
            default:
                manager.getVideos(mCategory.id, offset, limit, mFilterHelper.getSortType(),
                        mFilterHelper.getSelectedGenres());
                break;
        }
    }

    @Override
    public void onSortClick() {
        showChoice(false);
    }

    @Override
    public void onFilterClick() {
        showChoice(true);
    }

    private void showChoice(boolean genres) {
        ChoiceFragment choice = new ChoiceFragment();
        Bundle args = new Bundle();
        args.putBoolean(ChoiceFragment.ARG_GENRES, genres);
        choice.setArguments(args);
        // The target links the step back to this fragment, which it reads through target() for the
        // helper, the category and applyFilterSort.
        choice.setTargetFragment(this, 0);
        // Adds the step over the grid on the back stack, from which popBackStack later removes it.
        GuidedStepFragment.add(getFragmentManager(), choice);
    }

    /**
     * Shows the sort and genres now chosen and loads the videos again.
     */
    void applyFilterSort() {
        mTitleView.setSortType(mFilterHelper.getSortType());
        mTitleView.setFilters(mFilterHelper.getSelectedGenres());
        reload();
    }

    /**
     * The choice of a sort (one of them; chosen, the step closes) or of genres (any of them; each
     * change applies at once), shown over the grid.
     */
    public static class ChoiceFragment extends GuidedStepFragment {

        /**
         * Argument key: true shows the genre checkboxes, false the sort choice.
         */
        static final String ARG_GENRES = "genres";

        private CategoryFragment target() {
            return (CategoryFragment) getTargetFragment();
        }

        private boolean isGenres() {
            return getArguments().getBoolean(ARG_GENRES);
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            // The choice kind is the title, and the category title is the breadcrumb.
            return new GuidanceStylist.Guidance(getString(isGenres() ? R.string.title_genres : R.string.title_sort),
                    null, target().mCategory.title, null);
        }

        @Override
        public GuidedActionsStylist onCreateActionsStylist() {
            return new AccentedFocusActionStylist();
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            FilterHelper helper = target().mFilterHelper;
            Activity context = getActivity();
            if (isGenres()) {
                // Each genre's id is its action id; all share the checkbox set, so several can be
                // checked, and each starts checked if the helper already has it.
                for (Genre genre : AppConfig.getConfiguration().getGenresByCategoryId(target().mCategory.id)) {
                    actions.add(new GuidedAction.Builder(context).id(genre.id).title(genre.title)
                            .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                            .checked(helper.getSelectedGenres().contains(genre.id)).build());
                }
            } else {
                for (int i = 0; i < SORT_TYPES.length; i++) {
                    // Sort actions share the default check set, so only one is checked; the action
                    // id is the index into SORT_TYPES, so id 1 stands for ADD.
                    actions.add(new GuidedAction.Builder(context).id(i).title(SORT_TITLES[i])
                            .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID).checked(SORT_TYPES[i].equals(helper.getSortType())).build());
                }
            }
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            FilterHelper helper = target().mFilterHelper;
            if (isGenres()) {
                List<Integer> genres = new ArrayList<>();
                // The whole checked set is rebuilt from every action, so with genre 3 already on,
                // checking 5 gives [3, 5] in list order.
                for (GuidedAction genre : getActions()) {
                    if (genre.isChecked()) {
                        genres.add((int) genre.getId());
                    }
                }
                // Reloads only when setFilters returns true; the step stays open for further
                // changes.
                if (helper.setFilters(genres)) {
                    target().applyFilterSort();
                }
            } else {
                // Saves the sort and reloads even when the same sort is picked again, then closes
                // the step.
                helper.setSortType(SORT_TYPES[(int) action.getId()]);
                target().applyFilterSort();
                getFragmentManager().popBackStack();
            }
        }
    }
}

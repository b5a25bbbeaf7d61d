/*
 * Holds the sort type and the selected genre ids for one category, and allows sorting and
 * filtering only for films, cartoons, series and TV shows, the ids listed in a static list. Each
 * setter returns true only when the category allows the change and the value differs from the
 * stored one, so a caller can use the result to decide whether to reload. For any other category
 * the setters put the state back to the default sort and an empty filter list.
 */
package net.obretro.tv.helpers;

import android.support.annotation.StringDef;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.obretro.model.Configuration;

public class FilterHelper {

    private String sortType;

    private int categoryId;

    private List<Integer> filters;

    /**
     * Shared by all instances and filled only by the static block below, so canApplyFilterSort
     * depends only on the category id.
     */
    private static List<Integer> categoriesWithFilter = new ArrayList<>();

    static {
        categoriesWithFilter.add(Configuration.FILMS);
        categoriesWithFilter.add(Configuration.CARTOONS);
        categoriesWithFilter.add(Configuration.SERIES);
        categoriesWithFilter.add(Configuration.TV_SHOWS);
    }

    public FilterHelper(int categoryId) {
        this.categoryId = categoryId;
        filters = new ArrayList<>();
        sortType = SortType.DEFAULT;
    }

    @SortType
    public String getSortType(){
        // A null or empty sort falls back to DEFAULT, so callers never receive an empty value.
        return TextUtils.isEmpty(sortType) ? SortType.DEFAULT : sortType;
    }

    public boolean setSortType(@SortType String sortType) {
        boolean isSortSet;
        // Any other case, including a repeat of the stored value, sets the sort to DEFAULT and
        // returns false.
        if (canApplyFilterSort() && !sortType.equals(this.sortType)) {
            this.sortType = sortType;
            isSortSet = true;
        } else {
            this.sortType = SortType.DEFAULT;
            isSortSet = false;
        }

        return isSortSet;
    }

    public void resetFilter() {
        filters.clear();
    }

    public boolean setFilters(List<Integer> filters) {
        boolean areFiltersSet;
        if (canApplyFilterSort()) {
            // List.equals compares elements in order, so the same genres given in a different
            // order count as a change and return true.
            if (!this.filters.equals(filters)) {
                // The caller's list is stored as given, so a later resetFilter clears that same
                // list object.
                this.filters = filters;
                areFiltersSet = true;
            } else {
                areFiltersSet = false;
            }
        } else {
            this.filters.clear();
            areFiltersSet = false;
        }

        return areFiltersSet;
    }

    public List<Integer> getSelectedGenres() {
        // A category without filtering always yields an empty list, even if genres were stored
        // earlier.
        return filters != null && canApplyFilterSort() ? filters : Collections.<Integer>emptyList();
    }

    public boolean canApplyFilterSort() {
        return categoriesWithFilter.contains(categoryId);
    }

    @StringDef({SortType.POPULAR, SortType.RECOMMENDED, SortType.ADD})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SortType {
        // DEFAULT holds the same string as POPULAR, so a sort read back as "popular" cannot be
        // told apart from the default.
        String DEFAULT = "popular";
        String POPULAR = "popular";
        String RECOMMENDED = "recommended";
        String ADD = "add";
    }
}

/*
 * Maps each category id from Configuration to a pair of string resource ids, a stub and a title,
 * held in one static SparseArray that is filled once when the class loads. The pair's key is the
 * stub and its value is the title, and categoryStub and categoryTitle each read one half. An id
 * that bindTitles did not put in gets null from SparseArray.get, so either lookup then throws
 * NullPointerException.
 */
package net.obretro.tv.helpers;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.util.SparseArray;

import net.obretro.model.Configuration;
import net.obretro.tv.R;
import net.obretro.utils.IntTuple;

public final class CategoryHelper {

    /**
     * Built once during class initialization and only read afterwards, so the lookups need no
     * locking.
     */
    private static final SparseArray<IntTuple> titles = bindTitles();

    private CategoryHelper(){}

    // Category id -> (stub string, title string)
    @NonNull
    private static SparseArray<IntTuple> bindTitles() {
        SparseArray<IntTuple> titles = new SparseArray<>();
        titles.put(Configuration.BOUGHT, new IntTuple(R.string.category_title_bought,        R.string.title_bought));
        titles.put(Configuration.FAVORITES, new IntTuple(R.string.category_title_favorites,     R.string.title_favorites));
        titles.put(Configuration.FILMS, new IntTuple(R.string.category_title_films,         R.string.title_films));
        titles.put(Configuration.RECOMMENDATIONS, new IntTuple(R.string.category_title_recommended,   R.string.title_recommended));
        titles.put(Configuration.SERIES, new IntTuple(R.string.category_title_series,        R.string.title_series));
        titles.put(Configuration.TV_SHOWS, new IntTuple(R.string.category_title_tvshows,       R.string.title_tvshows));
        titles.put(Configuration.PREMIERES, new IntTuple(R.string.category_title_premieres,     R.string.title_premieres));
        titles.put(Configuration.SUBSCRIPTIONS, new IntTuple(R.string.category_title_subscriptions, R.string.title_subscriptions));
        // SLIDERS maps both the stub and the title to the same resource.
        titles.put(Configuration.SLIDERS, new IntTuple(R.string.empty,                        R.string.empty));
        titles.put(Configuration.CARTOONS, new IntTuple(R.string.category_title_cartoons,      R.string.title_cartoons));
        titles.put(Configuration.TV, new IntTuple(R.string.category_title_tv,            R.string.title_tv));

        return titles;
    }

    @StringRes
    public static int categoryTitle(int category) {
        // IntTuple.value holds the title; for example, FILMS returns R.string.title_films.
        return titles.get(category).value;
    }

    @StringRes
    public static int categoryStub(int category) {
        // IntTuple.key holds the stub; for example, FILMS returns R.string.category_title_films.
        return titles.get(category).key;
    }

}

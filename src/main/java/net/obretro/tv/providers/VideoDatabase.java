/*
 * Builds search suggestion rows for videos. The public KEY constants alias the SearchManager
 * suggestion column names, so a cursor built with them is read by the system search UI. add turns
 * one Video into one row of a caller-supplied MatrixCursor.
 */
package net.obretro.tv.providers;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.MatrixCursor;
import android.text.TextUtils;

import java.util.Arrays;

import net.obretro.model.Video;
import net.obretro.model.VideoDetails;
import net.obretro.tv.R;
import net.obretro.utils.LangUtils;

public class VideoDatabase {

    public static final String KEY_NAME = SearchManager.SUGGEST_COLUMN_TEXT_1;
    public static final String KEY_DESCRIPTION = SearchManager.SUGGEST_COLUMN_TEXT_2;
    public static final String KEY_ICON = SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE;
    public static final String KEY_ACTION = SearchManager.SUGGEST_COLUMN_INTENT_ACTION;
    public static final String KEY_COLUMN_DURATION = SearchManager.SUGGEST_COLUMN_DURATION;
    public static final String KEY_VIDEO_WIDTH = SearchManager.SUGGEST_COLUMN_VIDEO_WIDTH;
    public static final String KEY_VIDEO_HEIGHT = SearchManager.SUGGEST_COLUMN_VIDEO_HEIGHT;
    public static final String KEY_PRODUCTION_YEAR = SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR;
    public static final String KEY_DATA_TYPE = SearchManager.SUGGEST_COLUMN_CONTENT_TYPE;
    public static final String KEY_IS_LIVE = SearchManager.SUGGEST_COLUMN_IS_LIVE;
    public static final String KEY_AUDIO_CHANNEL_CONFIG = SearchManager.SUGGEST_COLUMN_AUDIO_CHANNEL_CONFIG;
    public static final String KEY_PURCHASE_PRICE = SearchManager.SUGGEST_COLUMN_PURCHASE_PRICE;
    public static final String KEY_RENTAL_PRICE = SearchManager.SUGGEST_COLUMN_RENTAL_PRICE;
    public static final String KEY_RATING_STYLE = SearchManager.SUGGEST_COLUMN_RATING_STYLE;
    public static final String KEY_RATING_SCORE = SearchManager.SUGGEST_COLUMN_RATING_SCORE;

    /**
     * Only values whose column exists in the cursor are kept, so the caller's column list decides
     * which of these fields appear. Example: a video from country "France" with year "1999" yields
     * the description "France, 1999" and a production year derived from "1999", with 0 passed to
     * LangUtils.asInt as its fallback. The video id goes into the intent data column, which the
     * search UI puts on the intent it fires when the row is chosen, along with the global_search
     * string as the action.
     */
    public static void add(Context context, MatrixCursor cursor, Video video) {
        VideoDetails details = video.getDetails();

        Resources resources = context.getResources();

        cursor.newRow()
                .add(KEY_NAME, details.getTitle())
                .add(KEY_DESCRIPTION, TextUtils.join(", ", Arrays.asList(details.getCountry(), details.getYear())))
                .add(KEY_ICON, details.getImage().getBigImageUrl())
                .add(KEY_ACTION, context.getString(R.string.global_search))
                .add(KEY_VIDEO_WIDTH, resources.getDimensionPixelSize(R.dimen.video_item_width))
                .add(KEY_VIDEO_HEIGHT, resources.getDimensionPixelSize(R.dimen.video_item_height))
                .add(KEY_PRODUCTION_YEAR, LangUtils.asInt(details.getYear(), 0))
                .add(SearchManager.SUGGEST_COLUMN_INTENT_DATA, video.getId());
    }
}

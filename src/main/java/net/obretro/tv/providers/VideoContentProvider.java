/*
 * Serves search suggestions for the system search UI by fetching matching videos from the network
 * and returning them as a cursor. query checks the URI and then passes the first selection
 * argument to getSuggestions. That method starts an async search through RequestManager and waits
 * on a latch until the callback, which runs through the shared handler, fills the shared result
 * cursor. Only reads are supported: insert, delete and update throw.
 */
package net.obretro.tv.providers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.model.Video;
import net.obretro.model.VideoList;

public class VideoContentProvider extends ContentProvider {

    private static String TAG = VideoContentProvider.class.getSimpleName();

    public static String AUTHORITY = "net.obretro.tv";

    /**
     * Only the suggestion query path is registered, with or without a trailing segment, so match
     * yields SEARCH_SUGGEST or NO_MATCH.
     */
    private static final UriMatcher URI_MATCHER;

    private static final int SEARCH_SUGGEST = 0;
    private static final int REFRESH_SHORTCUT = 1;

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY,
                SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY,
                SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        return matcher;
    }

    static {
        URI_MATCHER = buildUriMatcher();
    }

    private MatrixCursor resultCursor;
    /**
     * Bound to the looper of the thread that constructs the provider; RequestCallback is given it
     * for delivering results.
     */
    final Handler handler = new Handler();


    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        switch (URI_MATCHER.match(uri)) {
            case SEARCH_SUGGEST:
                // The system search UI passes the typed text as selectionArgs[0].
                if (selectionArgs == null) {
                    throw new IllegalArgumentException(
                            "selectionArgs must be provided for the Uri: " + uri);
                }
                Log.d(TAG, "search suggest: " + selectionArgs[0] + " URI: " + uri);
                return getSuggestions(uri, selectionArgs[0]);
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    /**
     * Only one result cursor exists at a time, so queries run one after another. Each call closes
     * the previous cursor, so a caller still holding it sees it closed.
     */
    private synchronized Cursor getSuggestions(Uri path, String query) {
        // A count of one lets whichever of onReceive or onError runs first release the wait below.
        final CountDownLatch latch = new CountDownLatch(1);

        if (resultCursor != null && !resultCursor.isClosed()) {
            resultCursor.close();
        }

        String s = query.toLowerCase();

        // VideoDatabase.add also writes width, height and year, but MatrixCursor's RowBuilder.add
        // ignores column names not in this list, so only these six columns carry data.
        String[] columns = {
                BaseColumns._ID,
                VideoDatabase.KEY_NAME,
                VideoDatabase.KEY_DESCRIPTION,
                VideoDatabase.KEY_ICON,
                VideoDatabase.KEY_ACTION,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA,
        };

        resultCursor = new MatrixCursor(columns);

        // Blocks until the search request has delivered a result or an error.
        RequestManager.create(getContext(), new RequestCallback(handler) {
            @Override
            public void onReceive(DataType dataType, Parcelable data) {
                VideoList resultList = dataType.cast(data);

                for (Video video : resultList.getVideos()) {
                    // Each returned video becomes one row, in the order the server sent them.
                    VideoDatabase.add(VideoContentProvider.this.getContext(), resultCursor, video);
                }

                latch.countDown();
            }

            @Override
            public void onError(DataType dataType, int code, String message) {
                latch.countDown();
            }
        }).search(s, 0, 20);

        try {
            // On interruption the trace is printed and the cursor is returned with whatever rows
            // were added so far.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // After an error this cursor has columns but no rows.
        return resultCursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            case REFRESH_SHORTCUT:
                return SearchManager.SHORTCUT_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only; insert, delete and update all throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

}

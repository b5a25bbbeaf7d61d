/*
 * Remembers playback positions for films and series episodes, keyed by id, in a size-capped
 * least-recently-used cache held by a singleton. load replaces the cache contents with a JSON
 * array read from shared preferences, and save writes the current entries back in recency order,
 * so positions survive restarts. The same entries can also travel through a Parcel. Remembering a
 * position of zero or less removes the entry rather than storing it.
 */
package net.obretro.player.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatefulPositioner implements Positioner {

    private static final boolean DEBUG = false;
    private static final String TAG = "StatefulPositioner";

    private static final String PREFS_NAME = "positioner";
    private static final String PREFS_KEY_POSITIONS = "positioner_positions";
    /**
     * Default maximum number of remembered positions when no limit is given.
     */
    private static final int DEFAULT_LIMIT = 10;

    private final int mLimit;
    private final LruCache<Integer, Position> mPositions;

    public static StatefulPositioner from(Context context) {
        return from(context, DEFAULT_LIMIT);
    }

    private static StatefulPositioner sInstance;

    /**
     * Only the first call creates and loads the instance; later calls return it unchanged,
     * ignoring both the context and the limit passed.
     */
    public static StatefulPositioner from(Context context, int limit) {
        if (sInstance == null) {
            sInstance = new StatefulPositioner(limit);
            sInstance.load(context);
        }

        return sInstance;
    }

    private StatefulPositioner(int limit) {
        mLimit = limit;
        // LruCache counts each entry as size one by default, so the limit is a number of
        // positions.
        mPositions = new LruCache<>(mLimit);
    }

    /**
     * A missing id or position makes getInt or getLong throw JSONException, which aborts loading
     * of the whole array.
     */
    private static Position parsePosition(JSONObject json) throws JSONException {
        int id = json.getInt("id");
        long pos = json.getLong("position");

        Position position;
        // Both keys must be present for a series position; an object with only one of them is read
        // as a film position.
        if (json.has("season") && json.has("episode")) {
            int season = json.getInt("season");
            int episode = json.getInt("episode");
            position = Position.createSeriesPosition(id, pos, season, episode);
        } else {
            position = Position.createFilmPosition(id, pos);
        }

        return position;
    }

    private static List<Position> parsePositions(String source) throws JSONException {
        List<Position> result = new ArrayList<>();

        // A missing or empty stored string yields an empty list.
        if (!TextUtils.isEmpty(source)) {
            JSONArray json = new JSONArray(source);
            int length = json.length();
            for (int i = 0; i < length; i++) {
                JSONObject raw = json.getJSONObject(i);
                Position parsed = parsePosition(raw);
                result.add(parsed);
            }
        }

        return result;
    }

    @Override
    public void load(Context context) {
        // Entries are evicted first, so when the stored JSON fails to parse, even part way, the
        // cache ends up empty rather than keeping older entries.
        mPositions.evictAll();

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String source = prefs.getString(PREFS_KEY_POSITIONS, null);

        List<Position> positions = null;

        try {
            positions = parsePositions(source);
        } catch (JSONException e) {
            Log.e(TAG, "Error occurred while loading positions: ", e);
        }

        if (positions != null) {
            // The stored array was written from a snapshot ordered from least to most recently
            // used, so putting entries in order restores recency. The cap matters when the array
            // was written with a larger limit: the most recent entries, at its end, are kept.
            int size = Math.min(positions.size(), mLimit);
            for (int i = positions.size() - size; i < positions.size(); i++) {
                Position position = positions.get(i);
                mPositions.put(position.getId(), position);
            }
        }
    }

    private static JSONObject convertPositionToJson(Position position) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("id", position.getId());
        result.put("position", position.getPosition());

        if (position.isSeries()) {
            result.put("season", position.getSeasonId());
            result.put("episode", position.getEpisodeId());
        }

        return result;
    }

    private static JSONArray convertPositionsToJson(Collection<Position> positions) throws JSONException {
        JSONArray result = new JSONArray();
        for (Position position : positions) {
            JSONObject converted = convertPositionToJson(position);
            result.put(converted);
        }

        return result;
    }

    @Override
    public void save(Context context) {
        SharedPreferences.Editor prefs = context.
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // If conversion fails, null is written, which a later load treats like no saved data.
        JSONArray json = null;

        try {
            json = convertPositionsToJson(mPositions.snapshot().values());
        } catch (JSONException e) {
            Log.e(TAG, "Error occurred while storing positions: ", e);
        }

        prefs.putString(PREFS_KEY_POSITIONS, json == null ? null: json.toString());
        // apply commits to memory at once and writes to disk in the background.
        prefs.apply();
    }

    @Override
    public void clear() {
        mPositions.evictAll();
    }

    @Override
    public Position find(int id) {
        // LruCache.get also marks the entry as most recently used, so lookups affect which entries
        // are evicted first.
        return mPositions.get(id);
    }

    @Override
    public void remember(Position position) {
        setPosition(position);
    }

    @Override
    public void forget(int id) {
        mPositions.remove(id);
    }

    private void setPosition(Position position) {
        // Example: remembering position 0 for id 7 removes any entry for 7 instead of storing it.
        if (position.getPosition() > 0L) {
            mPositions.put(position.getId(), position);
        } else {
            mPositions.remove(position.getId());
        }
    }

    public static final Parcelable.Creator<StatefulPositioner> CREATOR
            = new Parcelable.Creator<StatefulPositioner>() {
        @Override
        public StatefulPositioner createFromParcel(Parcel in) {
            return new StatefulPositioner(in);
        }

        @Override
        public StatefulPositioner[] newArray(int size) {
            return new StatefulPositioner[size];
        }
    };

    private StatefulPositioner(Parcel in) {
        // Reads fields in the order writeToParcel writes them: limit, count, then id and position
        // pairs. Putting the pairs in that order rebuilds recency. The singleton is not set here.
        mLimit = in.readInt();

        int size = in.readInt();
        mPositions = new LruCache<>(mLimit);
        for (int i = 0; i < size; i++) {
            int id = in.readInt();
            Position position = in.readParcelable(Position.class.getClassLoader());
            mPositions.put(id, position);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Entries are written in snapshot order, least to most recently used, which the Parcel
        // constructor relies on.
        dest.writeInt(mLimit);

        dest.writeInt(mPositions.snapshot().size());
        for (Map.Entry<Integer, Position> entry: mPositions.snapshot().entrySet()) {
            int id = entry.getKey();
            Position position = entry.getValue();

            dest.writeInt(id);
            dest.writeParcelable(position, flags);
        }
    }
}

// Stand-in for the app's API server, written for the tests and the start (see ApiServer).
// The catalogue read from catalogue.json beside this class, its indexes, and what is computed
// from it alone: the EPG of a channel for a time window and the playable media of an id.
package net.obretro.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Catalogue {

    /** What a stream id can be: a film, an episode, a trailer, a live channel or a VOD channel. */
    static final class Playable {
        int id;
        String title;
        int duration;           // seconds, 0 for live
        JSONObject video;       // the film or series that decides access, null for channels
        JSONObject channel;     // the channel, for live and VOD channel placeholder streams
        boolean trailer;
        boolean dash;
        int[] bitrates;
        String[] audio;
        String[] subtitles;
    }

    /** A tariff with what it sells: kind "svod" (owner = subscription), "tvod" or "dto" (owner = film). */
    static final class TariffRef {
        final JSONObject tariff;
        final String kind;
        final JSONObject owner;

        TariffRef(JSONObject tariff, String kind, JSONObject owner) {
            this.tariff = tariff;
            this.kind = kind;
            this.owner = owner;
        }
    }

    static final int TVOD_GROUP = 10000;
    static final int DTO_GROUP = 20000;

    final JSONObject root;
    final Map<Integer, JSONObject> genres = new LinkedHashMap<>();
    final Map<Integer, JSONObject> categories = new LinkedHashMap<>();
    final Map<Integer, JSONObject> videos = new LinkedHashMap<>();
    final Map<Integer, JSONObject> seasons = new HashMap<>();
    final Map<Integer, JSONObject> episodes = new HashMap<>();
    final Map<Integer, JSONObject> seriesOf = new HashMap<>();      // season or episode id -> series
    final Map<Integer, JSONObject> trailers = new HashMap<>();      // trailer id -> film
    final Map<Integer, JSONObject> people = new LinkedHashMap<>();
    final Map<Integer, List<JSONObject>> comments = new HashMap<>(); // video id -> top-level comments
    final Map<Integer, JSONObject> collections = new LinkedHashMap<>();
    final Map<Integer, JSONObject> channels = new LinkedHashMap<>();
    final Map<Integer, JSONObject> channelsByEpg = new HashMap<>();
    final Map<Integer, JSONObject> packages = new LinkedHashMap<>();
    final Map<Integer, JSONObject> subscriptions = new LinkedHashMap<>();
    final Map<String, TariffRef> tariffs = new HashMap<>();
    final Map<Integer, List<Integer>> channelSubscriptions = new HashMap<>(); // channel -> subscription ids

    static Catalogue load() {
        try (InputStream in = Catalogue.class.getResourceAsStream("/net/obretro/server/catalogue.json")) {
            if (in == null) throw new IllegalStateException("catalogue.json is not on the class path");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new Catalogue(new JSONObject(new String(out.toByteArray(), "UTF-8")));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read catalogue.json", e);
        }
    }

    private Catalogue(JSONObject root) throws JSONException {
        this.root = root;
        index(root.getJSONArray("genres"), genres, "id");
        index(root.getJSONArray("categories"), categories, "id");
        index(root.getJSONArray("videos"), videos, "id");
        index(root.getJSONArray("people"), people, "id");
        index(root.getJSONArray("collections"), collections, "id");
        index(root.getJSONArray("tv_channels"), channels, "id");
        index(root.getJSONArray("tv_channels"), channelsByEpg, "epg_id");
        index(root.getJSONArray("tv_packages"), packages, "id");
        index(root.getJSONArray("subscriptions"), subscriptions, "subscription_id");

        for (JSONObject s : subscriptions.values()) {
            for (JSONObject t : list(s.getJSONArray("tariffs"))) {
                tariffs.put(t.getString("tariff_id"), new TariffRef(t, "svod", s));
            }
        }
        for (JSONObject v : videos.values()) {
            JSONObject byKind = v.optJSONObject("tariffs");
            if (byKind != null) {
                for (String kind : new String[]{"tvod", "dto"}) {
                    for (JSONObject t : list(byKind.optJSONArray(kind))) {
                        tariffs.put(t.getString("tariff_id"), new TariffRef(t, kind, v));
                    }
                }
            }
            JSONObject trailer = v.optJSONObject("trailer");
            if (trailer != null) trailers.put(trailer.getInt("id"), v);
            for (JSONObject season : list(v.optJSONArray("seasons"))) {
                seasons.put(season.getInt("id"), season);
                seriesOf.put(season.getInt("id"), v);
                for (JSONObject e : list(season.getJSONArray("episodes"))) {
                    e.put("season_id", season.getInt("id"));
                    episodes.put(e.getInt("id"), e);
                    seriesOf.put(e.getInt("id"), v);
                }
            }
        }
        for (JSONObject c : list(root.getJSONArray("comments"))) {
            int videoId = c.getInt("video_id");
            if (!comments.containsKey(videoId)) comments.put(videoId, new ArrayList<JSONObject>());
            comments.get(videoId).add(c);
        }
        for (JSONObject p : packages.values()) {
            if (!p.has("subscription_id")) continue;
            for (int channelId : ints(p.getJSONArray("channels"))) {
                if (!channelSubscriptions.containsKey(channelId)) {
                    channelSubscriptions.put(channelId, new ArrayList<Integer>());
                }
                channelSubscriptions.get(channelId).add(p.getInt("subscription_id"));
            }
        }
    }

    // ---- lookups ----

    /** The people of a video, in the catalogue's order. */
    List<JSONObject> peopleOf(JSONObject video) throws JSONException {
        List<JSONObject> res = new ArrayList<>();
        for (int id : ints(video.optJSONArray("people"))) {
            if (people.containsKey(id)) res.add(people.get(id));
        }
        return res;
    }

    int commentsCount(int videoId) {
        int n = 0;
        List<JSONObject> top = comments.get(videoId);
        if (top != null) {
            for (JSONObject c : top) n += 1 + length(c.optJSONArray("replies"));
        }
        return n;
    }

    /** Localised text: a plain string, or an object of language -> text (falls back to "en"). */
    static String text(Object value, String lang) {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            return o.has(lang) ? o.optString(lang) : o.optString("en");
        }
        return value == null ? "" : String.valueOf(value);
    }

    /** What stream id `id` plays, or null when it is nothing playable. */
    Playable playable(int id) throws JSONException {
        Playable p = new Playable();
        p.id = id;
        JSONObject v = videos.get(id);
        if (v != null && v.optBoolean("is_series")) {
            // a series plays its first episode
            JSONObject first = list(v.getJSONArray("seasons")).get(0).getJSONArray("episodes").getJSONObject(0);
            return playable(first.getInt("id"));
        }
        if (v != null) {
            fill(p, v, v.getString("title"), v.getInt("duration"));
            p.dash = v.optBoolean("dash");
        } else if (episodes.containsKey(id)) {
            JSONObject e = episodes.get(id);
            JSONObject series = seriesOf.get(id);
            fill(p, series, series.getString("title") + ". " + e.getString("title"), e.getInt("duration"));
        } else if (trailers.containsKey(id)) {
            JSONObject film = trailers.get(id);
            fill(p, film, film.getString("title") + " (trailer)", film.getJSONObject("trailer").getInt("duration"));
            p.trailer = true;
            p.subtitles = new String[0];
        } else if (channels.containsKey(id)) {
            JSONObject c = channels.get(id);
            p.channel = c;
            p.title = c.getString("title");
            // a VOD channel's own stream is a 10 minute placeholder between its programs
            p.duration = c.optBoolean("vod_channel") ? 600 : 0;
            p.bitrates = new int[]{360, 720};
            p.audio = new String[]{"ru"};
            p.subtitles = new String[0];
        } else {
            return null;
        }
        return p;
    }

    private void fill(Playable p, JSONObject video, String title, int duration) throws JSONException {
        p.video = video;
        p.title = title;
        p.duration = duration;
        p.bitrates = ints(video.optJSONArray("bitrates"));
        p.audio = strings(video.optJSONArray("audio"));
        p.subtitles = strings(video.optJSONArray("subtitles"));
    }

    // ---- EPG ----

    /**
     * The programs of a channel that overlap [from, to) (unix seconds): a regular channel repeats
     * its daily schedule (local time), a VOD channel loops its films back to back since the epoch.
     */
    List<JSONObject> programs(JSONObject channel, long from, long to) throws JSONException {
        List<JSONObject> res = new ArrayList<>();
        int epgId = channel.getInt("epg_id");
        if (channel.optBoolean("vod_channel")) {
            int[] films = ints(channel.getJSONArray("vod_programs"));
            long cycle = 0;
            for (int f : films) cycle += videos.get(f).getInt("duration");
            long t = Math.floorDiv(from, cycle) * cycle;
            for (int i = 0; t < to; i = (i + 1) % films.length) {
                JSONObject film = videos.get(films[i]);
                long end = t + film.getInt("duration");
                if (end > from) {
                    JSONObject p = program(epgId, t, end, film.getString("title"), film.getJSONArray("genres").optInt(0));
                    p.put("object_id", film.getInt("id"))
                            .put("year", film.optString("year"))
                            .put("description", film.optString("description"));
                    res.add(p);
                }
                t = end;
            }
            return res;
        }

        // start times of the schedule's items from the day before `from` to the day after `to`
        List<JSONObject> items = list(channel.getJSONArray("schedule"));
        List<long[]> starts = new ArrayList<>();   // {start, item index}
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(from * 1000L);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DATE, -1);
        while (day.getTimeInMillis() / 1000L <= to + 86400L) {
            for (int i = 0; i < items.size(); i++) {
                String[] hm = items.get(i).getString("at").split(":");
                Calendar c = (Calendar) day.clone();
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
                c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
                starts.add(new long[]{c.getTimeInMillis() / 1000L, i});
            }
            day.add(Calendar.DATE, 1);
        }
        for (int k = 0; k + 1 < starts.size(); k++) {
            long start = starts.get(k)[0];
            long end = starts.get(k + 1)[0];
            if (end > from && start < to && end > start) {
                JSONObject item = items.get((int) starts.get(k)[1]);
                JSONObject p = program(epgId, start, end, item.getString("title"), item.optInt("genre"));
                p.put("description", item.optString("description", item.getString("title") + " on " + channel.getString("title")));
                res.add(p);
            }
        }
        return res;
    }

    private JSONObject program(int epgId, long start, long end, String title, int genreId) throws JSONException {
        JSONObject p = new JSONObject()
                .put("external_id", (int) ((start / 60) % 10000000L) * 100 + epgId % 100)
                .put("title", title)
                .put("start_timestamp", start)
                .put("end_timestamp", end);
        if (genres.containsKey(genreId)) p.put("genre_id", genreId);
        return p;
    }

    // ---- JSON helpers ----

    static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> res = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) res.add(a.getJSONObject(i));
        return res;
    }

    static int[] ints(JSONArray a) throws JSONException {
        int[] res = new int[length(a)];
        for (int i = 0; i < res.length; i++) res[i] = a.getInt(i);
        return res;
    }

    static String[] strings(JSONArray a) throws JSONException {
        String[] res = new String[length(a)];
        for (int i = 0; i < res.length; i++) res[i] = a.getString(i);
        return res;
    }

    static boolean contains(JSONArray a, int value) {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optInt(i, Integer.MIN_VALUE) == value) return true;
        }
        return false;
    }

    static int length(JSONArray a) {
        return a == null ? 0 : a.length();
    }

    private static void index(JSONArray a, Map<Integer, JSONObject> into, String key) throws JSONException {
        for (JSONObject o : list(a)) {
            if (o.has(key)) into.put(o.getInt(key), o);
        }
    }
}

// Stand-in for the app's API server, written for the tests and the start (see ApiServer).
// The API methods under /api/ and the watch statistics under /stat/: each reply is computed from
// the request, the catalogue and the state in Store, in the envelope the app's RequestExecutor
// parses ({"result":"ok","data":...} or {"result":"error","error":"..."}).
package net.obretro.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Api {

    /** A refused request: becomes {"result":"error","error":message}. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Failure(String message) {
            super(message);
        }
    }

    private static final Set<String> POST_ONLY = new HashSet<>(Arrays.asList(
            "auth/login", "auth/register", "auth/login/token", "auth/logout",
            "payments/android_tvbox", "payments/code/subscription"));
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    private static final int[] DIGEST_CATEGORIES = {16, 4, 6, 9};
    private static final int CALL_INTERVAL = 30;

    private final Catalogue cat;
    private Store store;

    Api(Catalogue cat) throws JSONException {
        this.cat = cat;
        this.store = new Store(cat);
    }

    synchronized void reset() throws JSONException {
        store = new Store(cat);
    }

    synchronized int trackingCount(int streamId, String event) {
        return store.trackingCount(streamId, event);
    }

    // ---- dispatch ----

    synchronized JSONObject call(ApiServer.Call c) throws JSONException {
        try {
            if (!ApiServer.signed(c.params)) throw new Failure("Invalid request signature");
            if (POST_ONLY.contains(c.path) && !"POST".equals(c.method)) {
                throw new Failure(c.path + " expects POST, not " + c.method);
            }
            c.user = c.session == null ? null : store.sessions.get(c.session);
            switch (c.path) {
                case "configuration": return ok(configuration(c));
                case "digest": return ok(digest(c));
                case "premieres": return ok(premieres(c));
                case "video": return ok(videos(c));
                case "video/collection": return ok(collection(c));
                case "search": return ok(search(c));
                case "video/info": return ok(videoInfo(c));
                case "video/episodes": return okArray(episodes(c));
                case "people": return ok(member(c));
                case "comment/list": return ok(comments(c));
                case "stream": return ok(stream(c));
                case "tv/digest": return ok(tvChannels(c, new ArrayList<>(cat.channels.values()), 0, 100));
                case "tv/channels": return ok(tvChannels(c, new ArrayList<>(cat.channels.values()),
                        c.intParam("offset", 0), c.intParam("limit", 200)));
                case "tv": return ok(tvPackages(c));
                case "epg": return okArray(epg(c));
                case "auth/login": return ok(login(c));
                case "auth/register": return ok(register(c));
                case "auth/login/token": return ok(tokenLogin(c));
                case "user": return ok(userJson(c, signedIn(c)));
                case "auth/logout": return logout(c);
                case "user/recommended": return ok(recommended(c));
                case "user/favorites": return ok(favorites(c));
                case "user/favorites/tv": return ok(favoritesTv(c));
                case "user/tvod": return ok(bought(c));
                case "user/favorite/add": return favorite(c, true);
                case "user/favorite/delete": return favorite(c, false);
                case "user/favorite/tv/add": return favoriteTv(c, true);
                case "user/favorite/tv/delete": return favoriteTv(c, false);
                case "subscription": return ok(svodVideos(c));
                case "subscription/info": return okArray(subscriptionsInfo(c));
                case "payments/android_tvbox": return ok(payment(c));
                case "promo/code/get": return ok(promoCode(c));
                case "payments/code/subscription": return ok(activateCode(c));
                default: throw new Failure("Unknown API method: " + c.path);
            }
        } catch (Failure f) {
            return new JSONObject().put("result", "error").put("error", f.getMessage());
        }
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("result", "ok").put("data", data);
    }

    private static JSONObject okArray(JSONArray data) throws JSONException {
        return new JSONObject().put("result", "ok").put("data", data);
    }

    // ---- catalogue ----

    private JSONObject configuration(ApiServer.Call c) throws JSONException {
        JSONArray genres = new JSONArray();
        for (JSONObject g : cat.genres.values()) {
            genres.put(new JSONObject().put("id", g.getInt("id")).put("title", Catalogue.text(g.get("title"), c.lang)));
        }
        JSONArray categories = new JSONArray();
        for (JSONObject k : cat.categories.values()) {
            categories.put(new JSONObject().put("id", k.getInt("id"))
                    .put("title", Catalogue.text(k.get("title"), c.lang))
                    .put("genres", k.getJSONArray("genres")));
        }
        JSONArray types = new JSONArray();
        for (JSONObject t : Catalogue.list(cat.root.getJSONArray("member_types"))) {
            types.put(new JSONObject().put("type", t.getString("type")).put("title", Catalogue.text(t.get("title"), c.lang)));
        }
        return new JSONObject()
                .put("geo", cat.root.getString("geo"))
                .put("support_info", cat.root.getJSONObject("support_info"))
                .put("genres", genres)
                .put("categories", categories)
                .put("member_types", types);
    }

    private JSONObject digest(ApiServer.Call c) throws JSONException {
        JSONArray sliders = new JSONArray();
        for (JSONObject s : Catalogue.list(cat.root.getJSONArray("sliders"))) {
            JSONObject o = new JSONObject()
                    .put("id", s.getInt("id"))
                    .put("slider_type", s.getString("slider_type"))
                    .put("object_id", s.optInt("object_id"))
                    .put("title", s.getString("title"))
                    .put("description", s.getString("description"))
                    .put("link", s.optString("link"))
                    .put("image_1600x520", c.base + "/img/slider/" + s.getInt("id") + ".png")
                    .put("repeat_days", s.optString("repeat_days"));
            if ("object".equals(s.getString("slider_type")) && cat.videos.containsKey(s.getInt("object_id"))) {
                o.put("video", video(c, cat.videos.get(s.getInt("object_id")), false));
            }
            sliders.put(o);
        }
        JSONArray collections = new JSONArray();
        for (JSONObject k : cat.collections.values()) {
            collections.put(new JSONObject().put("id", k.getInt("id")).put("title", k.getString("title"))
                    .put("image", image(c, "collection/" + k.getInt("id"))));
        }
        JSONArray videos = new JSONArray();
        for (int category : DIGEST_CATEGORIES) {
            List<JSONObject> list = filter(category, null, null);
            sort(list, "popular", null);
            videos.put(new JSONObject().put("category_id", category)
                    .put("video_list", videoArray(c, list.subList(0, Math.min(20, list.size())))));
        }
        List<JSONObject> recommended = recommendations(c.user);
        return new JSONObject()
                .put("sliders", sliders)
                .put("recommended", videoArray(c, recommended.subList(0, Math.min(10, recommended.size()))))
                .put("collections", collections)
                .put("videos", videos);
    }

    /** Paid (TVOD/DTO) videos, newest first. */
    private JSONObject premieres(ApiServer.Call c) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject v : cat.videos.values()) {
            if (v.has("tariffs")) list.add(v);
        }
        sort(list, "add", null);
        return videoList(c, "Premieres", list);
    }

    private JSONObject videos(ApiServer.Call c) throws JSONException {
        int categoryId = c.intParam("category_id", -1);
        if (!cat.categories.containsKey(categoryId)) throw new Failure("Unknown category: " + c.param("category_id"));
        Set<Integer> genres = new HashSet<>();
        String genre = c.param("genre");
        if (genre != null && !genre.trim().isEmpty()) {
            for (String g : genre.split(",")) {
                try {
                    genres.add(Integer.parseInt(g.trim()));
                } catch (NumberFormatException e) {
                    throw new Failure("Bad genre list: " + genre);
                }
            }
        }
        String sort = c.param("sort") == null || c.param("sort").isEmpty() ? "popular" : c.param("sort");
        if (!Arrays.asList("popular", "add", "recommended").contains(sort)) throw new Failure("Unknown sort: " + sort);
        List<JSONObject> list = filter(categoryId, genres, null);
        sort(list, sort, c.user);
        return videoList(c, Catalogue.text(cat.categories.get(categoryId).get("title"), c.lang), list);
    }

    private JSONObject collection(ApiServer.Call c) throws JSONException {
        JSONObject k = cat.collections.get(c.intParam("id", -1));
        if (k == null) throw new Failure("Collection not found: " + c.param("id"));
        List<JSONObject> list = new ArrayList<>();
        for (int id : Catalogue.ints(k.getJSONArray("videos"))) list.add(cat.videos.get(id));
        return videoList(c, k.getString("title"), list);
    }

    /** Videos whose title contains every word of the text, case-insensitive; most popular first. */
    private JSONObject search(ApiServer.Call c) throws JSONException {
        String text = c.param("text") == null ? "" : c.param("text").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> list = new ArrayList<>();
        if (!text.isEmpty()) {
            String[] words = text.split("\\s+");
            for (JSONObject v : cat.videos.values()) {
                String title = v.getString("title").toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String w : words) all &= title.contains(w);
                if (all) list.add(v);
            }
        }
        sort(list, "popular", null);
        return videoList(c, text, list);
    }

    private JSONObject videoInfo(ApiServer.Call c) throws JSONException {
        JSONObject v = cat.videos.get(c.intParam("id", -1));
        if (v == null) throw new Failure("Video not found: " + c.param("id"));
        return video(c, v, true);
    }

    private JSONArray episodes(ApiServer.Call c) throws JSONException {
        JSONObject season = cat.seasons.get(c.intParam("id", -1));
        if (season == null) throw new Failure("Season not found: " + c.param("id"));
        return episodeArray(c, season);
    }

    private JSONObject member(ApiServer.Call c) throws JSONException {
        JSONObject p = cat.people.get(c.intParam("id", -1));
        if (p == null) throw new Failure("Person not found: " + c.param("id"));
        List<JSONObject> films = new ArrayList<>();
        for (JSONObject v : cat.videos.values()) {
            if (Catalogue.contains(v.optJSONArray("people"), p.getInt("id"))) films.add(v);
        }
        sort(films, "add", null);
        return person(c, p).put("filmography", videoArray(c, films));
    }

    private JSONObject comments(ApiServer.Call c) throws JSONException {
        int videoId = c.intParam("video_id", -1);
        if (!cat.videos.containsKey(videoId)) throw new Failure("Video not found: " + c.param("video_id"));
        List<JSONObject> top = cat.comments.containsKey(videoId) ? cat.comments.get(videoId) : new ArrayList<JSONObject>();
        int offset = Math.max(0, c.intParam("offset", 0));
        int limit = c.intParam("limit", 20);
        JSONArray page = new JSONArray();
        for (int i = offset; i < top.size() && i < offset + limit; i++) {
            JSONObject t = top.get(i);
            JSONArray replies = new JSONArray();
            for (JSONObject r : Catalogue.list(t.optJSONArray("replies"))) replies.put(comment(r, t.getInt("id")));
            page.put(comment(t, 0).put("sub_comments_count", replies.length()).put("sub_comments", replies));
        }
        return new JSONObject().put("total", top.size()).put("offset", offset).put("limit", limit).put("comments", page);
    }

    private static JSONObject comment(JSONObject c, int parent) throws JSONException {
        return new JSONObject()
                .put("id", c.getInt("id"))
                .put("user_name", c.getString("user_name"))
                .put("user_avatar", "")
                .put("parent_id", parent)
                .put("date", c.getString("date"))
                .put("text", c.getString("text"))
                .put("sub_comments_count", 0);
    }

    // ---- streams and watch statistics ----

    private JSONObject stream(ApiServer.Call c) throws JSONException {
        Catalogue.Playable p = cat.playable(c.intParam("video_id", -1));
        if (p == null) throw new Failure("Video not found: " + c.param("video_id"));
        if (!p.trailer && p.video != null && !available(p.video, c.user)) {
            throw new Failure(c.user == null ? "Sign in and buy or subscribe to watch \"" + p.title + "\""
                    : "\"" + p.title + "\" is not available: buy it or subscribe first");
        }
        if (p.channel != null && !channelAvailable(p.channel, c.user)) {
            throw new Failure("\"" + p.title + "\" is in a paid TV package: subscribe to watch it");
        }
        Integer position = c.user == null ? null : c.user.positions.get(p.id);
        int start = position != null && p.duration > 0 && position < p.duration - 30 ? position : 0;

        JSONArray audio = new JSONArray();
        JSONObject languages = cat.root.getJSONObject("languages");
        for (int i = 0; i < p.audio.length; i++) {
            audio.put(new JSONObject().put("index", i + 1).put("title", languages.optString(p.audio[i], p.audio[i]))
                    .put("lang", p.audio[i]).put("is_active", i == 0));
        }
        JSONArray bitrates = new JSONArray();
        for (int i = 0; i < p.bitrates.length; i++) {
            bitrates.put(new JSONObject().put("index", i + 1).put("bitrate", p.bitrates[i]).put("name", p.bitrates[i] + "p"));
        }
        JSONArray subtitles = new JSONArray();
        for (int i = 0; i < p.subtitles.length; i++) {
            subtitles.put(new JSONObject().put("index", i + 1).put("type", "srt").put("lang", p.subtitles[i])
                    .put("lang_original", languages.optString(p.subtitles[i], p.subtitles[i]))
                    .put("url", Media.subtitleUrl(c.base, p, p.subtitles[i])));
        }
        return new JSONObject()
                .put("video_id", p.id)
                .put("title", p.title)
                .put("duration", p.duration)
                .put("play_start_time", start)
                .put("is_tv", p.channel != null)
                .put("is_live", p.channel != null && p.duration == 0)
                .put("is_embed", false)
                .put("is_3d", false)
                .put("drm_type", "")
                .put("src", Media.src(c.base, p, 1))
                .put("advert_url", "")
                .put("start_session_url", c.base + "/stat/session/" + p.id + "/%user_id%")
                .put("audio_tracks", audio)
                .put("bitrates", bitrates)
                .put("subtitles", subtitles);
    }

    /**
     * GET /stat/session/{stream id}/{device id}: a watch-stat session and its event URLs.
     * GET /stat/event/{session}/{start|play|stop}?v_timeline=s: counts the event and keeps the position.
     */
    synchronized Media.Reply stat(ApiServer.Call c) throws JSONException {
        String[] parts = c.path.split("/");
        if (parts.length == 5 && parts[2].equals("session") && parts[3].matches("\\d{1,9}")) {
            Catalogue.Playable p = cat.playable(Integer.parseInt(parts[3]));
            if (p == null) return new Media.Reply(404, "text/plain", "unknown video".getBytes(Media.UTF8));
            String sid = Store.randomHex(8);
            store.statSessions.put(sid, new Store.StatSession(p.id, c.session == null ? null : store.sessions.get(c.session)));
            String events = c.base + "/stat/event/" + sid + "/";
            JSONObject o = new JSONObject().put("result", "ok")
                    .put("call_interval", CALL_INTERVAL)
                    .put("start", events + "start")
                    .put("stop", events + "stop")
                    .put("play", events + "play");
            return Media.Reply.text("application/json; charset=utf-8", o.toString());
        }
        if (parts.length == 5 && parts[2].equals("event") && store.statSessions.containsKey(parts[3])
                && Arrays.asList("start", "play", "stop").contains(parts[4])) {
            Store.StatSession s = store.statSessions.get(parts[3]);
            store.track(s.streamId, parts[4]);
            int at = c.intParam("v_timeline", -1);
            if (s.user != null && at >= 0) s.user.positions.put(s.streamId, at);
            return Media.Reply.text("text/plain", "ok");
        }
        return new Media.Reply(404, "text/plain", "unknown watch-stat URL".getBytes(Media.UTF8));
    }

    // ---- TV ----

    private JSONObject tvChannels(ApiServer.Call c, List<JSONObject> all, int offset, int limit) throws JSONException {
        JSONArray channels = new JSONArray();
        JSONArray epg = new JSONArray();
        long now = System.currentTimeMillis() / 1000L;
        for (int i = Math.max(0, offset); i < all.size() && i < offset + limit; i++) {
            channels.put(channel(c, all.get(i)));
            epg.put(epgChannel(c, all.get(i), now, now + 1));
        }
        return new JSONObject().put("total", all.size()).put("offset", offset).put("limit", limit)
                .put("channels", channels).put("epg_programs", epg);
    }

    private JSONObject tvPackages(ApiServer.Call c) throws JSONException {
        JSONArray packages = new JSONArray();
        int limit = c.intParam("limit", 200);
        for (JSONObject p : cat.packages.values()) {
            if (packages.length() >= limit) break;
            JSONArray channels = new JSONArray();
            for (int id : Catalogue.ints(p.getJSONArray("channels"))) channels.put(channel(c, cat.channels.get(id)));
            JSONObject o = new JSONObject()
                    .put("id", p.getInt("id"))
                    .put("title", p.getString("title"))
                    .put("description", p.optString("description"))
                    .put("promo_phrase", p.optString("promo_phrase"))
                    .put("channels_num", channels.length())
                    .put("channels", channels);
            if (p.has("subscription_id")) {
                int sid = p.getInt("subscription_id");
                o.put("purchase_info", new JSONObject().put("svod", new JSONObject()
                        .put("period", firstTariffPeriod(sid))
                        .put("subscriptions", new JSONArray().put(sid))));
                o.put("is_bought", c.user != null && c.user.subscribed(sid));
            }
            packages.put(o);
        }
        return new JSONObject().put("title", "TV packages").put("packages", packages);
    }

    private JSONArray epg(ApiServer.Call c) throws JSONException {
        JSONObject channel = cat.channelsByEpg.get(c.intParam("external_id", -1));
        if (channel == null) throw new Failure("No TV guide for channel " + c.param("external_id"));
        long from = c.longParam("from", -1);
        long to = c.longParam("to", -1);
        if (from < 0 || to <= from) throw new Failure("Bad time window: from " + c.param("from") + " to " + c.param("to"));
        if (to - from > TimeUnit.DAYS.toSeconds(31)) throw new Failure("The time window is longer than 31 days");
        return new JSONArray().put(epgChannel(c, channel, from, to));
    }

    private JSONObject epgChannel(ApiServer.Call c, JSONObject channel, long from, long to) throws JSONException {
        JSONArray programs = new JSONArray();
        for (JSONObject p : cat.programs(channel, from, to)) {
            p.put("pictures", new JSONObject().put("url", c.base + "/img/program/" + p.getInt("external_id") + ".png"));
            JSONObject genre = cat.genres.get(p.optInt("genre_id", -1));
            if (genre != null) {
                p.put("genre", new JSONObject().put("external_id", genre.getInt("id"))
                        .put("title", Catalogue.text(genre.get("title"), c.lang)));
            }
            p.remove("genre_id");
            p.put("category", new JSONObject().put("external_id", 23)
                    .put("title", Catalogue.text(cat.categories.get(23).get("title"), c.lang)));
            programs.put(p);
        }
        return new JSONObject()
                .put("external_id", channel.getInt("epg_id"))
                .put("title", channel.getString("title"))
                .put("pictures", new JSONObject().put("url", c.base + "/img/channel/" + channel.getInt("id") + ".png"))
                .put("programs", programs);
    }

    private JSONObject channel(ApiServer.Call c, JSONObject ch) throws JSONException {
        int id = ch.getInt("id");
        JSONObject o = new JSONObject()
                .put("id", id)
                .put("epg_id", ch.optInt("epg_id", -1))
                .put("title", ch.getString("title"))
                .put("vod_channel", ch.optBoolean("vod_channel"))
                .put("image", image(c, "channel/" + id))
                .put("genres", ch.getJSONArray("genres"))
                .put("is_favorite", c.user != null && c.user.favoritesTv.contains(id))
                .put("is_available", channelAvailable(ch, c.user));
        List<Integer> subs = cat.channelSubscriptions.get(id);
        if (subs != null) {
            JSONArray ids = new JSONArray();
            for (int s : subs) ids.put(s);
            o.put("purchase_info", new JSONObject().put("svod", new JSONObject().put("subscriptions", ids)));
        }
        return o;
    }

    // ---- accounts ----

    private JSONObject login(ApiServer.Call c) throws JSONException {
        String login = c.required("login");
        String password = c.required("password");
        Store.User u = store.byLogin(login);
        if (u == null) throw new Failure("No account with the e-mail " + login);
        if (u.password == null) throw new Failure("This account signs in with Google");
        if (!u.password.equals(password)) throw new Failure("Wrong password");
        return startSession(c, u);
    }

    private JSONObject register(ApiServer.Call c) throws JSONException {
        String email = c.required("email").trim();
        String password = c.required("password");
        if (!EMAIL.matcher(email).matches()) throw new Failure("Enter a valid e-mail address");
        if (password.length() < 6) throw new Failure("The password must have at least 6 characters");
        if (!"1".equals(c.param("agree"))) throw new Failure("Accept the terms of use to register");
        if (store.byEmail(email) != null) throw new Failure("The e-mail " + email + " is already registered");
        String nickname = c.param("nickname") == null || c.param("nickname").trim().isEmpty()
                ? email.substring(0, email.indexOf('@')) : c.param("nickname").trim();
        return startSession(c, store.addUser(email, nickname, password));
    }

    /** Type google: one user per Google account, found from the token (see googleAccount). */
    private JSONObject tokenLogin(ApiServer.Call c) throws JSONException {
        String type = c.required("type");
        String token = c.required("token");
        if (!"google".equals(type)) throw new Failure("Unsupported sign-in type: " + type);
        if (token.trim().isEmpty() || "null".equals(token)) throw new Failure("Empty Google token");
        String account = googleAccount(token.trim());
        Store.User u = store.googleAccounts.get(account);
        if (u == null) {
            String email = EMAIL.matcher(account).matches() ? account
                    : "google." + ApiServer.md5(account).substring(0, 10) + "@gmail.com";
            u = store.byEmail(email);
            if (u == null) u = store.addUser(email, email.substring(0, email.indexOf('@')), null);
            store.googleAccounts.put(account, u);
        }
        return startSession(c, u);
    }

    /**
     * The account a Google token stands for: the "email" (else "sub") claim when the token is a
     * JWT, else the first e-mail address in it, else the token string itself.
     */
    static String googleAccount(String token) {
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), Media.UTF8));
                String account = claims.optString("email", claims.optString("sub"));
                if (!account.isEmpty()) return account.toLowerCase(Locale.ROOT);
            } catch (IllegalArgumentException | JSONException ignored) {
                // not a JWT
            }
        }
        Matcher m = EMAIL.matcher(token);
        return m.find() ? m.group().toLowerCase(Locale.ROOT) : token;
    }

    private JSONObject startSession(ApiServer.Call c, Store.User u) throws JSONException {
        // Expires rather than Max-Age: java.net.HttpCookie takes Max-Age for an RFC 2965 cookie
        c.setCookie = ApiServer.COOKIE + "=" + store.newSession(u) + "; Path=/; Expires="
                + httpDate(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30)) + "; HttpOnly";
        return userJson(c, u);
    }

    private JSONObject logout(ApiServer.Call c) throws JSONException {
        if (c.session != null) store.sessions.remove(c.session);
        c.setCookie = ApiServer.COOKIE + "=; Path=/; Expires=" + httpDate(0);
        return new JSONObject().put("result", "ok");
    }

    private static JSONObject userJson(ApiServer.Call c, Store.User u) throws JSONException {
        return new JSONObject()
                .put("user_id", u.id)
                .put("nickname", u.nickname)
                .put("email", u.email)
                .put("avatar", c.base + "/img/user/" + u.id + ".png");
    }

    private static Store.User signedIn(ApiServer.Call c) {
        if (c.user == null) throw new Failure("Sign in first");
        return c.user;
    }

    // ---- per user ----

    /** Videos near the user's favourites and purchases by genre, best rated first; none for guests. */
    private JSONObject recommended(ApiServer.Call c) throws JSONException {
        return videoList(c, "Recommended", c.user == null ? new ArrayList<JSONObject>() : recommendations(c.user));
    }

    private JSONObject favorites(ApiServer.Call c) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        if (c.user != null) {
            for (int id : c.user.favorites) list.add(cat.videos.get(id));
        }
        return videoList(c, "Favourites", list);
    }

    private JSONObject favoritesTv(ApiServer.Call c) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        if (c.user != null) {
            for (int id : c.user.favoritesTv) list.add(cat.channels.get(id));
        }
        return tvChannels(c, list, c.intParam("offset", 0), c.intParam("limit", 20));
    }

    /** Films bought for ever and rentals that have not expired, latest purchase first. */
    private JSONObject bought(ApiServer.Call c) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        if (c.user != null) {
            for (int id : c.user.bought) {
                if (c.user.owned.contains(id) || c.user.rented(id)) list.add(cat.videos.get(id));
            }
        }
        return videoList(c, "Bought", list);
    }

    private JSONObject favorite(ApiServer.Call c, boolean add) throws JSONException {
        Store.User u = signedIn(c);
        int id = c.intParam("video_id", -1);
        if (!cat.videos.containsKey(id)) throw new Failure("Video not found: " + c.param("video_id"));
        u.favorites.remove(Integer.valueOf(id));
        if (add) u.favorites.add(0, id);
        return new JSONObject().put("result", "ok").put("video_id", id).put("is_favorite", add);
    }

    private JSONObject favoriteTv(ApiServer.Call c, boolean add) throws JSONException {
        Store.User u = signedIn(c);
        int id = c.intParam("video_id", -1);
        if (!cat.channels.containsKey(id)) throw new Failure("TV channel not found: " + c.param("video_id"));
        u.favoritesTv.remove(Integer.valueOf(id));
        if (add) u.favoritesTv.add(0, id);
        return new JSONObject().put("result", "ok").put("video_id", id).put("is_favorite", add);
    }

    private JSONObject svodVideos(ApiServer.Call c) throws JSONException {
        int categoryId = c.intParam("category_id", -1);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject v : cat.videos.values()) {
            if (v.has("svod") && (categoryId <= 0 || v.getInt("category") == categoryId)) list.add(v);
        }
        sort(list, "popular", null);
        return videoList(c, "Obretro Plus", list);
    }

    /** Every subscription; bought ones carry is_bought and their expiration date. */
    private JSONArray subscriptionsInfo(ApiServer.Call c) throws JSONException {
        JSONArray res = new JSONArray();
        for (JSONObject s : cat.subscriptions.values()) {
            int id = s.getInt("subscription_id");
            JSONObject o = subscription(id, s.getString("title"), s.getJSONArray("tariffs"))
                    .put("description", s.optString("description"))
                    .put("product", s.getString("product"));
            if (c.user != null && c.user.subscribed(id)) {
                o.put("is_bought", true).put("expiration_date", isoDate(c.user.subscriptions.get(id)));
            }
            res.put(o);
        }
        return res;
    }

    // ---- payments ----

    /**
     * Verifies a Google Play receipt. With video_id the tariff must be one of the film's TVOD/DTO
     * tariffs and the film becomes rented or bought; without it the tariff must be a subscription's
     * and the subscription (or TV package) is extended. Failures are API errors, because the app's
     * VerificationFragment takes every parsed PaymentResult as a success.
     */
    private JSONObject payment(ApiServer.Call c) throws JSONException {
        Store.User u = signedIn(c);
        String tariffId = c.required("tariff_id");
        String receipt = c.required("receipt").trim();
        Catalogue.TariffRef ref = cat.tariffs.get(tariffId);
        if (ref == null) throw new Failure("Unknown tariff: " + tariffId);
        if (receipt.isEmpty() || "null".equals(receipt)) throw new Failure("Empty receipt");
        String productId = ref.tariff.optString("app_product_id");
        String key = receipt;
        try {
            JSONObject r = new JSONObject(receipt);
            if (r.has("productId") && !r.getString("productId").equals(productId)) {
                throw new Failure("The receipt is for " + r.getString("productId") + ", not for " + productId);
            }
            key = r.optString("orderId", r.optString("purchaseToken", receipt));
        } catch (JSONException notJson) {
            // a receipt that is not JSON is accepted as it is
        }
        Integer owner = store.receipts.get(key);
        if (owner != null && owner != u.id) throw new Failure("This receipt was already used by another account");
        boolean replay = owner != null;

        int videoId = c.intParam("video_id", 0);
        JSONObject res = new JSONObject().put("status", "ok").put("status_code", 0)
                .put("tariff_id", Integer.parseInt(tariffId)).put("order_id", store.nextOrderId());
        if (videoId > 0) {
            if (ref.kind.equals("svod") || ref.owner.getInt("id") != videoId) {
                throw new Failure("Tariff " + tariffId + " does not sell video " + videoId);
            }
            if (!replay) {
                if (ref.kind.equals("dto")) {
                    u.owned.add(videoId);
                } else {
                    long from = Math.max(System.currentTimeMillis(), u.rented(videoId) ? u.rentals.get(videoId) : 0L);
                    u.rentals.put(videoId, from + TimeUnit.DAYS.toMillis(ref.tariff.getInt("period")));
                }
                u.markBought(videoId);
            }
            res.put("message", ref.owner.getString("title") + (ref.kind.equals("dto") ? " is yours"
                    : " is rented until " + isoDate(u.rentals.get(videoId))));
        } else {
            if (!ref.kind.equals("svod")) throw new Failure("Tariff " + tariffId + " sells a video: send its video_id");
            int sid = ref.owner.getInt("subscription_id");
            if (!replay) u.subscribe(sid, ref.tariff.getInt("period"));
            res.put("message", ref.owner.getString("title") + " is active until " + isoDate(u.subscriptions.get(sid)))
                    .put("subscription", payment(ref.owner, u));
        }
        store.receipts.put(key, u.id);
        return res;
    }

    /** The promo code of a device: one per device id, worth the catalogue's device_promo. */
    private JSONObject promoCode(ApiServer.Call c) throws JSONException {
        String device = c.required("device_id").trim();
        if (device.isEmpty() || "null".equals(device)) throw new Failure("Unknown device");
        String hash = ApiServer.md5(device).toUpperCase(Locale.ROOT);
        String code = "TV-" + hash.substring(0, 4) + "-" + hash.substring(4, 8);
        if (!store.promoCodes.containsKey(code)) {
            JSONObject deal = cat.root.getJSONObject("device_promo");
            store.promoCodes.put(code, new JSONObject().put("code", code).put("device_id", device)
                    .put("subscription_id", deal.getInt("subscription_id")).put("days", deal.getInt("days")));
        }
        JSONObject promo = store.promoCodes.get(code);
        return new JSONObject().put("code", code).put("days", promo.getInt("days"))
                .put("subscription_id", promo.getInt("subscription_id"));
    }

    /**
     * Activates a promo code for the signed-in user. Business failures come back with result "ok"
     * and a status other than "ok", as PaymentResult reads them: status_code 4 when the code was
     * already used, 13 when this device already activated its device code.
     */
    private JSONObject activateCode(ApiServer.Call c) throws JSONException {
        Store.User u = signedIn(c);
        String code = c.required("code").trim().toUpperCase(Locale.ROOT);
        String device = c.param("promo_device_id");
        JSONObject promo = store.promoCodes.get(code);
        JSONObject res = new JSONObject().put("status", "failed").put("order_id", -1);
        if (promo == null) {
            return res.put("status_code", 1).put("message", "The promo code " + code + " does not exist");
        }
        boolean perUser = promo.optBoolean("per_user");
        if (promo.has("device_id") && device != null && store.promoDevices.contains(device)) {
            return res.put("status_code", 13).put("message", "A promo code was already activated on this device");
        }
        if (promo.optBoolean("used") || u.promoCodes.contains(code)) {
            return res.put("status_code", 4).put("message", "The promo code " + code + " has already been activated");
        }
        int sid = promo.getInt("subscription_id");
        JSONObject subscription = cat.subscriptions.get(sid);
        u.subscribe(sid, promo.getInt("days"));
        u.promoCodes.add(code);
        if (!perUser) promo.put("used", true);
        if (promo.has("device_id") && device != null) store.promoDevices.add(device);
        return res.put("status", "ok").put("status_code", 0).put("order_id", store.nextOrderId())
                .put("tariff_id", 0)
                .put("message", subscription.getString("title") + " is active until " + isoDate(u.subscriptions.get(sid)))
                .put("subscription", payment(subscription, u));
    }

    private static JSONObject payment(JSONObject subscription, Store.User u) throws JSONException {
        int sid = subscription.getInt("subscription_id");
        return new JSONObject().put("product", subscription.getString("product"))
                .put("title", subscription.getString("title"))
                .put("expiration_date", isoDate(u.subscriptions.get(sid)));
    }

    // ---- videos ----

    private JSONObject video(ApiServer.Call c, JSONObject v, boolean full) throws JSONException {
        int id = v.getInt("id");
        JSONObject trailer = v.optJSONObject("trailer");
        JSONObject o = new JSONObject()
                .put("id", id)
                .put("trailer_id", trailer == null ? 0 : trailer.getInt("id"))
                .put("is_series", v.optBoolean("is_series"))
                .put("is_favorite", c.user != null && c.user.favorites.contains(id))
                .put("is_available", available(v, c.user))
                .put("is_exclusive", v.optBoolean("exclusive"))
                .put("is_wvdrm", false)
                .put("category_id", v.getInt("category"))
                .put("title", v.getString("title"))
                .put("country", v.optString("country"))
                .put("year", v.optString("year"))
                .put("description", v.optString("description"))
                .put("image", image(c, "video/" + id))
                .put("duration", v.optInt("duration"))
                .put("comments_num", cat.commentsCount(id))
                .put("age_limit", v.optString("age_limit"))
                .put("rating_imdb", v.optString("rating_imdb"))
                .put("rating_kinopoisk", v.optString("rating_kinopoisk"))
                .put("genres", v.getJSONArray("genres"))
                .put("delivery_rules", v.getJSONArray("delivery"));
        JSONObject purchase = purchaseInfo(v, c.user);
        if (purchase != null) o.put("purchase_info", purchase);
        if (full) {
            JSONArray shots = new JSONArray();
            for (int i = 1; i <= v.optInt("screenshots"); i++) shots.put(image(c, "video/" + id + "/shot" + i));
            JSONArray people = new JSONArray();
            for (JSONObject p : cat.peopleOf(v)) people.put(person(c, p));
            JSONArray seasons = new JSONArray();
            for (JSONObject s : Catalogue.list(v.optJSONArray("seasons"))) {
                // a season may come without its episodes; the app then asks video/episodes
                seasons.put(new JSONObject().put("id", s.getInt("id")).put("title", s.getString("title"))
                        .put("episodes", s.optBoolean("embed_episodes") ? episodeArray(c, s) : new JSONArray()));
            }
            List<JSONObject> related = new ArrayList<>();
            for (JSONObject other : cat.videos.values()) {
                if (other != v && sharedGenres(v, other) > 0) related.add(other);
            }
            sort(related, "popular", null);
            o.put("screenshots", shots)
                    .put("people", people)
                    .put("season_list", seasons)
                    .put("recommended_videos", videoArray(c, related.subList(0, Math.min(6, related.size()))));
        }
        return o;
    }

    /** Per user: is_bought/expires of the film's tariff groups; SVOD names its subscriptions. */
    private JSONObject purchaseInfo(JSONObject v, Store.User u) throws JSONException {
        JSONObject tariffs = v.optJSONObject("tariffs");
        if (!v.has("svod") && tariffs == null) return null;
        int id = v.getInt("id");
        JSONObject pi = new JSONObject();
        if (v.has("svod")) {
            JSONArray ids = v.getJSONArray("svod");
            pi.put("svod", new JSONObject().put("period", firstTariffPeriod(ids.getInt(0))).put("subscriptions", ids));
        }
        if (tariffs != null && tariffs.has("tvod")) {
            boolean rented = u != null && u.rented(id);
            JSONObject group = subscription(Catalogue.TVOD_GROUP + id, "Rent", tariffs.getJSONArray("tvod"))
                    .put("is_bought", rented);
            JSONObject tvod = new JSONObject().put("period", v.optInt("tvod_period", 2))
                    .put("subscriptions", new JSONArray().put(group));
            if (rented) {
                long left = (u.rentals.get(id) - System.currentTimeMillis()) / 1000L;
                tvod.put("expires", (int) Math.max(1, left));
                group.put("expiration_date", isoDate(u.rentals.get(id)));
            }
            pi.put("tvod", tvod);
        }
        if (tariffs != null && tariffs.has("dto")) {
            JSONObject group = subscription(Catalogue.DTO_GROUP + id, "Buy", tariffs.getJSONArray("dto"))
                    .put("is_bought", u != null && u.owned.contains(id));
            pi.put("dto", new JSONObject().put("subscriptions", new JSONArray().put(group)));
        }
        return pi;
    }

    private JSONObject subscription(int id, String title, JSONArray tariffs) throws JSONException {
        return new JSONObject()
                .put("subscription_id", id)
                .put("title", title)
                .put("currency", cat.root.getString("currency"))
                .put("currency_id", cat.root.getString("currency_id"))
                .put("is_bought", false)
                .put("tariffs", tariffs);
    }

    private int firstTariffPeriod(int subscriptionId) throws JSONException {
        JSONObject s = cat.subscriptions.get(subscriptionId);
        return s == null ? -1 : s.getJSONArray("tariffs").getJSONObject(0).getInt("period");
    }

    /** Free videos play for everyone; paid ones when bought, rented or in an active subscription. */
    private boolean available(JSONObject v, Store.User u) throws JSONException {
        if (v.getJSONArray("delivery").length() == 0) return true;
        if (u == null) return false;
        int id = v.getInt("id");
        if (u.owned.contains(id) || u.rented(id)) return true;
        for (int sid : Catalogue.ints(v.optJSONArray("svod"))) {
            if (u.subscribed(sid)) return true;
        }
        return false;
    }

    private boolean channelAvailable(JSONObject ch, Store.User u) {
        List<Integer> subs = cat.channelSubscriptions.get(ch.optInt("id"));
        if (subs == null) return true;
        if (u == null) return false;
        for (int sid : subs) {
            if (u.subscribed(sid)) return true;
        }
        return false;
    }

    private JSONArray episodeArray(ApiServer.Call c, JSONObject season) throws JSONException {
        JSONArray res = new JSONArray();
        int n = 1;
        for (JSONObject e : Catalogue.list(season.getJSONArray("episodes"))) {
            res.put(new JSONObject()
                    .put("id", e.getInt("id"))
                    .put("title", e.getString("title"))
                    .put("image", c.base + "/img/episode/" + e.getInt("id") + ".png")
                    .put("duration", e.getInt("duration"))
                    .put("season_id", season.getInt("id"))
                    .put("number", n++));
        }
        return res;
    }

    private JSONObject person(ApiServer.Call c, JSONObject p) throws JSONException {
        return new JSONObject()
                .put("id", p.getInt("id"))
                .put("name", p.getString("name"))
                .put("name_original", p.getString("name_original"))
                .put("type", p.getString("type"))
                .put("avatar", image(c, "person/" + p.getInt("id")))
                .put("description", p.optString("description"));
    }

    private static JSONObject image(ApiServer.Call c, String name) throws JSONException {
        String base = c.base + "/img/" + name;
        return new JSONObject().put("big", base + "/big.png").put("small", base + "/small.png")
                .put("original", base + "/original.png");
    }

    private JSONObject videoList(ApiServer.Call c, String title, List<JSONObject> all) throws JSONException {
        int offset = Math.max(0, c.intParam("offset", 0));
        int limit = c.intParam("limit", 20);
        if (limit <= 0) limit = 20;
        List<JSONObject> page = all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
        return new JSONObject().put("title", title).put("total_found", all.size())
                .put("offset", offset).put("limit", limit).put("video_list", videoArray(c, page));
    }

    private JSONArray videoArray(ApiServer.Call c, List<JSONObject> videos) throws JSONException {
        JSONArray res = new JSONArray();
        for (JSONObject v : videos) res.put(video(c, v, false));
        return res;
    }

    /** Videos of a category (all when category is null) having any of the genres (all when empty). */
    private List<JSONObject> filter(Integer category, Set<Integer> genres, Set<Integer> exclude) throws JSONException {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject v : cat.videos.values()) {
            if (category != null && v.getInt("category") != category) continue;
            if (exclude != null && exclude.contains(v.getInt("id"))) continue;
            boolean match = genres == null || genres.isEmpty();
            for (int g : Catalogue.ints(v.getJSONArray("genres"))) match = match || genres.contains(g);
            if (match) res.add(v);
        }
        return res;
    }

    /** popular: most viewed first; add: latest added first; recommended: user's taste, then rating. */
    private void sort(List<JSONObject> list, final String by, Store.User u) throws JSONException {
        final Map<Integer, Double> score = new HashMap<>();
        Map<Integer, Integer> taste = taste(u);
        for (JSONObject v : list) {
            double s;
            if (by.equals("popular")) {
                s = v.optInt("views");
            } else if (by.equals("add")) {
                s = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(v.optString("added"), new ParsePosition(0)).getTime();
            } else {
                s = v.optDouble("rating_imdb", 0);
                for (int g : Catalogue.ints(v.getJSONArray("genres"))) {
                    if (taste.containsKey(g)) s += 10 * taste.get(g);
                }
            }
            score.put(v.getInt("id"), s);
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(score.get(b.optInt("id")), score.get(a.optInt("id")));
            }
        });
    }

    /** Genre -> how many of the user's favourite and bought videos have it. */
    private Map<Integer, Integer> taste(Store.User u) throws JSONException {
        Map<Integer, Integer> taste = new HashMap<>();
        if (u == null) return taste;
        for (int id : seen(u)) {
            for (int g : Catalogue.ints(cat.videos.get(id).getJSONArray("genres"))) {
                taste.put(g, taste.containsKey(g) ? taste.get(g) + 1 : 1);
            }
        }
        return taste;
    }

    private static Set<Integer> seen(Store.User u) {
        Set<Integer> seen = new HashSet<>(u.favorites);
        seen.addAll(u.bought);
        return seen;
    }

    private List<JSONObject> recommendations(Store.User u) throws JSONException {
        List<JSONObject> list = filter(null, null, u == null ? null : seen(u));
        sort(list, "recommended", u);
        return list;
    }

    private static int sharedGenres(JSONObject a, JSONObject b) throws JSONException {
        int n = 0;
        for (int g : Catalogue.ints(a.getJSONArray("genres"))) {
            if (Catalogue.contains(b.getJSONArray("genres"), g)) n++;
        }
        return n;
    }

    private static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    static String isoDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(millis));
    }
}

/*
 * Builds API requests and sends them off for execution. Each public fetch method builds a Request
 * from a DataType, query params and flags such as useCache, skipMemoryCache and skipSign, then
 * passes it to executeRequest. executeRequest either answers the request from RequestCache through
 * every callback or packs the request and the callbacks into an Intent for RequestService. The
 * invalidation methods (clearCacheAfter, invalidateByTypeAfter, invalidateByValueAfter) only
 * collect conditions, so they must be chained before the fetch call, because executeRequest reads
 * cacheConditions when it dispatches. Static helpers query and remove cache entries using the same
 * condition classes.
 */
package net.obretro.api;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obretro.model.Pair;
import net.obretro.model.epg.EpgChannelsList;
import net.obretro.utils.Condition;
import net.obretro.utils.DeviceInfo;
import net.obretro.utils.LangUtils;

public final class RequestManager {

    /**
     * Default page size for list calls; channel and package lists ask for ten pages' worth, 200
     * items, in one call.
     */
    public static final int VIDEO_LIST_SIZE = 20;

    private final Context context;
    /**
     * Not final because addCallback replaces the array with a longer copy on each dispatch that
     * has invalidation conditions.
     */
    private RequestCallback[] callbacks;
    /**
     * Conditions are evaluated only when a response arrives, through the callback that
     * executeRequest adds, so cache entries are cleared after the call rather than before it.
     */
    private final List<Condition<Request>> cacheConditions;

    public static RequestManager create(final Context context, final RequestCallback... callbacks) {
        return new RequestManager(context, callbacks);
    }

    private RequestManager(Context context, RequestCallback[] callbacks) {
        this.context = context;
        this.callbacks = callbacks;
        this.cacheConditions = new ArrayList<Condition<Request>>();
    }

    /**
     * AllCondition matches every request, so the whole cache is invalidated once the next
     * dispatched request answers.
     */
    public RequestManager clearCacheAfter() {
        cacheConditions.add(new AllCondition());
        return this;
    }

    public RequestManager invalidateByTypeAfter(DataType... types) {
        cacheConditions.add(new ByTypeCondition(types));
        return this;
    }

    public RequestManager invalidateByValueAfter(DataType type, Pair... params) {
        cacheConditions.add(new ByValueCondition(type, params));
        return this;
    }

    /**
     * Matches a request whose dataType() equals the action of any listed type; with no types given
     * it matches nothing.
     */
    static final class ByTypeCondition implements Condition<Request> {

        private final List<DataType> types;

        public ByTypeCondition(DataType... types) {
            this.types = Arrays.asList(types);
        }

        @Override
        public boolean satisfied(Request candidate) {
            for (DataType type : types) {
                if (candidate.dataType().equals(type.action)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Requires a type match and every given Pair to be present in the request params, compared
     * with Pair.equals. With no pairs, any request of the type matches. For example, (VIDEO, id=5)
     * matches getVideo(5) but not getVideo(6).
     */
    private static final class ByValueCondition implements Condition<Request> {

        private final ByTypeCondition condition;
        private final List<Pair> values;

        private ByValueCondition(DataType type, Pair... values) {
            this.condition = new ByTypeCondition(type);
            this.values = Arrays.asList(values);
        }

        @Override
        public boolean satisfied(Request candidate) {
            if (condition.satisfied(candidate)) {
                List<Pair> params = candidate.params();
                // every given value has to be among the request params
                for (Pair value : values) {
                    if (!params.contains(value)) {
                        return false;
                    }
                }

                return true;
            }

            return false;
        }
    }

    static final class AllCondition implements Condition<Request> {
        @Override
        public boolean satisfied(Request candidate) {
            return true;
        }
    }

    /**
     * Copies into an array one slot longer with the new callback first, treating a null array as
     * empty: [a, b] plus c gives [c, a, b]. This puts the invalidation callback ahead of the
     * caller's callbacks in the cache-hit loop.
     */
    private void addCallback(RequestCallback callback) {
        int size = callbacks != null ? callbacks.length : 0;
        RequestCallback[] cbks = new RequestCallback[size + 1];

        cbks[0] = callback;
        for (int i = 0; i < size; i++) {
            cbks[i + 1] = callbacks[i];
        }

        callbacks = cbks;
    }

    private void executeRequest(Request req) {
        // Without a context the request is dropped silently and no callback is called.
        if (context == null) return;

        // A new invalidating callback is prepended on every call while conditions exist, so a
        // manager that dispatches several requests gathers one such callback per call.
        if (LangUtils.isNotEmpty(cacheConditions)) {
            addCallback(new RequestCallback() {
                @Override
                public void onReceive(DataType dataType, Parcelable data) {
                    RequestCache.invalidate(cacheConditions);
                }
            });
        }

        // check cache first
        if (req.isUseCache() && !req.isSkipMemoryCache()) {
            // A cache hit skips the service entirely, and callbacks receive the same resultCode
            // and packed bundle the service would send.
            Response resp = RequestCache.get(req);
            if (resp != null) {
                for (RequestCallback callback : callbacks) {
                    callback.send(resp.resultCode(), resp.pack());
                }

                return;
            }
        }

        // Callbacks travel as a parcelable list so RequestService can reply to them from its
        // worker thread.
        Intent intent = new Intent();
        intent.setAction(Request.REQUEST_ACTION);
        intent.putExtra(Request.REQUEST_DATA, req);
        intent.putParcelableArrayListExtra(Request.REQUEST_RECEIVERS, LangUtils.arrayListOf(callbacks));
        intent.setClass(context, RequestService.class);
        context.startService(intent);
    }

    public RequestManager getConfiguration() {
        executeRequest(new Request(DataType.CONFIG).useCache());
        return this;
    }

    public RequestManager getDigest() {
        executeRequest(new Request(DataType.DIGEST).useCache());
        return this;
    }

    public RequestManager getTvDigest() {
        executeRequest(new Request(DataType.TV_DIGEST).useCache());
        return this;
    }

    public RequestManager getTvodVideos() {
        return getTvodVideos(0, VIDEO_LIST_SIZE);
    }

    /**
     * Like the other cacheable list calls, offset and limit are part of the params, so each page
     * is cached separately.
     */
    public RequestManager getTvodVideos(int offset, int limit) {
        executeRequest(new Request(DataType.PREMIERES).useCache()
                .addParam("offset", offset)
                .addParam("limit", limit));
        return this;
    }

    public RequestManager getVideo(int id) {
        executeRequest(new Request(DataType.VIDEO).useCache()
                .addParam("id", id));
        return this;
    }

    public RequestManager getEpisodes(int seasonId) {
        executeRequest(new Request(DataType.EPISODES).useCache()
                .addParam("id", seasonId));
        return this;
    }

    public RequestManager getMember(int id) {
        executeRequest(new Request(DataType.MEMBER).useCache()
                .addParam("id", id));
        return this;
    }

    public RequestManager search(String text, int offset, int limit) {
        executeRequest(new Request(DataType.SEARCH).useCache()
                .addParam("text", text)
                .addParam("offset", offset)
                .addParam("limit", limit));
        return this;
    }

    public RequestManager getComments(int videoId, int offset, int limit) {
        executeRequest(new Request(DataType.COMMENTS).useCache()
                .addParam("video_id", videoId)
                .addParam("offset", offset)
                .addParam("limit", limit));
        return this;
    }

    public RequestManager getStream(int id, String drmType) {
        // skipMemoryCache makes executeRequest bypass the cache lookup and RequestService skip
        // storing the result, so stream data is always fetched anew.
        executeRequest(new Request(DataType.STREAM)
                .addParam("video_id", id)
                .addParam("drm_type", drmType)
                .skipMemoryCache());
        return this;
    }

    public RequestManager getWatchStatInfo(String url, int channelId) {
        Request request = new Request(DataType.WATCH_STAT)
                .addParam("d_type", "android_tv")
                .addParam("d_os", "android")
                .addParam("d_model", getDeviceModelName())
                .addParam("d_app_version", "");
        // The value -1 means "no channel", and d_channel_id is then left out of the request.
        if (channelId != -1) {
            request.addParam("d_channel_id", channelId);
        }
        // The caller's URL replaces the normal path, and the request goes out unsigned.
        request.setPath(url).skipSign();

        executeRequest(request);
        return this;
    }

    public RequestManager trackWatchStatEvent(String eventUrl, int seconds) {
        // Reports the playback position in seconds to the event URL, unsigned and without caching.
        executeRequest(new Request(DataType.TRACKING_EVENT)
                .setPath(eventUrl)
                .addParam("v_timeline", seconds)
                .skipSign());
        return this;
    }

    public RequestManager getTvChannelSchedule(int externalId, long from, long to) {
        // from and to are sent both as query params and as extras under the EpgChannelsList keys,
        // which are kept apart from the params.
        executeRequest(new Request(DataType.TV_SCHEDULE)
                .addParam("external_id", externalId)
                .addParam("from", from)
                .addParam("to", to)
                .useCache()
                .addExtra(EpgChannelsList.EXTRA_FROM, from)
                .addExtra(EpgChannelsList.EXTRA_TO, to));
        return this;
    }

    public RequestManager getTvChannels() {
        // No useCache here, so the channel list is always requested from the server.
        executeRequest(new Request(DataType.TV_CHANNELS)
                .addParam("offset", 0)
                .addParam("limit", VIDEO_LIST_SIZE * 10));
        return this;
    }

    public RequestManager getTvPackages() {
        executeRequest(new Request(DataType.TV_PACKAGES)
                .useCache()
                .addParam("limit", VIDEO_LIST_SIZE * 10));
        return this;
    }

    public RequestManager doLogin(String login, String password) {
        executeRequest(new Request(DataType.LOGIN, "POST")
                .addParam("login", login)
                .addParam("password", password)
                .addParam("remember", "1"));
        return this;
    }

    public RequestManager doRegister(String email, String password) {
        // The email doubles as the nickname.
        executeRequest(new Request(DataType.REGISTER, "POST")
                .addParam("nickname", email)
                .addParam("email", email)
                .addParam("password", password)
                .addParam("agree", "1"));
        return this;
    }

    public RequestManager getRecommendations(int limit, int offset) {
        executeRequest(new Request(DataType.RECOMMENDATIONS)
                .addParam("limit", limit)
                .useCache()
                .addParam("offset", offset));
        return this;
    }

    public RequestManager getRecommendations(int limit) {
        return getRecommendations(limit, 0);
    }

    public RequestManager doLoginWithToken(String type, String token, String secret, String userId) {
        Request req = new Request(DataType.TOKEN, "POST")
                .addParam("type", type)
                .addParam("token", token)
                .addParam("secret", secret)
                .addParam("user_id", userId);

        // google_version is added only when type is exactly "google"; the isEmpty check also
        // covers a null type before equals is called.
        if (!TextUtils.isEmpty(type) && type.equals("google")) {
            req.addParam("google_version", 2);
        }

        executeRequest(req);
        return this;
    }

    public RequestManager getUser() {
        executeRequest(new Request(DataType.USER).skipMemoryCache());
        return this;
    }

    /**
     * Joins brand and model, then turns whitespace runs into underscores and lowercases the
     * result. For example, brand "Foo" and model "Bar  TV 2" give "Foo_Bar  TV 2", which becomes
     * "foo_bar_tv_2".
     */
    private static String getDeviceModelName() {
        final String brand = Build.BRAND;

        return (brand + "_" + Build.MODEL)
            .trim()
            .replaceAll("\\s+", "_")
            .toLowerCase();
    }

    public RequestManager doLogOut() {
        executeRequest(new Request(DataType.LOGOUT, "POST"));

        return this;
    }

    public RequestManager getFavoritesMovies() {
        return getFavoritesMovies(0, VIDEO_LIST_SIZE);
    }

    public RequestManager getFavoritesMovies(int offset, int limit) {
        // The favorites, bought and subscription lists set no cache flag, so each call goes to the
        // server.
        executeRequest(new Request(DataType.FAVORITES_MOVIES)
                .addParam("offset", offset)
                .addParam("limit", limit));
        return this;
    }

    public RequestManager getFavoritesTv() {
        return getFavoritesTv(0, VIDEO_LIST_SIZE);
    }

    public RequestManager getFavoritesTv(int offset, int limit) {
        executeRequest(new Request(DataType.FAVORITES_TV)
                .addParam("offset", offset)
                .addParam("limit", limit));
        return this;
    }

    public RequestManager getSubscriptionsInfo() {
        executeRequest(new Request(DataType.SUBSCRIPTIONS_INFO));
        return this;
    }

    public RequestManager getBought() {
        return getBought(0, VIDEO_LIST_SIZE);
    }

    public RequestManager getBought(int offset, int limit) {
        executeRequest(new Request(DataType.BOUGHT)
                .addParam("offset", offset)
                .addParam("limit", limit));
        return this;
    }

    public RequestManager getSvodVideos() {
        return getSvodVideos(0, VIDEO_LIST_SIZE, -1);
    }

    public RequestManager getSvodVideos(int offset, int limit, int categoryId) {
        Request req = new Request(DataType.SUBSCRIPTIONS)
                .addParam("offset", offset)
                .addParam("limit", limit);

        // A categoryId of zero or less omits category_id; the no-argument overload passes -1 to
        // request every category.
        if (categoryId > 0) {
            req.addParam("category_id", categoryId);
        }

        executeRequest(req);

        return this;
    }

    public RequestManager addToFavorites(int videoId) {
        executeRequest(new Request(DataType.FAVORITE_ADD)
                .skipMemoryCache()
                .addParam("video_id", videoId));
        return this;
    }

    public RequestManager addTvToFavorites(int channelId) {
        // The channel id is sent under the same "video_id" key that the video favorite calls use.
        executeRequest(new Request(DataType.FAVORITES_TV_ADD)
                .addParam("video_id", channelId)
                .skipMemoryCache());
        return this;
    }

    public RequestManager removeFromFavorites(int videoId) {
        executeRequest(new Request(DataType.FAVORITE_REMOVE)
                .skipMemoryCache()
                .addParam("video_id", videoId));
        return this;
    }

    public RequestManager removeTvFromFavorites(int channelId) {
        executeRequest(new Request(DataType.FAVORITES_TV_REMOVE)
                .skipMemoryCache()
                .addParam("video_id", channelId));
        return this;
    }

    public RequestManager getVideos(int categoryId, int offset, int limit, String sortType, List<Integer> genres) {
        // A non-positive limit falls back to VIDEO_LIST_SIZE and a negative offset becomes 0.
        // Genres are joined with commas, so [3, 7] is sent as "3,7".
        executeRequest(new Request(DataType.VIDEOS)
                .useCache()
        .addParam("category_id", categoryId)
        .addParam("limit", limit > 0 ? limit : VIDEO_LIST_SIZE)
        .addParam("offset", offset > 0 ? offset : 0)
        .addParam("sort", sortType)
        .addParam("genre", TextUtils.join(",",genres)));
        return this;
    }

    public RequestManager verifyVideoPayment(int videoId, String tariffId, String receipt) {
        executeRequest(new Request(DataType.PAYMENT, "POST")
                .addParam("video_id", videoId)
                .addParam("tariff_id", tariffId)
                .addParam("receipt", receipt));

        return this;
    }

    public RequestManager verifySubscriptionPayment(String tariffId, String receipt) {
        // Uses the same PAYMENT type as the video payment but without video_id.
        executeRequest(new Request(DataType.PAYMENT, "POST")
                .addParam("tariff_id", tariffId)
                .addParam("receipt", receipt));

        return this;
    }

    public RequestManager getCollectionDetails(int id, int offset, int limit) {
        executeRequest(new Request(DataType.COLLECTION_DETAILS)
                .useCache()
                .addParam("id", id)
                .addParam("offset", offset)
                .addParam("limit", limit));
        return this;
    }

    public RequestManager getPromoCode(DeviceInfo deviceInfo) {
        executeRequest(new Request(DataType.PROMO)
                .addParam("vendor", deviceInfo.getVendor().vendorName)
                .addParam("device_manufacturer", Build.MANUFACTURER)
                .addParam("device_brand", Build.BRAND)
                .addParam("device_model", Build.MODEL)
                .addParam("device_id", deviceInfo.getAndroidId()));

        return this;
    }

    public RequestManager activatePromoCode(String code, DeviceInfo deviceInfo) {
        executeRequest(new Request(DataType.PAYMENT_CODE, "POST")
                .addParam("code", code)
                .addParam("promo_device_id", deviceInfo.getAndroidId()));

        return this;
    }

    /**
     * Returns true if at least one cached request matches any of the given types.
     */
    public static boolean hasCacheFor(DataType... types) {
        return LangUtils.isNotEmpty(RequestCache.findAll(new ByTypeCondition(types)));
    }

    /**
     * Removes only the first matching cache entry that findAll returns, not every entry of the
     * type.
     */
    public static void removeCacheFor(DataType type) {
        Request key = LangUtils.first(RequestCache.findAll(new ByTypeCondition(type)));
        if (key != null) {
            RequestCache.remove(key);
        }
    }

    /**
     * Like the single-type variant, removes at most one entry whose params contain all the given
     * pairs.
     */
    public static void removeCacheFor(DataType type, Pair... values) {
        Request key = LangUtils.first(RequestCache.findAll(new ByValueCondition(type, values)));
        if (key != null) {
            RequestCache.remove(key);
        }
    }
}

/*
 * Maps each kind of API call to a relative endpoint path and to the Parcelable creator that builds
 * the parsed result. Request keeps only a type's action string, and RequestCallback and
 * RequestExecutor turn that string back into the constant with fromAction. From there they reach
 * the creator used to parse the response body. A creator that is a StringCreator receives the raw
 * body, and a JsonCreator receives a JSON object.
 */
package net.obretro.api;

import android.os.Parcelable;
import android.text.TextUtils;

import net.obretro.model.CommentsList;
import net.obretro.model.Configuration;
import net.obretro.model.Digest;
import net.obretro.model.Empty;
import net.obretro.model.EpisodeList;
import net.obretro.model.Member;
import net.obretro.model.PaymentResult;
import net.obretro.model.Promo;
import net.obretro.model.SubscriptionList;
import net.obretro.model.TvChannelsList;
import net.obretro.model.TvPackageList;
import net.obretro.model.User;
import net.obretro.model.Video;
import net.obretro.model.VideoList;
import net.obretro.model.VideoStream;
import net.obretro.model.WatchStatInfo;
import net.obretro.model.epg.EpgChannelsList;

public enum DataType {

    // api
    BOUGHT("user/tvod", VideoList.CREATOR),
    COLLECTION_DETAILS("video/collection", VideoList.CREATOR),
    COMMENTS("comment/list", CommentsList.CREATOR),
    CONFIG("configuration", Configuration.CREATOR),
    DIGEST("digest", Digest.CREATOR),
    EPISODES("video/episodes", EpisodeList.CREATOR),
    FAVORITES_MOVIES("user/favorites", VideoList.CREATOR),
    FAVORITES_TV("user/favorites/tv", TvChannelsList.CREATOR),
    FAVORITES_TV_ADD("user/favorite/tv/add", Empty.CREATOR),
    FAVORITES_TV_REMOVE("user/favorite/tv/delete", Empty.CREATOR),
    FAVORITE_ADD("user/favorite/add", Empty.CREATOR),
    FAVORITE_REMOVE("user/favorite/delete", Empty.CREATOR),
    LOGIN("auth/login", User.CREATOR),
    LOGOUT("auth/logout", Empty.STRING_CREATOR),
    MEMBER("people", Member.CREATOR),
    PAYMENT_CODE("payments/code/subscription", PaymentResult.CREATOR),
    PAYMENT("payments/android_tvbox", PaymentResult.CREATOR),
    PREMIERES("premieres", VideoList.CREATOR),
    PROMO("promo/code/get", Promo.CREATOR),
    RECOMMENDATIONS("user/recommended", VideoList.CREATOR),
    REGISTER("auth/register", User.CREATOR),
    SEARCH("search", VideoList.CREATOR),
    STREAM("stream", VideoStream.CREATOR),
    SUBSCRIPTIONS("subscription", VideoList.CREATOR),
    TOKEN("auth/login/token", User.CREATOR),
    /**
     * A null path is passed straight into Request, so a request of this type needs setPath before
     * it is executed, or building the URL fails on the null path.
     */
    TRACKING_EVENT(null, Empty.STRING_CREATOR),
    SUBSCRIPTIONS_INFO("subscription/info", SubscriptionList.CREATOR),
    TV_CHANNELS("tv/channels", TvChannelsList.CREATOR),
    TV_DIGEST("tv/digest", TvChannelsList.CREATOR),
    TV_PACKAGES("tv", TvPackageList.CREATOR),
    TV_SCHEDULE("epg", EpgChannelsList.CREATOR),
    USER("user", User.CREATOR),
    VIDEO("video/info", Video.CREATOR),
    VIDEOS("video", VideoList.CREATOR),
    WATCH_STAT(null, WatchStatInfo.CREATOR);

    public final String path;
    /**
     * Unique per constant because it is derived from the constant name, which is what lets
     * fromAction find the constant from this string alone.
     */
    public final String action;
    public final Parcelable.Creator<? extends Parcelable> creator;

    DataType(String path, Parcelable.Creator<? extends Parcelable> creator) {
        this.path = path;
        // For example LOGIN gets the action "net.obretro.LOGIN"; renaming a constant changes its
        // action string.
        this.action = "net.obretro." + this.name();
        this.creator = creator;
    }

    /**
     * Linear scan over all constants; returns null for a null or empty action and for a string
     * that matches no constant, so callers must handle null.
     */
    static DataType fromAction(String action) {
        if (!TextUtils.isEmpty(action)) {
            for (DataType type : DataType.values()) {
                if (type.action.equals(action)) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Unchecked cast: a wrong target type is not caught here but throws ClassCastException where
     * the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    public <T extends Parcelable> T cast(Parcelable data) {
        return (T) data;
    }
}

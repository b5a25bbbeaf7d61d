/*
 * Runs one Request against the HTTP API and turns the outcome into a Response, never throwing to
 * the caller. execute checks connectivity, create builds the URL, headers, optional ETag caching
 * and signature, and parse turns the body into data with the creator of the request's DataType.
 * Failures at any step become error responses with codes from Error. Constructing an executor also
 * installs a process-wide cookie handler backed by persistent storage.
 */
package net.obretro.api;

import android.content.Context;
import android.os.Parcelable;

import com.github.kevinsawicki.etag.CacheRequest;
import com.github.kevinsawicki.etag.EtagCache;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;

import net.obretro.api.cookies.PersistentCookieStore;
import net.obretro.model.JsonCreator;
import net.obretro.model.Pair;
import net.obretro.model.StringCreator;
import net.obretro.utils.DeviceUtils;
import net.obretro.utils.Ln;
import net.obretro.utils.PlatformConstants;

import org.json.JSONException;
import org.json.JSONObject;

class RequestExecutor {

    private static final String TAG = RequestExecutor.class.getName();

    private final Context context;
    private RequestConfig config;
    private EtagCache etagCache;

    RequestExecutor(Context context, RequestConfig config) {
        this.context = context;
        this.config = config;

        try {
            // Disk cache of 10 MiB (1024 * 1024 * 10 bytes) under the external cache directory; if
            // setup fails, etagCache stays null and requests simply skip ETag caching.
            this.etagCache = EtagCache.create(new File(context.getExternalCacheDir(), "http-cache"), 1024 * 1024 * 10);
        } catch (Exception ex) {
            Ln.e(TAG, "Could not setup etag-cache", ex);
        }

        // Replaces the JVM-wide default cookie handler, accepting every cookie, so each
        // construction affects all HttpURLConnection traffic in the process.
        CookieHandler.setDefault(new CookieManager(
                new PersistentCookieStore(context),
                CookiePolicy.ACCEPT_ALL));
    }

    Response execute(Request req) {
        Response response;

        try {
            // When offline no HTTP call is made at all and a CONNECTION error comes back.
            response = NetworkReachability.isConnected(context) ?
                    parse(create(req), req) :
                    Response.error(req.dataType(), Error.CONNECTION, req.extras());
        } catch (JSONException je) {
            // Unparseable JSON becomes a PARSING error carrying the parser's message.
            response = Response.error(req.dataType(), Error.PARSING, je.getMessage(), req.extras());
        } catch (Exception e) {
            e.printStackTrace();
            // Connectivity is checked again after a failure, so a network lost mid-request reports
            // CONNECTION while a failure with the network still up reports IO.
            response = NetworkReachability.isConnected(context) ?
                    Response.error(req.dataType(), Error.IO, e.getMessage(), req.extras()) :
                    Response.error(req.dataType(), Error.CONNECTION, e.getMessage(), req.extras());
        }

        return response;
    }

    /**
     * Success is decided only by the body, not by the HTTP status; the status is just copied into
     * a successful Response.
     */
    private Response parse(HttpRequest httpReq, Request appReq) throws JSONException {
        Response response = null;
        DataType type = DataType.fromAction(appReq.dataType());

        if (type != null && type.creator != null) {
            int responseCode = httpReq.code();
            String responseBody = httpReq.body();

            // String creators receive the raw body and skip JSON parsing, as for LOGOUT and
            // TRACKING_EVENT.
            if (type.creator instanceof StringCreator) {
                StringCreator<? extends Parcelable> stringCreator = ((StringCreator<? extends Parcelable>) type.creator);
                Parcelable data = stringCreator.createFromString(responseBody);
                response = Response.success(responseCode, appReq.dataType(), data, appReq.extras());

            } else if (type.creator instanceof JsonCreator) {
                JSONObject obj = new JSONObject(responseBody);

                // A missing "result" counts as "ok", so only an explicit "error" value takes this
                // branch.
                if ("error".equals(obj.optString("result", "ok"))) {
                    // Message priority rises in order: "error", then "message", then the value of
                    // the first key named by the "errors" object. For
                    // {"result":"error","error":"x","errors":{"email":"bad"}} the result is "bad".
                    String error = obj.optString("error");

                    if (obj.has("message")) {
                        error = obj.getString("message");
                    }

                    JSONObject errObj = obj.optJSONObject("errors");
                    if (errObj != null && errObj.length() > 0) {
                        error = errObj.getString(errObj.names().getString(0));
                    }

                    response = Response.error(appReq.dataType(), Error.API, error, appReq.extras());

                } else {
                    JsonCreator<? extends Parcelable> jsonCreator = ((JsonCreator<? extends Parcelable>) type.creator);
                    JSONObject dataObj = obj.optJSONObject("data");
                    // Uses the "data" object when present, otherwise the whole top-level object.
                    Parcelable data = jsonCreator.createFromJson(dataObj != null ? dataObj : obj);
                    response = Response.success(responseCode, appReq.dataType(), data, appReq.extras());
                }
            } else {
                // A creator that is neither kind cannot parse anything, so UNKNOWN is returned.
                response = Response.error(appReq.dataType(), Error.UNKNOWN, appReq.extras());
            }
        } else {
            // No matching DataType, or no creator, gives DEVELOPER.
            response = Response.error(appReq.dataType(), Error.DEVELOPER, appReq.extras());
        }

        return response;
    }

    /**
     * Any method other than "GET" is treated as a form post: params go in the body instead of the
     * query string. For a GET with path "video/info", param id=5 and signing on, the URL is
     * baseUrl + "video/info?id=5&sign=" + hash + key2.
     */
    private HttpRequest create(Request appReq) {
        StringBuilder requestPath = new StringBuilder();
        // A path starting with "http" is used as a full URL and the base URL is not prepended.
        final boolean relativePath = !appReq.path().startsWith("http");
        final boolean isPost = !"GET".equals(appReq.method());
        if (relativePath) {
            requestPath.append(config.baseUrl());
        }
        requestPath.append(appReq.path());

        final List<Pair> params = appReq.params();

        if (!isPost && !params.isEmpty()) {
            requestPath.append("?");

            for (int ii = 0; ii < params.size(); ii++) {
                Pair pair = params.get(ii);
                requestPath.append(pair.key())
                        .append("=")
                        .append(encode(pair.value()));
                if (ii < params.size() - 1) {
                    requestPath.append("&");
                }
            }
        }

        // The signature always comes last in the query, after "&" if params exist or after "?"
        // otherwise.
        if (!isPost && !appReq.isSkipSign()) {
            if (requestPath.toString().contains("?")) {
                requestPath.append("&");
            } else {
                requestPath.append("?");
            }

            requestPath.append(makeSign(params, config.key1(), config.key2(), false));
        }

        final HttpRequest req;

        // ETag caching needs both a working disk cache and the request's useCache flag.
        if (etagCache != null && appReq.isUseCache()) {
            req = new CacheRequest(requestPath.toString(), appReq.method(), etagCache);
        } else {
            req = new HttpRequest(requestPath.toString(), appReq.method());
        }

        req
                .acceptJson()
                .acceptEncoding("utf8")
                .connectTimeout(config.timeoutConnect())
                .readTimeout(config.timeoutRead())
                .userAgent(config.userAgent())
                .header("X-Client-Version", config.versionName())
                .header("X-Client-Type", PlatformConstants.X_CLIENT_TYPE)
                .header("Accept-Language", config.locale())
                .acceptGzipEncoding()
                .followRedirects(true)
                .uncompress(true);

        if (isPost) {
            LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
            for (Pair pair : params) {
                data.put(pair.key(), pair.value());
            }
            if (!appReq.isSkipSign()) {
                // In a form, the signature goes in its own "sign" field, so makeSign leaves out
                // its "sign=" prefix.
                data.put("sign", String.valueOf(makeSign(params, config.key1(), config.key2(), true)));
            }
            req.form(data);
        }

        return req;
    }

    private static String encode(String value) {
        try {
            value = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If encoding fails the raw value is returned unencoded.
            Ln.e(TAG, "Could not encode value");
        }

        return value;
    }

    /**
     * Concatenates key=value for each param with no separator and with unencoded values, appends
     * key1, and takes the MD5 hex of that. key2 is then appended after the hash. For params a=1,
     * b=2 the hashed text is "a=1b=2" + key1, and the result is "sign=" + hash + key2, or hash +
     * key2 when skipEq is true.
     */
    private static CharSequence makeSign(List<Pair> params, String key1, String key2, boolean skipEq) {
        StringBuilder rawPath = new StringBuilder();

        for (int ii = 0; ii < params.size(); ii++) {
            Pair pair = params.get(ii);
            rawPath.append(pair.key())
                    .append("=")
                    .append(pair.value());
        }

        rawPath.append(key1);
        String hash = DeviceUtils.md5Hex(rawPath.toString());

        return new StringBuilder()
                .append(skipEq ? "" : "sign=")
                .append(hash)
                .append(key2);
    }

}

/*
 * Shared parsing helpers for the model classes. They parse dates and numbers with fallback values
 * instead of exceptions, fill lists through a JsonCreator, convert JSON arrays to primitive
 * arrays, turn HTML into text and measure date differences. The date formatter is one shared
 * instance guarded by its own lock.
 */
package net.obretro.model;

import android.text.Html;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class ModelUtils {
    /**
     * DateFormat.parse(String) delegates to this overload, so the colon removal applies to every
     * parse. For example, a trailing "+02:00" becomes "+0200". SimpleDateFormat is not thread-safe,
     * so parseDate uses it under its lock.
     */
    private static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ") {
        @Override
        public Date parse(String s, ParsePosition pos) {
            // Drop the colon from a "+hh:mm" offset so that "Z" can parse it
            return super.parse(s.replaceFirst(":(?=[0-9]{2}$)", ""), pos);
        }
    };

    /**
     * Falls back to the current time when the value is empty or cannot be parsed. Callers never
     * get null, but they also cannot tell a failed parse from a real value.
     */
    public static Date parseDate(String value) {
        if (!TextUtils.isEmpty(value)) {
            try {
                // A trailing "Z" stands for UTC
                synchronized (DEFAULT_DATE_FORMAT) {
                    return DEFAULT_DATE_FORMAT.parse(value.replaceAll("Z$", "+0000"));
                }
            } catch (ParseException ignored) {
            }
        }
        return new Date();
    }

    public static double parseDouble(String value) {
        if (!TextUtils.isEmpty(value)) {
            try {
                return Double.valueOf(value);
            } catch (NumberFormatException ignored) {
            }
        }
        // Returns -1 for empty or non-numeric input; for example, "abc" gives -1. A real -1 in the
        // input looks the same.
        return -1;
    }

    /**
     * Always returns a new list.
     */
    public static <T> List<T> parseList(JSONArray array, JsonCreator<T> creator) throws JSONException {
        return parseList(array, null, creator);
    }

    /**
     * Appends to res when it is given, so constructors can pass their own final field and have it
     * filled in place; entries already in the list are kept. Any element that is not a JSON object
     * makes getJSONObject throw.
     */
    public static <T> List<T> parseList(JSONArray array, List<T> res, JsonCreator<T> creator) throws JSONException {
        if (res == null) {
            res = new ArrayList<>();
        }
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); ++i) {
                res.add(creator.createFromJson(array.getJSONObject(i)));
            }
        }
        return res;
    }

    public static boolean isNotNull(JSONObject candidate) {
        // An empty object counts as absent, so PurchaseInfo treats "svod": {} the same as a
        // missing key.
        return candidate != null && candidate.length() > 0;
    }

    public static String safeToHtml(CharSequence source) {
        // Strips HTML markup into plain text; null or empty input gives "".
        return TextUtils.isEmpty(source) ? "" : Html.fromHtml(source.toString()).toString();
    }

    public static String[] asStringArray(JSONArray array) throws JSONException {
        if (array != null) {
            String[] res = new String[array.length()];
            for (int i = 0; i < array.length(); ++i) {
                res[i] = array.getString(i);
            }
            return res;
        } else {
            // A null array yields a zero-length array rather than null.
            return new String[0];
        }
    }

    public static int[] asIntArray(JSONArray array) throws JSONException {
        if (array == null) {
            return new int[0];
        }
        int[] res = new int[array.length()];
        for (int i = 0; i < array.length(); ++i) {
            res[i] = array.getInt(i);
        }
        return res;
    }

    public static long getDateDiff(Date start, Date end, TimeUnit timeUnit) {
        long ms = end.getTime() - start.getTime();
        // Refuses negative spans instead of returning a negative count.
        if (ms < 0) throw new IllegalStateException("Wrong boundaries: end date is earlier than start date.");
        // The conversion truncates; for example, 90,000 ms in MINUTES gives 1.
        return timeUnit.convert(ms, TimeUnit.MILLISECONDS);
    }
}

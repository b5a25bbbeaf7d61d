package net.obretro.tv.utils;

import android.content.Context;
import android.support.annotation.StringRes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fills the named {key} placeholders of a string resource, e.g. "Rent for {price}".
 */
public final class Strings {

    private final String template;
    private final Map<String, String> values = new LinkedHashMap<>();

    private Strings(String template) {
        this.template = template;
    }

    public static Strings from(Context context, @StringRes int resId) {
        return new Strings(context.getString(resId));
    }

    /**
     * A null value leaves the placeholder empty.
     */
    public Strings with(String key, String value) {
        values.put(key, value == null ? "" : value);
        return this;
    }

    public CharSequence format() {
        String result = template;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }
}

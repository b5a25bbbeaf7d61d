package net.obretro.utils;

import android.text.Spanned;
import android.text.SpannableStringBuilder;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Upper-cases the first character. Spans of a Spanned input are kept; null and empty input
     * are returned as they are.
     */
    public static CharSequence capitalizeFirst(CharSequence source) {
        if (source == null || source.length() == 0) {
            return source;
        }
        char first = source.charAt(0);
        char upper = Character.toUpperCase(first);
        if (first == upper) {
            return source;
        }
        if (source instanceof Spanned) {
            SpannableStringBuilder result = new SpannableStringBuilder(source);
            result.replace(0, 1, String.valueOf(upper));
            // replace() drops spans that covered only the replaced character, so copy them back.
            Spanned spanned = (Spanned) source;
            for (Object span : spanned.getSpans(0, 1, Object.class)) {
                if (result.getSpanStart(span) < 0) {
                    result.setSpan(span, spanned.getSpanStart(span), spanned.getSpanEnd(span),
                            spanned.getSpanFlags(span));
                }
            }
            return result;
        }
        return upper + source.subSequence(1, source.length()).toString();
    }
}

/*
 * Formats durations and channel counts into localised text through plural resources, so each
 * number picks its matching singular or plural word.
 */
package net.obretro.tv.utils;

import android.content.res.Resources;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.obretro.tv.R;

public final class FormatUtils {
    private FormatUtils() {
    }

    /**
     * Duration is in seconds, and leftover seconds are dropped. For example, 90061 gives "1 day 1
     * hour 1 minute".
     */
    public static String formatVideoDuration(Resources resources, int duration) {
        // Each part is a total minus the larger units already counted, so 3700 seconds gives 0
        // days, 1 hour and 61 − 60 = 1 minute. Input under 60 seconds, zero or negative leaves
        // every part at zero or below, which yields an empty string.
        final long days = TimeUnit.SECONDS.toDays(duration);
        final int hours = (int) (TimeUnit.SECONDS.toHours(duration) - 24 * days);
        final int minutes = (int) (TimeUnit.SECONDS.toMinutes(duration) - TimeUnit.SECONDS.toHours(duration) * 60);

        final StringBuilder durationBuilder = new StringBuilder();

        if (days > 0) {
            durationBuilder.append(
                resources.getQuantityString(R.plurals.length_in_days, (int) days, (int) days)
            );
        }

        if (hours > 0) {
            // A space goes in only between parts, so no leading space appears when days are zero.
            if (durationBuilder.length() > 0) {
                durationBuilder.append(" ");
            }
            durationBuilder.append(
                resources.getQuantityString(R.plurals.length_in_hours, hours, hours)
            );
        }

        if (minutes > 0) {
            if (durationBuilder.length() > 0) {
                durationBuilder.append(" ");
            }
            durationBuilder.append(
                resources.getQuantityString(R.plurals.length_in_minutes, minutes, minutes)
            );
        }

        return durationBuilder.toString();
    }

    public static String formatChannelsCount(Resources resources, int count) {
        // The count is printed in the default locale and the plural word is used unformatted, so 3
        // becomes "3 " followed by the word chosen for 3.
        return String.format(Locale.getDefault(), "%1$d %2$s",
                count, resources.getQuantityString(R.plurals.channels, count)
        );
    }
}

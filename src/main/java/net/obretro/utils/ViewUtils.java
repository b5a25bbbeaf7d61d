/*
 * Static helpers that show, hide or restyle views: visibility for several views at once, fragment
 * backgrounds, and TextViews that hide when they have nothing to show. setTextOrHide and
 * setValueOrHide build on gone and visible, and use LangUtils.isEmpty as the emptiness test.
 */
package net.obretro.utils;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Hides with GONE, not INVISIBLE, and returns the flag so a caller can use it in a condition;
     * a null view in the list throws.
     */
    public static boolean setVisible(boolean visible, View... views) {
        for (View v : views) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        return visible;
    }

    public static void gone(View... views) {
        setVisibility(View.GONE, views);
    }

    public static void visible(View... views) {
        setVisibility(View.VISIBLE, views);
    }

    public static void invisible(View... views) {
        setVisibility(View.INVISIBLE, views);
    }

    public static void setVisibility(int newVisibility, View... views) {
        for (View v : views) {
            v.setVisibility(newVisibility);
        }
    }

    public static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing when the fragment has no view yet; a null bitmap clears the background.
     */
    public static void setBackgroundBitmap(Fragment target, Bitmap bitmap) {
        View view = target.getView();
        if (view != null) {
            if (bitmap != null) {
                setBackgroundDrawable(target, new BitmapDrawable(target.getResources(), bitmap));
            } else {
                setBackgroundDrawable(target, null);
            }
        }
    }

    public static void setBackgroundDrawable(Fragment target, Drawable drawable) {
        View view = target.getView();
        if (view != null) {
            view.setBackground(drawable);
        }
    }

    /**
     * Displays text in the TextView or hides it depending of
     * {@link net.obretro.utils.LangUtils#isEmpty(CharSequence)}'s result.
     *
     * @param view target TextView
     * @param text text to set
     */
    public static void setTextOrHide(TextView view, CharSequence text) {
        if (LangUtils.isEmpty(text)) {
            gone(view);
        } else {
            view.setText(text);
            visible(view);
        }
    }

    /**
     * Displays value in the TextView or hides it if value is not positive.
     *
     * @param view target TextView
     * @param value to set
     */
    public static void setValueOrHide(TextView view, double value) {
        // Double.compare puts NaN above 0 and -0.0 below it, so NaN is shown as "NaN" and -0.0 is
        // hidden. A value of 3 is shown as "3.0".
        setTextOrHide(view, Double.compare(value, 0D) > 0 ? String.valueOf(value) : null);
    }

}

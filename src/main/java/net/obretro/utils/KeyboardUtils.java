/*
 * Shows or hides the soft keyboard through the system InputMethodManager. Showing first gives
 * focus to the given view, and hiding uses the window token of whatever view the activity has
 * focused.
 */
package net.obretro.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    /**
     * Focuses the view and asks for the soft keyboard on it.
     */
    public static void showSoftKeyboard(View view) {
        // Focus comes first because the input method opens only for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may give null, and then nothing is shown.
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Does nothing when no view has focus.
     */
    public static void hideSoftKeyboardForCurrentFocus(Activity activity) {
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both checks are needed: the token comes from the focused view, and the manager may be
        // missing.
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}

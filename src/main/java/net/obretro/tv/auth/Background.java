/*
 * One enum constant maps the app background to its drawable resource id, which callers read
 * through resource().
 */
package net.obretro.tv.auth;

import android.support.annotation.DrawableRes;

import net.obretro.tv.R;

/**
 * The app-wide background image.
 */
public enum Background {
    CURRENT(R.drawable.background);

    @DrawableRes
    private final int resource;

    Background(@DrawableRes int resource) {
        this.resource = resource;
    }

    @DrawableRes
    public int resource() {
        return resource;
    }
}

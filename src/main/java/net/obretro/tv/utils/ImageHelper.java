package net.obretro.tv.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads images into views.
 */
public final class ImageHelper {

    private ImageHelper() {
    }

    /**
     * Loads the image at url into the view; a null url leaves the view empty.
     */
    public static void load(ImageView view, String url) {
        Glide.with(view.getContext()).load(url).into(view);
    }
}

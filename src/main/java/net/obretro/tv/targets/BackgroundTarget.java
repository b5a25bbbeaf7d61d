/*
 * Picasso target that shows a loaded image as the Leanback screen background, optionally passing
 * it through BitmapUtils.fastblur first. The success and failure callbacks change the background
 * only while the BackgroundManager is attached. Equality and hash depend only on the manager, so
 * two targets for the same manager compare equal whatever their blur flag.
 */
package net.obretro.tv.targets;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import androidx.leanback.app.BackgroundManager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import net.obretro.utils.BitmapUtils;

public class BackgroundTarget implements Target {

    private final BackgroundManager backgroundManager;
    private final boolean useBlur;

    public BackgroundTarget(BackgroundManager backgroundManager, boolean useBlur) {
        this.backgroundManager = backgroundManager;
        this.useBlur = useBlur;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Results that arrive while the manager is not attached are dropped, and the background
        // stays unchanged.
        if (backgroundManager.isAttached()) {
            Bitmap background;
            if (useBlur) {
                background = BitmapUtils.fastblur(bitmap, 32);
                bitmap.recycle();
            } else {
                background = bitmap;
            }
            backgroundManager.setBitmap(background);
        }
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        if (backgroundManager.isAttached()) {
            backgroundManager.setDrawable(errorDrawable);
        }
    }

    /**
     * No placeholder is shown while loading, so the previous background stays until a result
     * arrives.
     */
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        BackgroundTarget that = (BackgroundTarget) o;
        return backgroundManager.equals(that.backgroundManager);
    }

    @Override
    public int hashCode() {
        return backgroundManager.hashCode();
    }

}

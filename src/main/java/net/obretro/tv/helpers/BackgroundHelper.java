package net.obretro.tv.helpers;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import androidx.leanback.app.BackgroundManager;

import com.squareup.picasso.Picasso;

import net.obretro.tv.R;
import net.obretro.tv.targets.BackgroundTarget;
import net.obretro.utils.LangUtils;

public class BackgroundHelper {

    @NonNull
    private final Activity activity;

    @NonNull
    private final BackgroundManager backgroundManager;

    @NonNull
    private final Drawable defaultBackground;

    @NonNull
    private final BackgroundTarget backgroundTarget;

    public BackgroundHelper(@NonNull Activity activity) {
        this.activity = activity;
        this.defaultBackground = new ColorDrawable(activity.getResources().getColor(R.color.background_primary));

        this.backgroundManager = BackgroundManager.getInstance(activity);

        // Attaching here is what enables update and release; both do nothing to the drawable while
        // the manager reports it is not attached. A view created again (a step popped back to) finds
        // the activity's manager attached already.
        if (!backgroundManager.isAttached()) {
            backgroundManager.attach(activity.getWindow());
        }
        this.backgroundTarget = new BackgroundTarget(backgroundManager, false);
    }

    /**
     * The drawable is cleared only when asked and still attached; the manager is released either
     * way.
     */
    public void release(boolean cleanBackground) {
        if(backgroundManager.isAttached() && cleanBackground){
            backgroundManager.setDrawable(null);
        }
        backgroundManager.release();
    }

    public void update(String imageUrl){
        // A null or empty URL loads nothing and keeps the current background; a failed load shows
        // the primary colour instead.
        if (backgroundManager.isAttached() && LangUtils.isNotEmpty(imageUrl)){
            Picasso.with(activity)
                    .load(imageUrl)
                    .error(defaultBackground)
                    .into(backgroundTarget);
        }
    }
}

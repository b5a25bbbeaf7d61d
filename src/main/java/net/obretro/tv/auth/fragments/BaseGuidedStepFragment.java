/*
 * Gives the auth guided steps a common look: it clears the action panel's padding and, unless a
 * subclass opts out, loads the current background image through Glide and sets it on the fragment.
 * The background is removed again on destroy.
 */
package net.obretro.tv.auth.fragments;

import android.os.Bundle;
import androidx.leanback.app.GuidedStepFragment;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import net.obretro.tv.R;
import net.obretro.tv.auth.Background;
import net.obretro.utils.ViewUtils;

public class BaseGuidedStepFragment extends GuidedStepFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.action_fragment).setPadding(0, 0, 0, 0);

        if (shouldUseDefaultBackground()) {
            // Glide.with(this) ties the load to this fragment's lifecycle; a failed load resolves
            // to a transparent color.
            Glide.with(this)
                    .load(Background.CURRENT.resource())
                    .error(android.R.color.transparent)
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            ViewUtils.setBackgroundDrawable(BaseGuidedStepFragment.this, resource);
                        }
                    });
        }
    }

    /**
     * Subclasses return false to keep their own background.
     */
    protected boolean shouldUseDefaultBackground() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the drawable so the fragment holds no image after it is destroyed.
        ViewUtils.setBackgroundDrawable(this, null);
    }
}

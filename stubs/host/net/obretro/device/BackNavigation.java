package net.obretro.device;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Back as Android does it, which Robolectric's activity lacks (part of the TV device stand-in): the
 * activity's fragment back stack is popped first, and only an empty one finishes the activity.
 * Registered as a shadow in robolectric.properties.
 */
@Implements(Activity.class)
public class BackNavigation extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        FragmentManager fragments = activity.getFragmentManager();
        if (!fragments.isStateSaved() && fragments.popBackStackImmediate()) {
            return;
        }
        super.onBackPressed();
    }
}

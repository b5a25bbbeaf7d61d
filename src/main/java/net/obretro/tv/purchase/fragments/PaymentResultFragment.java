/*
 * Shows the final step of a purchase as a guided step with empty guidance and two actions, watch
 * and exit. show() packs the product and the payment result into the fragment arguments and
 * installs a new instance as the root guided step in the activity's R.id.holder container.
 */
package net.obretro.tv.purchase.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import net.obretro.model.PaymentResult;
import net.obretro.tv.R;
import net.obretro.tv.purchase.model.Product;

public class PaymentResultFragment extends GuidedStepFragment {

    private static final String EXTRA_PRODUCT = "product";
    private static final String EXTRA_RESULT = "result";

    /**
     * Ids of the watch and exit actions built in onCreateActions; they are distinct so a click can
     * be told apart by GuidedAction.getId().
     */
    private static final int ACTION_WATCH = 1;
    private static final int ACTION_CLOSE = 2;

    /**
     * Product and result travel as Parcelable arguments, so the framework can restore them if the
     * fragment is re-created.
     */
    public static void show(Activity activity, Product product, PaymentResult result) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_PRODUCT, product);
        args.putParcelable(EXTRA_RESULT, result);

        PaymentResultFragment fragment = new PaymentResultFragment();
        fragment.setArguments(args);

        GuidedStepFragment.addAsRoot(activity, fragment, R.id.holder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(null, null, null, null);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder()
                .id(ACTION_WATCH)
                .title(getString(R.string.watch_video_default))
                .build());
        actions.add(new GuidedAction.Builder()
                .id(ACTION_CLOSE)
                .title(getString(R.string.auth_action_exit))
                .build());
    }
}

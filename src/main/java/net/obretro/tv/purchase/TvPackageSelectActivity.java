/*
 * Lets the user pick a TV package for a channel and returns the choice to PurchaseActivity. select
 * launches it for PACKAGES_SELECT with the channel, packages and subscriptions extras.
 * TvPackageSelectFragment is the root step and reports back through onPackagesSelected or
 * onFailed.
 */
package net.obretro.tv.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepFragment;

import java.util.ArrayList;

import net.obretro.model.Subscription;
import net.obretro.model.TvChannel;
import net.obretro.model.TvPackage;
import net.obretro.tv.R;
import net.obretro.tv.activities.ContainerActivity;
import net.obretro.tv.activities.RequestCode;

public class TvPackageSelectActivity extends ContainerActivity {

    public static final String EXTRA_CHANNEL = "channel";
    public static final String EXTRA_PACKAGES = "packages";
    public static final String EXTRA_SELECTED = "selected";
    public static final String EXTRA_SUBSCRIPTIONS = "subscriptions";

    public static void select(Activity owner, TvChannel channel,
                              ArrayList<TvPackage> packages, ArrayList<Subscription> subscriptions) {
        Intent intent = new Intent(owner, TvPackageSelectActivity.class);
        intent.putExtra(EXTRA_CHANNEL, channel);
        intent.putExtra(EXTRA_PACKAGES, packages);
        intent.putExtra(EXTRA_SUBSCRIPTIONS, subscriptions);

        owner.startActivityForResult(intent, RequestCode.PACKAGES_SELECT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchase);

        // On recreation the fragment manager restores the fragment, so it is added only on first
        // creation.
        if (savedInstanceState == null) {
            GuidedStepFragment.addAsRoot(this, new TvPackageSelectFragment(), R.id.holder);
        }
    }

    /**
     * Returns the package under EXTRA_SELECTED with RESULT_OK, the only code PurchaseActivity
     * treats as a selection.
     */
    public void onPackagesSelected(TvPackage tvPackage) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SELECTED, tvPackage);

        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    /**
     * Sets RESULT_CANCELED without finishing; when the activity does finish, PurchaseActivity
     * treats that code as a failed purchase.
     */
    public void onFailed() {
        setResult(Activity.RESULT_CANCELED, new Intent());
    }
}

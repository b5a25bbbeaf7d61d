/*
 * Hosts the purchase flow in a guided-step container. The static launchers start it for a result
 * with the product and subscription extras. onCreate checks Play services and reads the extras. A
 * TvChannel first goes to TvPackageSelectActivity, and the chosen package comes back through
 * onActivityResult, which sets the product and shows PurchaseFragment. Other products become a
 * Product at once. Fragments read product and the lists, then end the flow through onSuccess,
 * onFailed or startValidationFlow; other activity results go on to the current PurchaseFragment.
 */
package net.obretro.tv.purchase;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.StringRes;
import androidx.leanback.app.GuidedStepFragment;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.obretro.model.Subscription;
import net.obretro.model.TvChannel;
import net.obretro.model.TvPackage;
import net.obretro.tv.R;
import net.obretro.tv.activities.ContainerActivity;
import net.obretro.tv.activities.RequestCode;
import net.obretro.tv.activities.ErrorActivity;
import net.obretro.tv.helpers.GooglePlayServicesHelper;
import net.obretro.tv.purchase.fragments.PurchaseFragment;
import net.obretro.tv.purchase.model.Product;
import net.obretro.tv.purchase.verification.Transaction;
import net.obretro.tv.purchase.verification.VerificationFragment;
import net.obretro.tv.purchase.verification.VerificationManager;

public class PurchaseActivity extends ContainerActivity {

    public static final String EXTRA_PRODUCT = "product";
    public static final String EXTRA_SUBSCRIPTIONS = "subscriptions";
    public static final String EXTRA_TV_PACKAGES = "packages";

    /**
     * Custom codes start at 1 (Activity.RESULT_FIRST_USER), so they never clash with RESULT_OK
     * (-1) or RESULT_CANCELED (0).
     */
    public static final int RESULT_LOGIN = 1;
    public static final int RESULT_SUCCESS = 2;
    public static final int RESULT_FAILED = 3;

    private GooglePlayServicesHelper playHelper;

    private ArrayList<Subscription> subscriptionList;
    private ArrayList<TvPackage> tvPackageList;

    private Product product;

    /**
     * owner only supplies the Intent context; the result goes back to the caller fragment's
     * onActivityResult.
     */
    public static void purchaseTvChannel(final Activity owner, final Fragment caller, TvChannel tvChannel,
                                         ArrayList<TvPackage> packages, ArrayList<Subscription> subscriptions) {
        final Intent starter = new Intent(owner, PurchaseActivity.class);
        starter.putExtra(EXTRA_PRODUCT, tvChannel);
        starter.putExtra(EXTRA_TV_PACKAGES, packages);
        starter.putExtra(EXTRA_SUBSCRIPTIONS, subscriptions);
        caller.startActivityForResult(starter, RequestCode.PURCHASE);
    }

    /**
     * Delegates with an empty subscription list, so the subscriptions extra is present, not null.
     */
    public static void purchase(final Activity owner, Parcelable product) {
        purchase(owner, product, new ArrayList<Subscription>());
    }

    /**
     * No packages extra is set here, so getTvPackageList returns null for flows started this way.
     */
    public static void purchase(final Activity owner, final Fragment caller,
                                final Parcelable product, final ArrayList<Subscription> subscriptions) {
        final Intent starter = new Intent(owner, PurchaseActivity.class);
        starter.putExtra(EXTRA_PRODUCT, product);
        starter.putExtra(EXTRA_SUBSCRIPTIONS, subscriptions);
        caller.startActivityForResult(starter, RequestCode.PURCHASE);
    }

    public static void purchase(final Activity owner,
                                final Parcelable product, final ArrayList<Subscription> subscriptions) {
        final Intent starter = new Intent(owner, PurchaseActivity.class);
        starter.putExtra(EXTRA_PRODUCT, product);
        starter.putExtra(EXTRA_SUBSCRIPTIONS, subscriptions);
        owner.startActivityForResult(starter, RequestCode.PURCHASE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchase);

        this.playHelper = new GooglePlayServicesHelper();
        // If this check fails, only a toast is shown: product stays null and no fragment is added.
        if (playHelper.checkPlayServicesInstalledAndRecoverIfNeeded(this)) {
            Intent intent = getIntent();
            if (intent == null) return;

            subscriptionList = intent.getParcelableArrayListExtra(EXTRA_SUBSCRIPTIONS);
            tvPackageList = intent.getParcelableArrayListExtra(EXTRA_TV_PACKAGES);

            Parcelable parcelable = intent.getParcelableExtra(EXTRA_PRODUCT);

            // For a channel the product is unknown until a package is picked, so product stays
            // null until onActivityResult sets it.
            if (parcelable instanceof TvChannel) {
                TvPackageSelectActivity.select(this, (TvChannel) parcelable,
                        tvPackageList, subscriptionList);
            } else {
                this.product = Product.from(parcelable);

                // On recreation the fragment manager restores PurchaseFragment itself, so adding
                // it again would stack a duplicate root.
                if (savedInstanceState == null) {
                    GuidedStepFragment.addAsRoot(this, new PurchaseFragment(), R.id.holder);
                }
            }
        } else {
            Toast.makeText(this, R.string.error_player_services, Toast.LENGTH_LONG).show();
        }
    }

    public Product product() {
        return product;
    }

    public List<Subscription> getSubscriptionList() {
        return subscriptionList;
    }

    public List<TvPackage> getTvPackageList() {
        return tvPackageList;
    }

    public void onSuccess() {
        setResult(RESULT_SUCCESS, new Intent());
        finish();
    }

    /**
     * Resolves the string resource, then uses the String overload.
     */
    public void onFailed(int errorCode, @StringRes int error) {
        onFailed(errorCode, getString(error));
    }

    public void onFailed(int errorCode, String error) {
        // Error code -1005 is ignored: no result is set and the activity stays open.
        if (errorCode == -1005) return;

        // The result is set and the activity finished before the error screen starts; the error
        // screen always gets code 30006, whatever errorCode was passed.
        setResult(RESULT_FAILED, new Intent());
        finish();

        new ErrorActivity.Builder()
                .setErrorCode(30006)
                .setErrorTitle(getString(R.string.error_api))
                .setErrorMessage(error)
                .setErrorCaption(getString(R.string.ok))
                .buildAndStart(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the TV package selection started for a channel purchase.
        if (requestCode == RequestCode.PACKAGES_SELECT) {
            switch (resultCode) {
                case RESULT_OK: {
                    // EXTRA_SELECTED carries the TvPackage chosen in TvPackageSelectActivity.
                    product = Product.from(data.getParcelableExtra(TvPackageSelectActivity.EXTRA_SELECTED));
                    GuidedStepFragment.addAsRoot(this, new PurchaseFragment(), R.id.holder);
                    break;
                }

                // Any other code, including RESULT_CANCELED from back or from
                // TvPackageSelectActivity.onFailed, ends the purchase as failed.
                default:
                    setResult(RESULT_FAILED, new Intent());
                    finish();
                    break;
            }

            // The package result is handled in full here and is not passed to the fragment.
            return;
        }

        // Results are forwarded only while PurchaseFragment is the current guided step; otherwise
        // they are dropped.
        GuidedStepFragment current = GuidedStepFragment.getCurrentGuidedStepFragment(getFragmentManager());
        if (current instanceof PurchaseFragment) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked again on each resume, for example when coming back from the recovery flow
        // started in onCreate.
        if (!playHelper.checkPlayServicesInstalledAndRecoverIfNeeded(this)) {
            Toast.makeText(this, R.string.error_player_services, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        playHelper.dispose();
    }

    public void startValidationFlow(Transaction transaction) {
        // The transaction is queued in the shared VerificationManager before the verification
        // fragment replaces the holder content.
        VerificationManager.get().add(transaction);
        setFragment(new VerificationFragment(), VerificationFragment.TAG);
    }

    private void setFragment(VerificationFragment f, String tag) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.holder, f, tag);
        // Added to the back stack so back returns to the previous step; commitAllowingStateLoss
        // lets the swap go ahead even after state was saved.
        ft.addToBackStack(tag);
        ft.commitAllowingStateLoss();
    }
}

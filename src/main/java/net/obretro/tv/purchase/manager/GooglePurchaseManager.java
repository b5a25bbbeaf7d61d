/*
 * Implements the store-neutral purchase contract on top of Google Play billing through a
 * BillingHelper, which is created by init and released by dispose. The purchase and subscribe
 * methods each check that billing is ready, query the inventory for a single store id, and consume
 * any existing ownership of it. They then launch the purchase flow from the fragment given to
 * setContext, so setContext must precede them. The outcome comes back only after the host forwards
 * its activity result to handleActivityResult; a finished-listener inner class then consumes the
 * new purchase and hands a Transaction to the caller's listener. Price lookups go through the same
 * inventory query and return a pricing map instead.
 */
package net.obretro.tv.purchase.manager;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.List;

import net.obretro.purchase.googleplay.util.BillingHelper;
import net.obretro.purchase.googleplay.util.BillingResult;
import net.obretro.purchase.googleplay.util.Inventory;
import net.obretro.purchase.googleplay.util.Purchase;
import net.obretro.purchase.googleplay.util.SkuDetails;
import net.obretro.tv.R;
import net.obretro.tv.UserSession;
import net.obretro.tv.purchase.model.Option;
import net.obretro.tv.purchase.model.Product;
import net.obretro.tv.purchase.model.Tier;
import net.obretro.tv.purchase.verification.Transaction;
import net.obretro.utils.Ln;

public class GooglePurchaseManager implements PurchaseManager {

    private static final String TAG = GooglePurchaseManager.class.getSimpleName();

    /**
     * Both the in-app and the subscription launches use this one request code, so a returned
     * result cannot be told apart by its code alone here.
     */
    private static final int REQUEST_CODE = 2500;

    /**
     * Stays null before init and after dispose, and every public path except handleActivityResult
     * checks it first.
     */
    private BillingHelper helper;
    /**
     * Provides the activity for each launchPurchaseFlow call; it stays null until setContext is
     * called.
     */
    private Fragment fragment;

    @Override
    public void init(Context context, final InitListener listener) {
        helper = new BillingHelper(context, context.getString(R.string.value));
        // Setup runs asynchronously, so the InitListener is called later from the helper's
        // callback and not before init returns.
        helper.startSetup(new BillingHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (result.isSuccess()) {
                    listener.onInitialized();
                } else {
                    listener.onFailed(result.getResponse(), result.getMessage());
                }
            }
        });
    }

    @Override
    public void dispose() {
        // A second dispose call finds helper null and does nothing.
        if (helper != null) {
            helper.dispose();
            helper = null;
        }
    }

    @Override
    public boolean isInitialized() {
        // This only checks that init has run: it is true while setup is still pending or after
        // setup failed. For that reason the purchase paths also ask helper.isInitialized().
        return helper != null;
    }

    @Override
    public void setContext(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Requires a helper from init and must be called from the host's activity-result callback,
        // or the pending finished listener never receives its result.
        helper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void purchase(final Tier tier, final PurchaseListener listener) {
        Ln.d(TAG, "Start purchase flow for [%s]", tier);

        // The id comes from the tier's current option, so the quality the user picked must be set
        // with Tier.selectOption before this call.
        final String storeId = getStoreItemFor(tier);
        if (helper == null || !helper.isInitialized()) {
            Ln.e(TAG, "Could not start purchase flow, billing is not initialized yet");
            listener.onFailed(30006, R.string.error_billing);
            return;
        }

        // In this case the listener gets no callback at all.
        if (helper.isBusy()) {
            // Another billing operation is in progress; the request is ignored.
            return;
        }

        // Requests details for just this one id; the boolean argument is passed through to the
        // helper unchanged.
        helper.queryInventoryAsync(true, Collections.singletonList(storeId), new BillingHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, final Inventory inv) {
                // A successful result with a null inventory is still reported as a failure.
                if (result.isSuccess() && inv != null) {
                    final SkuDetails details = inv.getSkuDetails(storeId);
                    final Purchase purchase = inv.getPurchase(storeId);
                    // An existing purchase of the same id is consumed first so that it can be
                    // bought again. The consume result is ignored, and the purchase is launched
                    // whatever it was.
                    if (purchase != null) {
                        Ln.d(TAG, "Item [%s] is already owned", storeId);
                        Ln.d(TAG, "Consuming...");
                        helper.consumeAsync(purchase, new BillingHelper.OnConsumeFinishedListener() {
                            @Override
                            public void onConsumeFinished(Purchase ignored, BillingResult result) {
                                doPurchase(tier, details, listener);
                            }
                        });
                    } else {
                        doPurchase(tier, details, listener);
                    }
                } else {
                    Ln.e(TAG, "Could not refresh inventory: %s", result.getMessage());
                    listener.onFailed(30006, R.string.error_billing);
                }
            }
        });
    }

    /**
     * Follows the same steps as purchase, but takes the id from the Product itself and builds a
     * subscription transaction when the flow completes.
     */
    @Override
    public void subscribe(final Product product, final PurchaseListener listener) {
        final String storeId = getStoreItemFor(product);
        if (helper == null || !helper.isInitialized()) {
            Ln.e(TAG, "Could not start purchase flow, billing is not initialized yet");
            listener.onFailed(30006, R.string.error_billing);
            return;
        }

        if (helper.isBusy()) {
            // Another billing operation is in progress; the request is ignored.
            return;
        }

        helper.queryInventoryAsync(true, Collections.singletonList(storeId), new BillingHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, final Inventory inv) {
                if (result.isSuccess() && inv != null) {
                    final SkuDetails details = inv.getSkuDetails(storeId);
                    final Purchase purchase = inv.getPurchase(storeId);
                    if (purchase != null) {
                        Ln.d(TAG, "Item [%s] is already owned", storeId);
                        Ln.d(TAG, "Consuming...");
                        helper.consumeAsync(purchase, new BillingHelper.OnConsumeFinishedListener() {
                            @Override
                            public void onConsumeFinished(Purchase ignored, BillingResult result) {
                                // Requires setContext to have been called beforehand, since
                                // fragment.getActivity() is dereferenced here.
                                helper.launchPurchaseFlow(fragment.getActivity(), storeId, REQUEST_CODE, new SubscriptionFinishedListener(product, details, listener));
                            }
                        });
                    } else {

                        helper.launchPurchaseFlow(fragment.getActivity(), storeId, REQUEST_CODE, new SubscriptionFinishedListener(product, details, listener));
                    }
                } else {
                    Ln.e(TAG, "Could not refresh inventory: %s", result.getMessage());
                    listener.onFailed(30006, R.string.error_billing);
                }
            }
        });
    }

    @Override
    public void descriptor(Product product, DescriptionListener listener) {
        // Asks for prices of every option in both of the product's tiers, using the list built by
        // Product.getGoogleItems.
        final List<String> items = getStoreItemsFor(product);
        descriptors(items, listener);
    }

    @Override
    public void descriptors(final List<String> storeIds, final DescriptionListener listener) {
        if (helper == null || !helper.isInitialized()) {
            Ln.e(TAG, "Could not request price, billing is not initialized yet");
            // The failure is reported only when a fragment exists, because the message text is
            // resolved through it; with no fragment the listener is never told.
            if (listener != null && fragment != null) {
                listener.onFailed(30006,
                        fragment.getString(R.string.error_billing));
            }
            return;
        }

        helper.queryInventoryAsync(true, storeIds, new BillingHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
                if (result.isSuccess()) {
                    // Only the ids that were requested are passed to getPricing, and inv is used
                    // without a null check on this path.
                    listener.onDescriptorsReceived(inv.getPricing(storeIds));
                } else {
                    Ln.e(TAG, "Could not obtains product price");
                    // Unlike the not-initialized branch, this failure carries a null message.
                    listener.onFailed(30006, null);
                }

            }
        });
    }

    /**
     * The id is recomputed from the tier here, so the option that is launched is whichever one is
     * current at that moment.
     */
    private void doPurchase(final Tier tier, SkuDetails details, final PurchaseListener listener) {
        final String storeId = getStoreItemFor(tier);
        helper.launchPurchaseFlow(fragment.getActivity(), storeId, REQUEST_CODE, new InAppFinishedListener(tier, details, listener));
    }

    @Override
    public List<String> getStoreItemsFor(Product product) {
        return product.getGoogleItems();
    }

    @Override
    public String getStoreItemFor(Product product) {
        return product.getGoogleStoreId();
    }

    @Override
    public String getStoreItemFor(Tier tier) {
        // Returns the id of the current option, which is the last value that addOption or
        // selectOption set.
        return tier.getCurrentOption().getGoogleStoreId();
    }

    @Override
    public String getStoreItemFor(Option option) {
        return option.getGoogleStoreId();
    }

    /**
     * Carries the tier and the caller's listener across the asynchronous flow until the helper
     * reports the result.
     */
    private final class InAppFinishedListener implements BillingHelper.OnPurchaseFinishedListener {

        private final Tier tier;
        private final SkuDetails details;
        private final PurchaseListener listener;

        private InAppFinishedListener(Tier tier, SkuDetails details, PurchaseListener listener) {
            this.tier = tier;
            this.details = details;
            this.listener = listener;
        }

        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            if (result.isSuccess()) {
                // The new purchase is consumed at once with no callback, while the Transaction is
                // built and delivered without waiting for that to finish.
                helper.consumeAsync(purchase, null);

                // Period and tariff are read from the tier's current option at completion time,
                // not from the values at launch.
                Transaction transaction = Transaction.create(Transaction.Type.GooglePurchase)
                        .add("user", UserSession.getUser().getId())
                        .add("videoId", tier.getVideoId())
                        .add("period", tier.getCurrentOption().getPeriod())
                        .add("tariffId", tier.getCurrentOption().getTariffId())
                        .add("signature", purchase.getSignature())
                        .add("receipt", purchase.getReceipt());

                listener.onPurchaseCompleted(transaction);
            } else {
                // Every failure maps to the same I/O error resource, and only the response code
                // varies.
                listener.onFailed(result.getResponse(), R.string.error_io);
            }
        }
    }

    /**
     * The subscription counterpart of InAppFinishedListener, which fills the Transaction from
     * Product fields instead of a tier option.
     */
    private final class SubscriptionFinishedListener implements BillingHelper.OnPurchaseFinishedListener {

        private final Product product;
        private final SkuDetails details;
        private final PurchaseListener listener;

        private SubscriptionFinishedListener(Product product, SkuDetails details, PurchaseListener listener) {
            this.product = product;
            this.details = details;
            this.listener = listener;
        }

        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            if (result.isSuccess()) {
                // Subscriptions are consumed in the same way as in-app items before the
                // Transaction is reported.
                helper.consumeAsync(purchase, null);

                Transaction transaction = Transaction.create(Transaction.Type.GoogleSubscription)
                        .add("user", UserSession.getUser().getId())
                        .add("title", product.getTitle())
                        .add("period", product.getPeriod())
                        .add("tariffId", product.getTariffId())
                        .add("signature", purchase.getSignature())
                        .add("receipt", purchase.getReceipt());

                listener.onPurchaseCompleted(transaction);
            } else {
                Ln.e(TAG, "Purchase failed, %s", result.getMessage());
                listener.onFailed(result.getResponse(), R.string.error_io);
            }
        }
    }

}

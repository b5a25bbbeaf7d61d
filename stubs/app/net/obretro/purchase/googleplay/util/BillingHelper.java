package net.obretro.purchase.googleplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Play in-app billing helper (the store can't be had here). Setup succeeds,
 * every operation answers later on the main thread, prices come from the small price list below,
 * and the store takes no payment: a purchase flow ends unpaid with a failure and nothing becomes
 * owned. Only test code may open the store for payment ({@link #paid}).
 */
public class BillingHelper {

    /** The store's price list. */
    private static final Map<String, String> PRICES = new HashMap<>();
    static {
        PRICES.put("net.obretro.film.rent.sd", "$1.99");
        PRICES.put("net.obretro.film.rent.hd", "$2.99");
        PRICES.put("net.obretro.film.buy.sd", "$7.99");
        PRICES.put("net.obretro.film.buy.hd", "$9.99");
        PRICES.put("net.obretro.plus.month", "$4.99");
        PRICES.put("net.obretro.plus.year", "$39.99");
        PRICES.put("net.obretro.tv.mini.month", "$3.99");
        PRICES.put("net.obretro.tv.max.month", "$5.99");
    }

    /** Items the store's account owns, shared by every helper as one account is. */
    private static final Map<String, Purchase> OWNED = new HashMap<>();

    /** Whether the store takes payment; only tests set it. */
    static boolean paid;

    private static int orders;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setUp;
    private boolean disposed;
    private boolean busy;

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase info);
    }

    public BillingHelper(Context context, String key) {
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setUp = !disposed;
                listener.onSetupFinished(new BillingResult(BillingResult.OK, null));
            }
        });
    }

    public boolean isInitialized() {
        return setUp && !disposed;
    }

    public boolean isBusy() {
        return busy;
    }

    public void queryInventoryAsync(boolean querySkuDetails, final List<String> skus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        for (String sku : skus) {
            if (querySkuDetails && PRICES.containsKey(sku)) {
                inventory.details.put(sku, new SkuDetails(sku, PRICES.get(sku)));
            }
            if (OWNED.containsKey(sku)) {
                inventory.purchases.put(sku, OWNED.get(sku));
            }
        }
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK, null), inventory);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        OWNED.remove(purchase.sku);
        if (listener == null) {
            return;
        }
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, new BillingResult(BillingResult.OK, null));
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnPurchaseFinishedListener listener) {
        final Purchase purchase = paid && PRICES.containsKey(sku)
                ? new Purchase(sku, "{\"orderId\":\"GPA." + (++orders) + "\",\"productId\":\"" + sku + "\"}")
                : null;
        if (purchase != null) {
            OWNED.put(sku, purchase);
        }
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(purchase != null
                        ? new BillingResult(BillingResult.OK, null)
                        : new BillingResult(BillingResult.ERROR, "The store took no payment"), purchase);
            }
        });
    }

    /**
     * The flows answer by themselves, so no activity result is theirs.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    private void answer(final Runnable result) {
        busy = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                busy = false;
                if (!disposed) {
                    result.run();
                }
            }
        });
    }
}

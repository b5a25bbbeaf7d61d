/*
 * Loads and caches localized prices for the store tiers listed in the tiers resource array. One
 * private instance holds the tier-to-price map and the active purchase manager, and every public
 * method reaches it statically. requestPricesIfNeeded starts a GooglePurchaseManager, asks it for
 * descriptors once it is initialized, stores the result through setup and then disposes the
 * manager. Lookups read the map and return null until prices have arrived.
 */
package net.obretro.tv.purchase;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obretro.model.Video;
import net.obretro.tv.R;
import net.obretro.tv.helpers.GooglePlayServicesHelper;
import net.obretro.tv.purchase.manager.GooglePurchaseManager;
import net.obretro.tv.purchase.manager.PurchaseManager;
import net.obretro.tv.purchase.model.Product;
import net.obretro.utils.Ln;

public final class PriceManager {

    private static final String TAG = PriceManager.class.getSimpleName();

    private static final PriceManager instance = new PriceManager();

    private final Map<String, String> pricing = new HashMap<>();

    /**
     * Non-null only while a price request is in flight, so it also works as the busy flag that
     * stops a second request from starting.
     */
    private PurchaseManager purchaseManager;

    private PriceManager() {
    }

    public static void requestPricesIfNeeded(final Context context) {
        // Returns early when a request is running, Play services are missing, or prices are
        // already cached; after a failure the map stays empty, so a later call retries.
        if (instance.purchaseManager != null
                || !GooglePlayServicesHelper.isGooglePlayServicesInstalled(context)
                || !instance.pricing.isEmpty()) {
            return;
        }
        instance.purchaseManager = new GooglePurchaseManager();
        instance.purchaseManager.init(context, new PurchaseManager.InitListener() {
            @Override
            public void onInitialized() {
                instance.purchaseManager.descriptors(generateStoreIds(context),
                        new PurchaseManager.DescriptionListener() {
                            @Override
                            public void onDescriptorsReceived(Map<String, String> map) {
                                // The map is filled before clear runs, so a call that follows
                                // clear returns early because prices are cached.
                                setup(map);
                                clear();
                            }

                            @Override
                            public void onFailed(int code, String error) {
                                clear();
                                Ln.e(TAG, "Could not obtain pricing plan. [%1$s] %2$s", code, error);
                            }
                        }
                );
            }

            @Override
            public void onFailed(int code, String error) {
                clear();
                Ln.e(TAG, "Could not initialize purchase manager. [%1$s] %2$s", code, error);
            }
        });
    }

    /**
     * Disposes the manager and nulls it, which lets requestPricesIfNeeded start again.
     */
    private static void clear() {
        instance.purchaseManager.dispose();
        instance.purchaseManager = null;
    }

    @NonNull
    private static List<String> generateStoreIds(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.tiers));
    }

    /**
     * Replaces every cached entry instead of merging.
     */
    public static void setup(Map<String, String> pricing) {
        instance.pricing.clear();
        instance.pricing.putAll(pricing);
    }

    public static String getPriceFor(String tierName) {
        return instance.pricing.get(tierName);
    }

    /**
     * When Product.from gives null, the lookup key is null and HashMap.get returns null, so the
     * caller gets null with no exception.
     */
    public static String findMinPriceFor(Video video) {
        Product product = Product.from(video);

        return getPriceFor(product == null ? null : product.getMinPriceStoreId());
    }
}

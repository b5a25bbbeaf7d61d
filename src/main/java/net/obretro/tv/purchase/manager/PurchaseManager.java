/*
 * Defines the store-neutral billing contract. A caller runs init and waits for InitListener, sets
 * the hosting fragment, and then starts purchase, subscribe or descriptor lookups. Activity
 * results must be forwarded to handleActivityResult for purchase flows to complete. The
 * getStoreItemFor overloads map the purchase model onto one store's product ids.
 */
package net.obretro.tv.purchase.manager;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.StringRes;

import java.util.List;
import java.util.Map;

import net.obretro.tv.purchase.model.Option;
import net.obretro.tv.purchase.model.Product;
import net.obretro.tv.purchase.model.Tier;
import net.obretro.tv.purchase.verification.Transaction;

public interface PurchaseManager {

    void init(Context context, InitListener listener);
    void dispose();
    boolean isInitialized();
    void setContext(Fragment fragment);
    void handleActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Buys the tier's current option; the result arrives through PurchaseListener.
     */
    void purchase(Tier tier, PurchaseListener listener);
    void subscribe(Product product, PurchaseListener listener);

    void descriptor(Product product, DescriptionListener listener);
    void descriptors(List<String> storeIds, DescriptionListener listener);

    List<String> getStoreItemsFor(Product product);

    String getStoreItemFor(Product product);
    String getStoreItemFor(Tier tier);
    String getStoreItemFor(Option option);

    interface InitListener {
        void onInitialized();
        void onFailed(int errorCode, String message);
    }

    interface PurchaseListener {
        void onPurchaseCompleted(Transaction result);
        /**
         * Unlike the other listeners, a purchase failure carries a string resource id rather than
         * message text.
         */
        void onFailed(int errorCode, @StringRes int messageRes);
    }

    interface DescriptionListener {
        /**
         * Receives the pricing map that the implementation builds for the requested store ids.
         */
        void onDescriptorsReceived(Map<String, String> items);
        void onFailed(int errorCode, String message);
    }

}

/*
 * Checks the Google Play purchase path with a billing flow that completes no payment. It covers
 * prices loaded at app start, a purchase made before setup has finished, and a purchase made after
 * it. The shared listener writes each outcome into outcomes as either completed or code:message,
 * so assertions compare plain strings in the order the callbacks ran.
 */
package net.obretro.tv.purchase;

import android.app.Application;
import android.app.Fragment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import net.obretro.tv.R;
import net.obretro.tv.purchase.manager.GooglePurchaseManager;
import net.obretro.tv.purchase.manager.PurchaseManager;
import net.obretro.tv.purchase.model.Option;
import net.obretro.tv.purchase.model.Tier;
import net.obretro.tv.purchase.verification.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store's paths as the unpaid billing stand-in drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each listener callback adds one entry, so its size counts the callbacks.
     */
    private final List<String> outcomes = new ArrayList<>();

    private final PurchaseManager.PurchaseListener listener = new PurchaseManager.PurchaseListener() {
        @Override
        public void onPurchaseCompleted(Transaction result) {
            outcomes.add("completed");
        }

        @Override
        public void onFailed(int errorCode, int messageRes) {
            // messageRes is a string resource id. It is resolved here so that entries read like
            // 30006 followed by a colon and the message text.
            outcomes.add(errorCode + ":" + app.getString(messageRes));
        }
    };

    @Test
    public void appStartPricesTheStoreItems() {
        // Idling the main looper runs what the app queued at start, after which PriceManager holds
        // the store prices.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("$1.99", PriceManager.getPriceFor("net.obretro.film.rent.sd"));
        assertEquals("$5.99", PriceManager.getPriceFor("net.obretro.tv.max.month"));
    }

    @Test
    public void purchaseBeforeSetupFailsAndUnpaidFlowUnlocksNothing() {
        GooglePurchaseManager manager = new GooglePurchaseManager();
        final List<String> init = new ArrayList<>();
        manager.init(app, new PurchaseManager.InitListener() {
            @Override
            public void onInitialized() {
                init.add("ok");
            }

            @Override
            public void onFailed(int errorCode, String message) {
                init.add(message);
            }
        });
        manager.setContext(new Fragment());
        Tier tier = rent("net.obretro.film.rent.sd");

        manager.purchase(tier, listener);
        // The first purchase happens before the looper has been idled, so init has not finished
        // and the listener fails at once with 30006 and the billing message.
        assertEquals("30006:" + app.getString(R.string.error_billing), outcomes.get(0));

        // Idling lets init report onInitialized. The second purchase then reaches the billing
        // flow, which ends with the I/O message and never with completed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ok", init.get(0));
        manager.purchase(tier, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, outcomes.size());
        assertTrue(outcomes.get(1).endsWith(":" + app.getString(R.string.error_io)));
        assertTrue(!outcomes.contains("completed"));
    }

    /**
     * Builds a TVOD rental of video 7 with one SD option that carries the SKU the manager buys.
     */
    private static Tier rent(String sku) {
        Tier tier = new Tier();
        tier.setType(Tier.Type.TVOD);
        tier.setVideoId(7);
        Option option = new Option();
        option.setGoogleStoreId(sku);
        option.setQuality("SD");
        tier.addOption(option);
        return tier;
    }
}

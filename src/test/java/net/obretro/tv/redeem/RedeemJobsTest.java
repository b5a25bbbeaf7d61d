/*
 * Drives the app key by key through two promo-code paths: the redeem entry in the settings, and
 * the promo card on a box started as the vendor's. Each path signs in with the demo account on the
 * way. Each test ends by checking the subscriptions the API reports through the device. The server
 * is reset before each test, and the session user is cleared after it.
 */
package net.obretro.tv.redeem;

import android.app.Application;
import android.app.Fragment;

import net.obretro.api.DataType;
import net.obretro.device.Device;
import net.obretro.model.Subscription;
import net.obretro.model.SubscriptionList;
import net.obretro.server.ApiServer;
import net.obretro.tv.R;
import net.obretro.tv.UserSession;
import net.obretro.tv.activities.MainActivity;
import net.obretro.tv.promo.PromoActivity;

import androidx.leanback.app.BrowseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * Redeeming promo codes from the settings and the promo offer of the vendor's box, through the
 * device, signed in with the demo account on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class RedeemJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;

    @Before
    public void setUp() {
        ApiServer.start().reset();
    }

    @After
    public void signOut() {
        // Clearing the user keeps one test's sign-in from carrying into the next, so each test
        // meets the sign-in screen.
        UserSession.setUser(null);
    }

    @Test
    public void redeemFromTheSettings() {
        device = Device.start();
        device.move("down", "Settings").key("right").key("enter");
        signIn();
        // An empty entry must give the empty-code message, and AB-12 must give the incorrect-code
        // message, so the two checks are told apart before any activation is tried.
        device.move("right", "Redeem a code").key("enter").text("");
        assertTrue(device.screen(), device.shows(app.getString(R.string.redeem_input_error_empty_code)));
        device.text("AB-12");
        assertTrue(device.screen(), device.shows(app.getString(R.string.redeem_input_error_incorrect_code)));

        // The field takes capitals only; the activation that fails closes the screen.
        device.text("used2023");
        assertTrue(device.screen(), device.shows("The promo code USED2023 has already been activated"));
        // Waiting 4500 gives the failed activation time to close back to MainActivity, and the
        // subscription check then confirms that nothing was granted.
        device.waitFor(4500);
        assertTrue(device.current() instanceof MainActivity);
        assertFalse(plusActive());

        // The settings row is set up afresh for the user, its first card focused.
        Object rows = ((BrowseFragment) mainFragment()).getAdapter();
        device.move("right", "Redeem a code").key("enter").text("WELCOME30");
        assertTrue(device.screen(), device.shows(app.getString(R.string.promo_activation_success)));
        device.waitFor(2500);
        assertTrue(device.current() instanceof MainActivity);
        // Comparing the adapter object held before activation with the one after shows that the
        // rows were rebuilt, not just changed in place.
        assertNotSame(rows, ((BrowseFragment) mainFragment()).getAdapter());
        assertTrue(plusActive());
    }

    @Test
    public void promoCardOfTheVendorsBoxLeadsToActivation() {
        device = Device.startAsPromoBox();
        device.move("right", app.getString(R.string.promo_card_title)).key("enter");
        assertTrue(device.screen(), device.current() instanceof PromoActivity
                && device.shows("> " + app.getString(R.string.promo_guide_action_sign_in_activate)));
        device.key("enter");
        signIn();
        assertTrue(device.screen(), device.current() instanceof PromoActivity
                && device.shows("> " + app.getString(R.string.promo_guide_action_activate)));

        device.key("enter").text("WELCOME30").waitFor(2500);
        assertTrue(device.current() instanceof MainActivity);
        assertFalse(device.screen(), device.shows(app.getString(R.string.promo_card_title)));
        assertTrue(plusActive());
    }

    /** On the sign-in screen, with e-mail. */
    private void signIn() {
        // Presses enter, then types the e-mail and then the password, in that order. It must be
        // called where the sign-in screen comes next.
        device.key("enter").text("demo@obretro.net").text("demo123");
    }

    private Fragment mainFragment() {
        // Looks up main_fragment in the current activity, so callers use it only while
        // MainActivity is shown; the cast to BrowseFragment in the test relies on that.
        return device.current().getFragmentManager().findFragmentById(R.id.main_fragment);
    }


    private boolean plusActive() {
        // Gives true when subscription 131 is bought, or when it has a non-empty expiration date
        // even if not bought. If the list has no subscription 131, it gives false.
        for (Subscription subscription : ((SubscriptionList) device.answer(manager -> manager.getSubscriptionsInfo())).getSubscriptions()) {
            if (subscription.id == 131) {
                return subscription.isBought || !subscription.expirationDate.isEmpty();
            }
        }
        return false;
    }

}

package net.obretro.tv.redeem;

import android.app.Application;
import android.content.Intent;
import android.os.Parcelable;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.device.Device;
import net.obretro.model.Subscription;
import net.obretro.model.SubscriptionList;
import net.obretro.model.User;
import net.obretro.server.ApiServer;
import net.obretro.tv.R;
import net.obretro.tv.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Redeeming promo codes through the device, signed in with the demo account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class RedeemJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;
    private Parcelable answer;

    @Before
    public void signIn() {
        ApiServer.start().reset();
        device = new Device();
        UserSession.setUser((User) got(ask().doLogin("demo@obretro.net", "demo123")));
    }

    @After
    public void signOut() {
        UserSession.setUser(null);
    }

    @Test
    public void validCodeActivatesTheSubscription() {
        device.launch(redeem()).text("welcome30");
        assertTrue(device.screen(), device.shows(app.getString(R.string.promo_activation_success)));
        device.waitFor(2500);
        assertTrue(plusActive());
    }

    @Test
    public void usedCodeShowsTheServersMessage() {
        device.launch(redeem()).text("USED2023");
        assertTrue(device.screen(), device.shows("The promo code USED2023 has already been activated"));
        assertFalse(plusActive());
    }

    @Test
    public void emptyOrMalformedCodeShowsTheFieldsError() {
        device.launch(redeem()).text("");
        assertTrue(device.screen(), device.shows(app.getString(R.string.redeem_input_error_empty_code)));
        device.text("AB-12");
        assertTrue(device.screen(), device.shows(app.getString(R.string.redeem_input_error_incorrect_code)));
    }

    @Test
    public void promoLeadsToActivation() {
        device.launch(new Intent().setClassName(app, "net.obretro.tv.promo.PromoActivity"));
        assertTrue(device.screen(), device.shows(app.getString(R.string.promo_guide_action_activate)));
        device.key("enter").text("WELCOME30").waitFor(2500);
        assertTrue(plusActive());
    }

    private Intent redeem() {
        return new Intent().setClassName(app, "net.obretro.tv.redeem.RedeemActivity");
    }

    private boolean plusActive() {
        for (Subscription subscription : ((SubscriptionList) got(ask().getSubscriptionsInfo())).getSubscriptions()) {
            if (subscription.id == 131) {
                return subscription.isBought || !subscription.expirationDate.isEmpty();
            }
        }
        return false;
    }

    private Parcelable got(RequestManager request) {
        device.settle();
        return answer;
    }

    private RequestManager ask() {
        answer = null;
        return RequestManager.create(app, new RequestCallback() {
            @Override
            public void onReceive(DataType dataType, Parcelable data) {
                answer = data;
            }
        });
    }
}

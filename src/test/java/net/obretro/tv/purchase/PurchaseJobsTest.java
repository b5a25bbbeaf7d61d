package net.obretro.tv.purchase;

import android.app.Application;
import android.content.Intent;
import android.os.Parcelable;

import java.util.ArrayList;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.device.Device;
import net.obretro.model.Subscription;
import net.obretro.model.SubscriptionList;
import net.obretro.model.TvChannel;
import net.obretro.model.TvChannelsList;
import net.obretro.model.User;
import net.obretro.model.Video;
import net.obretro.model.VideoList;
import net.obretro.purchase.googleplay.util.Store;
import net.obretro.server.ApiServer;
import net.obretro.tv.UserSession;
import net.obretro.tv.activities.ErrorActivity;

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
 * Buying, renting and subscribing through the device, signed in with the demo account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PurchaseJobsTest {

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
    public void tearDown() {
        Store.setPaid(false);
        UserSession.setUser(null);
    }

    @Test
    public void filmOffersRentAndBuyAndEndsUnpaidOnTheBillingError() {
        open(got(ask().getVideo(106)), new ArrayList<Subscription>());
        assertTrue(device.screen(), device.shows("Buy in HD") && device.shows("HD quality, $9.99")
                && device.shows("Rent in HD") && device.shows("HD quality, $2.99"));

        device.key("enter");
        assertTrue(device.current() instanceof ErrorActivity);
        assertTrue(device.screen(), device.shows(app.getString(net.obretro.tv.R.string.error_io)));
        assertFalse(((Video) got(ask().getVideo(106))).isAvailable());
    }

    @Test
    public void paidRentIsVerifiedAndTheFilmIsBought() {
        Store.setPaid(true);
        open(got(ask().getVideo(104)), new ArrayList<Subscription>());
        device.key("down").key("enter");

        assertFalse(device.current() instanceof PurchaseActivity);
        assertTrue(((Video) got(ask().getVideo(104))).isAvailable());
        boolean bought = false;
        for (Video video : ((VideoList) got(ask().getBought())).getVideos()) {
            bought |= video.getId() == 104;
        }
        assertTrue(bought);
    }

    @Test
    public void subscriptionFilmOffersItsTariffs() {
        open(got(ask().getVideo(107)), subscriptions());
        assertTrue(device.screen(), device.shows("Obretro Plus, 1 month") && device.shows("Obretro Plus, 1 year"));
    }

    @Test
    public void channelOfAnUnboughtPackageLeadsToThePackageChoice() {
        TvChannel sport = null;
        for (TvChannel channel : ((TvChannelsList) got(ask().getTvChannels())).getTvChannels()) {
            sport = channel.getId() == 602 ? channel : sport;
        }
        device.launch(new Intent(app, PurchaseActivity.class).putExtra(PurchaseActivity.EXTRA_PRODUCT, sport)
                .putExtra(PurchaseActivity.EXTRA_TV_PACKAGES, new ArrayList<Parcelable>())
                .putExtra(PurchaseActivity.EXTRA_SUBSCRIPTIONS, subscriptions()));
        assertTrue(device.screen(), device.current() instanceof TvPackageSelectActivity
                && device.shows("TV Mini") && device.shows("TV Max"));

        device.key("enter");
        assertTrue(device.screen(), device.current() instanceof PurchaseActivity);
        assertTrue(device.screen(), device.shows("TV Mini") && device.shows("Subscribe"));
    }

    private void open(Parcelable video, ArrayList<Subscription> subscriptions) {
        device.launch(new Intent(app, PurchaseActivity.class).putExtra(PurchaseActivity.EXTRA_PRODUCT, video)
                .putExtra(PurchaseActivity.EXTRA_SUBSCRIPTIONS, subscriptions));
    }

    private ArrayList<Subscription> subscriptions() {
        return new ArrayList<>(((SubscriptionList) got(ask().getSubscriptionsInfo())).getSubscriptions());
    }

    private Parcelable got(RequestManager request) {
        device.settle();
        return answer;
    }

    /** The app's own request, answered by the server through the device. */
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

/*
 * Runs buying, renting and subscribing through the UI, starting from the main screen. signIn runs
 * before each test: it resets ApiServer, starts a Device, signs in with the demo account through
 * the settings row, and presses left to return to the headers. Store.setPaid decides whether the
 * billing flow pays. tearDown sets it back to false and clears UserSession, both of which are
 * static. open moves to a row and card and opens its details, and bought checks whether the
 * server's bought list holds a video id.
 */
package net.obretro.tv.purchase;

import android.app.Application;

import net.obretro.api.DataType;
import net.obretro.device.Device;
import net.obretro.model.Video;
import net.obretro.model.VideoList;
import net.obretro.purchase.googleplay.util.Store;
import net.obretro.server.ApiServer;
import net.obretro.tv.R;
import net.obretro.tv.UserSession;
import net.obretro.tv.activities.ErrorActivity;
import net.obretro.tv.activities.VideoDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Buying, renting and subscribing as the user does, from the main screen of the device, signed in
 * with the demo account from the settings row.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;

    @Before
    public void signIn() {
        ApiServer.start().reset();
        device = Device.start();
        // Enter twice opens sign-in and chooses e-mail, and the two text calls fill in the e-mail
        // and password.
        device.move("down", "Settings").key("right").key("enter").key("enter").text("demo@obretro.net").text("demo123");
        // Left leaves the settings row for the headers, where open expects the focus to start.
        device.key("left");
    }

    @After
    public void tearDown() {
        Store.setPaid(false);
        UserSession.setUser(null);
    }

    @Test
    public void filmOffersRentAndBuyAndEndsUnpaidOnTheBillingError() {
        // Enter on the details screen opens this film's purchase options.
        open("Premieres", "The Last Lighthouse Keeper").key("enter");
        assertTrue(device.screen(), device.current() instanceof PurchaseActivity && device.shows("Buy in HD")
                && device.shows("HD quality, $9.99") && device.shows("Rent in HD") && device.shows("HD quality, $2.99"));

        // With the store unpaid, the first offer ends on the error screen with the I/O message.
        // Enter there returns to the details screen, which still offers the rental, and the server
        // records no purchase of 106.
        device.key("enter");
        assertTrue(device.current() instanceof ErrorActivity);
        assertTrue(device.screen(), device.shows(app.getString(R.string.error_io)));
        device.key("enter");
        assertTrue(device.screen(), device.current() instanceof VideoDetailsActivity && device.shows("> Rent for $2.99"));
        assertFalse(bought(106));
    }

    @Test
    public void paidRentIsVerifiedAndTheBoughtRowShowsTheFilm() {
        // With the store paying, the rental completes and is verified with the server.
        Store.setPaid(true);
        // The details screen redraws its actions with the verified film a moment later.
        open("Premieres", "Silent Orbit").key("enter").key("enter").waitFor(500);
        assertTrue(device.screen(), device.current() instanceof VideoDetailsActivity
                && device.shows(app.getString(R.string.watch_video_default)));
        assertTrue(bought(104));

        device.key("back");
        device.move("left", "Premieres");
        // The row keeps its selected card, Star Courier, bought before; the new one comes first.
        device.move("up", "Bought").key("right");
        device.move("left", "Silent Orbit");
    }

    @Test
    public void subscriptionFilmAndPaidChannelOfferTheirSubscriptions() {
        open("Subscriptions", "Glass Garden").key("enter");
        assertTrue(device.screen(), device.current() instanceof PurchaseActivity
                && device.shows("Obretro Plus, 1 month") && device.shows("Obretro Plus, 1 year"));

        // Back twice returns to the main screen on the Subscriptions row, and left goes to its
        // header.
        device.key("back").key("back");
        device.move("left", "Subscriptions");
        device.move("up", "TV channels").key("right");
        // Sport Arena is a paid channel, so enter offers its packages. The first package, TV Mini,
        // then opens its subscription.
        device.move("right", "Sport Arena").key("enter");
        assertTrue(device.screen(), device.current() instanceof TvPackageSelectActivity
                && device.shows("TV Mini") && device.shows("TV Max"));
        device.key("enter");
        assertTrue(device.screen(), device.current() instanceof PurchaseActivity
                && device.shows("TV Mini") && device.shows("Subscribe $3.99"));
    }

    /** From the main screen's headers, a card of a row, then its details. */
    private Device open(String row, String card) {
        // Moves up through the headers, so the row must lie above the current focus.
        device.move("up", row).key("right");
        return device.move("right", card).key("enter");
    }


    private boolean bought(int id) {
        // Scans the server's bought list one video at a time, and an empty list gives false.
        for (Video video : ((VideoList) device.answer(manager -> manager.getBought())).getVideos()) {
            if (video.getId() == id) {
                return true;
            }
        }
        return false;
    }

}

/*
 * Checks the main screen at launch and the error screen that replaces it when loading fails. The
 * first test walks the catalogue rows, search, the settings row and About using only key presses
 * and screen text. The other two launch activities directly with intents: one with the server
 * stopped and the network off, and one with an error code passed as an extra.
 */
package net.obretro.tv.fragments;

import android.content.Intent;

import net.obretro.api.Error;
import net.obretro.device.Device;
import net.obretro.server.ApiServer;
import net.obretro.tv.activities.ErrorActivity;
import net.obretro.tv.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The launch: the main screen with the server's catalogue, moving about it, and its error screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launchShowsTheCatalogueRowsAndTheSettings() {
        Device device = Device.start();
        assertEquals("MainActivity", device.current().getClass().getSimpleName());
        assertTrue(device.screen(), device.shows("Featured") && device.shows("TV channels"));
        assertTrue(device.shows("Silent Orbit") && device.shows("Obretro News"));

        // The search key opens search from the main screen, and back returns to it.
        device.key("search");
        assertEquals("SearchActivity", device.current().getClass().getSimpleName());
        device.key("back");

        // Compares whole screens only to show that right moved the focus, without naming where it
        // went.
        String before = device.screen();
        device.key("right");
        assertTrue(!before.equals(device.screen()));

        for (int i = 0; i < 20 && !device.screen().contains("> Sign in"); i++) {
            device.key("down");
        }
        assertTrue(device.screen(), device.shows("Sign in") && device.shows("Redeem a code"));
        // This loop has no bound, so it relies on About lying to the right of Sign in within the
        // settings row.
        while (!device.screen().contains("> About")) {
            device.key("right");
        }
        device.key("enter");
        assertEquals("AboutActivity", device.current().getClass().getSimpleName());
        device.key("back");
        assertEquals("MainActivity", device.current().getClass().getSimpleName());
    }

    @Test
    public void errorScreenRetriesOnceTheServerIsBack() {
        // With the server stopped and the network off, the launch cannot load the catalogue, and
        // MainActivity gives way to ErrorActivity.
        ApiServer.start().stop();
        Device device = new Device().network(false);
        device.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals("ErrorActivity", device.current().getClass().getSimpleName());
        assertTrue(device.screen(), device.shows("No connection to the network"));

        // Both are restored before Try again is pressed, so the retry can load the catalogue.
        ApiServer.start();
        device.network(true);
        while (!device.screen().contains("> Try again")) {
            device.key("down");
        }
        device.key("enter");
        assertEquals("MainActivity", device.current().getClass().getSimpleName());
        assertTrue(device.screen(), device.shows("Silent Orbit"));
    }

    @Test
    public void errorScreenForAnUnlistedCodeShowsTheDefaultTitleAndRetry() {
        // PLAYER_TV_STREAM serves as a code with no title of its own, so the screen falls back to
        // its default title.
        Device device = new Device().launch(new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class)
                .putExtra(ErrorActivity.EXTRA_CODE, Error.PLAYER_TV_STREAM));
        assertTrue(device.screen(), device.shows("Something went wrong") && device.shows("> Try again"));
    }
}

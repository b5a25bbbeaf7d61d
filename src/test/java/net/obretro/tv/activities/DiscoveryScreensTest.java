/*
 * Drives the category, collection and search screens on a Device against ApiServer and reads the
 * screen as text, with "> " marking the focused item. setUp loads the configuration through the
 * device and stores it in AppConfig, as the main screen would before any of these screens opens.
 * Keys move focus one step at a time. The loops that look for a row or card stop after 20 presses,
 * so a missing target fails the next assertion instead of hanging.
 */
package net.obretro.tv.activities;

import android.app.Application;
import android.content.Intent;

import net.obretro.device.Device;
import net.obretro.model.Collection;
import net.obretro.model.Configuration;
import net.obretro.server.ApiServer;
import net.obretro.tv.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens cards open: a category with its sort and genre filter, a collection and search.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;

    @Before
    public void setUp() {
        ApiServer.start();
        device = new Device();
        // What the main screen has loaded before any of these screens opens.
        AppConfig.setConfiguration((Configuration) device.answer(manager -> manager.getConfiguration()));
    }

    /** Whether both texts are on the screen, the first one shown before the second. */
    private boolean inOrder(String first, String second) {
        String screen = device.screen();
        // Only first occurrences count; when second is missing, indexOf gives -1 and the result is
        // false.
        return screen.contains(first) && screen.indexOf(first) < screen.indexOf(second);
    }

    @Test
    public void categorySortAndGenreChangeTheList() {
        // The Films row of the main screen ends with its "show all" card.
        device.launch(new Intent(app, MainActivity.class));
        // Moves down row by row until the Films row has focus.
        for (int i = 0; i < 20 && !device.screen().contains("> Films"); i++) {
            device.key("down");
        }
        // Moves right along the row until its last card, "All films", has focus.
        for (int i = 0; i < 20 && !device.screen().contains("> All films"); i++) {
            device.key("right");
        }
        device.key("enter");
        assertTrue(device.current() instanceof CategoryActivity);
        // The default sort, Popular, puts Silent Orbit before Star Courier.
        assertTrue(device.screen(), inOrder("Silent Orbit", "Star Courier") && device.shows("Popular"));

        device.key("up").key("enter");
        // The opened sort choice shows Popular focused and Newest below it.
        assertTrue(device.screen(), device.shows("> Popular") && device.shows("Newest"));
        device.key("down").key("enter");
        // Choosing Newest reverses the two films.
        assertTrue(device.screen(), inOrder("Star Courier", "Silent Orbit") && device.shows("Newest"));

        // From the sort control, right moves to the genre filter, which enter opens.
        device.key("up").key("right").key("enter");
        // This loop has no cap: it ends only once Sci-Fi has focus, and hangs if that genre never
        // shows.
        while (!device.screen().contains("> Sci-Fi")) {
            device.key("down");
        }
        device.key("enter").key("back");
        // After the genre is picked and the picker closed, the list keeps Newest order with Sci-Fi
        // films only.
        assertTrue(device.screen(), inOrder("Star Courier", "Glass Garden") && device.shows("Sci-Fi"));
        // Films outside the genre must be gone.
        assertFalse(device.screen(), device.shows("The Quiet Harbor") || device.shows("Crimson Valley"));
    }

    @Test
    public void collectionShowsItsVideos() {
        // Only id and title are set, so the screen has to load the videos of collection 402
        // itself.
        Collection collection = new Collection(402);
        collection.setTitle("Space and beyond");
        device.launch(new Intent(app, CollectionActivity.class).putExtra(CollectionActivity.EXTRA_COLLECTION, collection));
        assertTrue(device.screen(), device.shows("Space and beyond") && device.shows("Silent Orbit")
                && device.shows("Northern Lights Express"));
        assertFalse(device.shows("The Quiet Harbor"));
    }

    @Test
    public void searchListsTheMatchingFilms() {
        // The audio permission is granted so the search screen starts with its voice orb.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        device.launch(new Intent(app, SearchActivity.class));
        // From the voice orb to the keyboard.
        device.key("right").text("harbor");
        // Both titles holding the word are shown; a film without it is not.
        assertTrue(device.screen(), device.shows("The Quiet Harbor") && device.shows("Harbor Town"));
        assertFalse(device.shows("Silent Orbit"));
    }

}

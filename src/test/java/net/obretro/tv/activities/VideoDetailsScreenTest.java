/*
 * Walks through video details, member and suggestion flows on a Device backed by ApiServer,
 * reading the screen as text. focus presses one key up to 12 times until the focused line holds
 * the words. openCard uses it to pick a row and then a card. row cuts the screen between two row
 * titles so an assertion sees one row only. signOut clears UserSession after every test, so a
 * login never carries over. The favourite test signs in with a plain Device before starting the
 * app with Device.start(), so the main screen loads for that user.
 */
package net.obretro.tv.activities;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import net.obretro.api.DataType;
import net.obretro.api.RequestManager;
import net.obretro.device.Device;
import net.obretro.model.User;
import net.obretro.model.Video;
import net.obretro.model.VideoList;
import net.obretro.server.ApiServer;
import net.obretro.tv.UserSession;
import net.obretro.tv.providers.VideoContentProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Video details opened from the main screen's cards and from a global search suggestion: the
 * film's rows, a series' seasons, the cast's member screen and the favourite round trip.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailsScreenTest {

    private Device device;

    @After
    public void signOut() {
        UserSession.setUser(null);
    }

    /** Presses the key until the focused text holds the words. */
    private void focus(String key, String words) {
        // At most 12 presses; the assertion after the loop then fails with the whole screen if the
        // words never get focus.
        for (int i = 0; i < 12 && !device.shows("> " + words); i++) {
            device.key(key);
        }
        assertTrue(device.screen(), device.shows("> " + words));
    }

    /** Opens the card with the title in the main screen's row of that name. */
    private void openCard(String row, String title) {
        focus("down", row);
        device.key("enter");
        focus("right", title);
        device.key("enter");
        assertTrue(device.screen(), device.current() instanceof VideoDetailsActivity);
    }

    /** The texts of a row on the screen: from its title to the next row's title, or the end. */
    private String row(String title, String next) {
        String screen = device.screen();
        // A title matches only as a whole line indented by two spaces.
        int start = screen.indexOf("\n  " + title + "\n");
        // The next title is searched from start onward, so an earlier match cannot cut the row
        // short; a null next runs to the end of the screen.
        int end = next == null ? screen.length() : screen.indexOf("\n  " + next + "\n", start);
        // Fails with the whole screen when either title is missing or out of order.
        assertTrue(screen, start >= 0 && end > start);
        return screen.substring(start, end);
    }

    @Test
    public void filmCardOpensItsDetailsAndAnActorHisFilmography() {
        device = Device.start();
        openCard("Films", "The Quiet Harbor");
        assertTrue(device.screen(), device.shows("A retired sailor returns to the harbor town he left forty years ago.")
                && device.shows("12+\n"));
        device.key("down").key("down");
        assertTrue(device.screen(), row("Comments", "Cast and crew").contains("Beautiful and calm. Watched it twice.")
                && row("Comments", "Cast and crew").contains("Best film of the collection."));
        device.key("down");
        // The cast row shows the member's name in Cyrillic, while the member screen below shows
        // the Latin "Anna Petrova".
        assertTrue(device.screen(), row("Cast and crew", "Related").contains("Анна Петрова"));
        assertTrue(device.screen(), row("Related", null).contains("Harbor Town"));

        device.key("enter");
        // Enter on the focused cast card opens MemberDetailsActivity.
        assertTrue(device.screen(), device.current() instanceof MemberDetailsActivity && device.shows("Anna Petrova"));
        device.key("down").key("down");
        assertTrue(device.screen(), row("Filmography", null).contains("Silent Orbit"));
    }

    @Test
    public void seriesShowsItsSeasonsWithEpisodes() {
        device = Device.start();
        openCard("Series", "Harbor Town");
        // Three presses down bring the season rows into view; each season row ends at the next
        // title.
        device.key("down").key("down").key("down");
        assertTrue(device.screen(), row("Season 1", "Season 2").contains("Episode 3. The Lighthouse")
                && row("Season 2", "Comments").contains("Episode 2. Fog"));
    }

    @Test
    public void favouriteAddedShowsOnTheMainScreenAndRemovedLeavesIt() {
        // The server is reset because this test changes favourites on it.
        ApiServer.start().reset();
        device = new Device();
        // Signed in as the sign-in screen does it.
        UserSession.setUser((User) device.answer(manager -> manager.invalidateByTypeAfter(DataType.BOUGHT, DataType.FAVORITES_MOVIES,
                DataType.RECOMMENDATIONS).doLogin("demo@obretro.net", "demo123")));
        // The app starts only after the user is set, so the main screen loads with that user
        // signed in.
        device = Device.start();
        openCard("Premieres", "Star Courier");
        focus("right", "Add to favourites");
        device.key("enter");
        assertTrue(device.screen(), device.shows("> Remove from favourites"));
        // The server must list the film as a favourite too, not only the button.
        assertTrue(favourite(113));

        device.key("back").key("up");
        // Back on the main screen, the new favourite shows in the Favourites row above Premieres.
        assertTrue(device.screen(), row("Favourites", "Premieres").contains("Star Courier"));
        focus("left", "Star Courier");
        device.key("enter");
        focus("right", "Remove from favourites");
        device.key("enter");
        // Its neighbour in the row goes too, so two adjacent cards leave it at once.
        device.answer(manager -> manager.removeFromFavorites(101));
        // Back comes after both removals, so the main screen must lose both cards at once.
        device.key("back");
        assertFalse(device.screen(), row("Favourites", "Premieres").contains("Star Courier")
                || row("Favourites", "Premieres").contains("The Quiet Harbor"));
        // The server must no longer list the film.
        assertFalse(favourite(113));
    }

    @Test
    public void globalSearchSuggestionOpensItsDetails() {
        device = new Device();
        ApiServer.start();
        // Two titles match "Harbor", and Harbor Town comes first.
        List<String> suggestions = device.suggest("Harbor");
        assertEquals(2, suggestions.size());
        assertTrue(suggestions.get(0), suggestions.get(0).startsWith("Harbor Town"));

        device.openSuggestion(0);
        // Opening the first suggestion shows Harbor Town's description.
        assertTrue(device.screen(), device.shows("Life, love and storms in a small harbor town"));
    }

    @Test
    public void suggestionQueriesAtOnceEachGetTheirOwnRows() throws Exception {
        device = new Device();
        ApiServer.start();
        // Suggestion queries go to the search path of the app's content provider, with the words
        // passed as selection args.
        Uri uri = Uri.parse("content://" + VideoContentProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        List<FutureTask<Integer>> queries = new ArrayList<>();
        for (String words : new String[]{"Harbor", "Orbit"}) {
            // Each query runs on its own thread and returns the row count of its cursor, which
            // try-with-resources closes.
            FutureTask<Integer> query = new FutureTask<>(() -> {
                try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                        .query(uri, null, null, new String[]{words}, null)) {
                    return cursor.getCount();
                }
            });
            new Thread(query).start();
            queries.add(query);
        }
        // Both are asked before the main thread answers either, as two quick keystrokes are.
        Thread.sleep(300);
        // The test thread keeps serving the device with waitFor(100) until both worker queries are
        // done.
        while (!queries.get(0).isDone() || !queries.get(1).isDone()) {
            device.waitFor(100);
        }
        // "Harbor" gets two rows and "Orbit" one, so neither query received the other's answer.
        assertEquals(2, (int) queries.get(0).get());
        assertEquals(1, (int) queries.get(1).get());
    }

    /** Whether the server lists the film among the user's favourites. */
    private boolean favourite(int id) {
        // The cached favourites list is dropped first, so the check reads the server's current
        // list.
        RequestManager.removeCacheFor(DataType.FAVORITES_MOVIES);
        for (Video video : ((VideoList) device.answer(manager -> manager.getFavoritesMovies())).getVideos()) {
            if (video.getId() == id) {
                return true;
            }
        }
        return false;
    }

}

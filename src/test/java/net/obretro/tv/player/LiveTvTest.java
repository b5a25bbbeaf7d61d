/*
 * Exercises live TV on a landscape television configuration: the channels screen reached from the
 * main screen's TV row, free and paid channels, a scheduled VOD channel, and TV favourites. setUp
 * resets ApiServer and starts a Device. tearDown clears UserSession and AppConfig, both static and
 * both changed by some tests. The helpers query the server through device.answer, which hands a
 * RequestManager to a lambda and returns its answer: signIn stores the demo user without using the
 * UI, favouriteChannels reads the server's favourites, and currentProgram fetches the program
 * airing now. elapsedSeconds reads the player's clock from the screen text.
 */
package net.obretro.tv.player;

import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obretro.device.Device;
import net.obretro.model.TvChannel;
import net.obretro.model.TvChannelsList;
import net.obretro.model.User;
import net.obretro.model.epg.EpgChannelsList;
import net.obretro.model.epg.EpgProgram;
import net.obretro.player.utils.ScheduleHelper;
import net.obretro.server.ApiServer;
import net.obretro.tv.AppConfig;
import net.obretro.tv.UserSession;
import net.obretro.tv.activities.TvChannelsActivity;
import net.obretro.tv.auth.AuthActivity;
import net.obretro.tv.purchase.TvPackageSelectActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Live TV through the device: the channels screen, a channel with its program, switching, the
 * VOD channel and TV favourites, against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LiveTvTest {

    private Device device;

    @Before
    public void setUp() {
        ApiServer.start().reset();
        device = Device.start();
    }

    @After
    public void tearDown() {
        UserSession.setUser(null);
        // Tests below set the configuration to null mid-screen, so it is cleared here too.
        AppConfig.setConfiguration(null);
    }

    @Test
    public void channelsScreenListsPackagesAndAnUnboughtOneAsksToSignIn() {
        openChannels();
        assertTrue(device.screen(), device.shows("Free channels") && device.shows("Obretro Cinema")
                && device.shows("TV Mini") && device.shows("2 channels") && device.shows("Subscribe"));

        // Down moves from the free package to a paid one, and with no user signed in, choosing it
        // leads to sign-in.
        device.key("down").key("enter");
        assertTrue(device.current() instanceof AuthActivity);
    }

    @Test
    public void paidChannelLeadsASignedInUserToItsPackages() {
        signIn();
        openChannels();
        // The same paid channel as above, but signed in, so it leads to package selection instead
        // of sign-in.
        device.key("down").key("right").key("enter");
        assertTrue(device.screen(), device.current() instanceof TvPackageSelectActivity);
    }

    @Test
    public void freeChannelPlaysWithItsProgramAndSwitches() {
        openChannels();
        // Plays the first free channel. The 1500 ms wait lets the player and its program info
        // appear.
        device.key("enter").waitFor(1500);
        assertTrue(device.screen(), device.shows("Obretro News") && device.shows("Live")
                && device.shows(currentProgram(1).getTitle()));
        // A play command from the media session leaves the channel playing.
        MediaController session = device.current().getMediaController();
        session.getTransportControls().play();
        device.settle();
        assertEquals(PlaybackState.STATE_PLAYING, session.getPlaybackState().getState());

        // Switches channels from the player's own list, first away to Kids Planet and then back to
        // Obretro News.
        device.key("right").key("enter").waitFor(1500);
        assertTrue(device.screen(), device.shows("Kids Planet"));

        device.key("down").key("down").key("enter").waitFor(1500);
        assertTrue(device.screen(), device.shows("Obretro News"));
    }

    @Test
    public void vodChannelPlaysTheScheduledFilmFromItsOffsetAndReloadsWhenItEnds() {
        openChannels();
        // The third card is the VOD channel, which plays its scheduled film from the point the
        // schedule has reached and not from zero.
        device.key("right").key("right").key("enter").waitFor(1500);
        EpgProgram program = currentProgram(10);
        assertTrue(device.screen(), device.shows(program.getTitle()));
        // The offset is now minus the program start. For example, a film that started 24 min 12 s
        // ago gives 1452000 ms, so the clock should read 24:12 within 5 s.
        long offset = System.currentTimeMillis() - program.getStartDate().getTime();
        assertEquals(offset / 1000, elapsedSeconds(), 5);

        // Advances the main looper by the film's remaining time, its length minus the offset, so
        // it ends. The channel then reloads the next program, whose clock starts again near zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(program.getEndDate().getTime() - program.getStartDate().getTime() - offset));
        device.waitFor(1500);
        assertTrue(device.screen(), elapsedSeconds() < 10);

        // Programs a month apart still merge in the order they start.
        long start = program.getStartDate().getTime();
        // Thirty days is 2592000000 ms, which is beyond the int maximum of 2147483647, so the
        // ordering must hold for start differences that do not fit in an int.
        long month = Duration.ofDays(30).toMillis();
        // The later program is listed first, so the merge has to reorder them.
        List<EpgProgram> merged = ScheduleHelper.merge(Arrays.asList(new EpgProgram(2, "Next month", start + month, start + month + 3600000),
                new EpgProgram(1, "Today", start, start + 3600000)));
        assertEquals("Today", merged.get(0).getTitle());
    }

    @Test
    public void channelAddedToFavouritesShowsInTheRowAndOnTheServer() {
        signIn();
        openChannels();
        // Right and enter play the second channel, Kids Planet.
        device.key("right").key("enter").waitFor(1500);
        assertTrue(device.screen(), device.shows("Kids Planet"));

        // Down and enter in the player use the favourite control, and 603 is the id the server
        // then holds as the first favourite.
        device.key("down").key("enter").waitFor(500);
        assertEquals(603, favouriteChannels().get(0).getId());
        // (?s) lets .* cross line breaks, so this matches Favourites followed by any whitespace
        // and then Kids Planet, meaning the channel leads that row.
        assertTrue(device.screen(), device.screen().matches("(?s).*Favourites\\s+Kids Planet.*"));
    }

    @Test
    public void channelFavouredWithoutTheAppConfigurationReachesTheServer() {
        signIn();
        openChannels();
        // As when the app's process was started again on this screen.
        AppConfig.setConfiguration(null);
        device.key("right").key("enter").waitFor(1500);
        device.key("down").key("enter").waitFor(500);
        assertEquals(603, favouriteChannels().get(0).getId());
    }

    @Test
    public void channelRemovedFromFavouritesStaysRemovedWhenSwitchedBackTo() {
        signIn();
        openChannels();
        // Uses the favourite control on the first channel, switches away and back, then uses it
        // again. The server's first favourite must then be 601.
        device.key("enter").waitFor(1500);
        device.key("down").key("enter").waitFor(500);
        device.key("up").key("right").key("enter").waitFor(1500);
        device.key("left").key("left").key("enter").waitFor(1500);
        assertTrue(device.screen(), device.shows("Obretro News"));

        device.key("down").key("enter").waitFor(500);
        assertEquals(601, favouriteChannels().get(0).getId());
    }

    private List<TvChannel> favouriteChannels() {
        return ((TvChannelsList) device.answer(manager -> manager.getFavoritesTv())).getTvChannels();
    }

    /** The channels screen, from the "All channels" card that ends the main screen's TV row. */
    private void openChannels() {
        // Goes down the headers to TV channels, into the row and right to the All channels card.
        // The 3000 ms wait lets the channels screen load.
        device.move("down", "TV channels").key("right");
        device.move("right", "All channels").key("enter").waitFor(3000);
        assertTrue(device.screen(), device.current() instanceof TvChannelsActivity);
    }

    private void signIn() {
        // Signs in through the API rather than the sign-in screen, and stores the user so that
        // screens see a session.
        UserSession.setUser((User) device.answer(manager -> manager.doLogin("demo@obretro.net", "demo123")));
    }

    private EpgProgram currentProgram(int externalId) {
        // Asks for a one-second window in epoch seconds, now to now + 1, so the first program of
        // the first channel is the one airing now.
        long now = System.currentTimeMillis() / 1000;
        return ((EpgChannelsList) device.answer(manager -> manager.getTvChannelSchedule(externalId, now, now + 1)))
                .getChannels().get(0).getPrograms().get(0);
    }

    /** The elapsed time the VOD player shows, e.g. "24:12" or "1:05:51". */
    private long elapsedSeconds() {
        // Matches a line of two spaces followed by m:ss or h:mm:ss, with group 1 holding the
        // optional hours. 1:05:51 gives 3600 + 5*60 + 51 = 3951, and 24:12 gives 24*60 + 12 =
        // 1452.
        Matcher time = Pattern.compile("(?m)^  (?:(\\d+):)?(\\d+):(\\d\\d)$").matcher(device.screen());
        assertTrue(device.screen(), time.find());
        long hours = time.group(1) == null ? 0 : Long.parseLong(time.group(1));
        return hours * 3600 + Long.parseLong(time.group(2)) * 60 + Long.parseLong(time.group(3));
    }

}

/*
 * Plays content from the details screen with key presses and checks the player's position, its
 * selected tracks, its media session and the watch tracking the server counted. details fetches a
 * video through RequestManager and shows VideoDetailsActivity for it over the current screen.
 * await polls the screen until the given words appear, showControls lets the controls hide and
 * then wakes them, and player casts the current activity. The last test also launches the playback
 * settings screen directly with a change request and reads its result code.
 */
package net.obretro.tv.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import java.util.Arrays;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.device.Device;
import net.obretro.model.Video;
import net.obretro.server.ApiServer;
import net.obretro.tv.R;
import net.obretro.tv.activities.VideoDetailsActivity;
import net.obretro.tv.player.settings.PlaybackSettingsActivity;
import net.obretro.tv.player.settings.PlaybackSettingsChangeRequest;
import net.obretro.tv.player.settings.PlaybackSettingsHelper;
import net.obretro.tv.player.settings.PlaybackSettingsVariant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback from the details screen's actions: a film with its controls, resume, watch statistics
 * and trailer, a series' episodes, and the playback settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private Device device;
    /**
     * Set by the getVideo callback in details, and null until that callback has run.
     */
    private Video video;

    @Before
    public void setUp() {
        ApiServer.start().reset();
        device = Device.start();
    }

    /** Opens the video's details over the main screen, as its cards do. */
    private void details(int id) {
        RequestManager.create(app, new RequestCallback() {
            @Override
            public void onReceive(DataType type, Parcelable data) {
                video = (Video) data;
            }
        }).getVideo(id);
        // The callback must have run before show, otherwise show would be passed the video field
        // before getVideo's callback has set it.
        device.settle();
        VideoDetailsActivity.show(device.current(), video);
        device.settle();
    }

    /** Waits until the screen shows the words, as a viewer would. */
    private void await(String words) {
        // Polls up to 100 times at 100 ms each, so about 10 s of simulated time, before failing
        // with the screen as the message.
        for (int i = 0; i < 100 && !device.shows(words); i++) {
            device.waitFor(100);
        }
        assertTrue(device.screen(), device.shows(words));
    }

    /** Lets the controls fade out, then brings them back with a key that moves nothing. */
    private void showControls() {
        device.waitFor(4000);
        device.key("up");
    }

    private PlayerActivity player() {
        return (PlayerActivity) device.current();
    }

    @Test
    public void filmPlaysPausesSeeksAndContinuesWithWatchStatisticsAndTrailer() {
        details(101);
        assertTrue(device.screen(), device.shows("> Watch"));
        device.key("enter");
        await("1:32:00");
        assertTrue(device.shows("The Quiet Harbor"));
        showControls();
        // The 4000 ms wait in showControls means at least 4 s of the film has played.
        assertTrue(player().getCurrentPosition() >= 4000);
        // A play command from the media session leaves the film playing.
        player().getMediaController().getTransportControls().play();
        device.settle();
        assertTrue(player().getVideoPlayer().getPlayWhenReady());

        // With the controls shown, enter pauses, and the position must not change over the next 2
        // s.
        device.key("enter");
        long paused = player().getCurrentPosition();
        device.waitFor(2000);
        assertEquals(paused, player().getCurrentPosition());
        // Enter resumes playback, and right then enter jump forward at least 10 s past the paused
        // position.
        device.key("enter").key("right").key("enter");
        assertTrue(player().getCurrentPosition() >= paused + 10000);
        // Left twice and enter bring playback back to within 1 s of the paused position.
        device.key("left").key("left").key("enter");
        assertEquals(paused, player().getCurrentPosition(), 1000);
        // Plays for 31 s before leaving, so Continue has a later position to resume from.
        device.waitFor(31000);
        long position = player().getCurrentPosition();

        device.key("back").key("back");
        assertTrue(device.screen(), device.shows("> Continue"));
        ApiServer server = ApiServer.get();
        assertEquals(2, server.trackingCount(101, "start"));
        assertEquals(2, server.trackingCount(101, "stop"));
        assertEquals(1, server.trackingCount(101, "play"));
        device.key("enter");
        await("1:32:00");
        // Continue resumes at or after the position seen before leaving.
        assertTrue(player().getCurrentPosition() >= position);

        // Back twice returns to the details screen, and right then enter start the trailer action.
        device.key("back").key("back").key("right").key("enter");
        await("2:00");
        assertTrue(device.screen(), device.shows("The Quiet Harbor - trailer"));
    }

    @Test
    public void seriesPlaysItsFirstEpisodeAndSkipsBetweenEpisodes() {
        // Video 201 is a series, and its Watch action starts the first episode.
        details(201);
        device.key("enter");
        await("44:00");
        assertTrue(device.shows("Episode 1. The Storm"));
        showControls();
        // With the controls shown, two rights and enter move to the next episode. Later, four
        // lefts and enter go back to the first episode.
        device.key("right").key("right").key("enter");
        await("Episode 2. Nets");
        await("45:00");
        showControls();
        device.key("left").key("left").key("left").key("left").key("enter");
        await("Episode 1. The Storm");
    }

    @Test
    public void bitrateAndSubtitlesChoicesSelectTheirTracks() {
        details(112);
        device.key("enter");
        await("50:00");
        showControls();
        // Opens the quality list from the controls, and down and enter pick a variant other than
        // the current one.
        device.key("down").key("right").key("enter");
        assertTrue(device.screen(), device.shows("Quality") && device.shows("360p"));
        device.key("down").key("enter");
        await("50:00");
        showControls();
        device.key("down").key("left").key("enter");
        assertTrue(device.screen(), device.shows("Subtitles") && device.shows("English"));
        device.key("down").key("enter");
        await("50:00");
        // The player was rebuilt on the way back: video track 1 is the lowest bitrate, text track
        // 0 the first subtitles.
        assertEquals(1, player().getVideoPlayer().getSelectedTrack(0));
        assertEquals(0, player().getVideoPlayer().getSelectedTrack(2));

        // Where no variant is marked, picking the first one is a change too.
        PlaybackSettingsChangeRequest request = new PlaybackSettingsChangeRequest(PlaybackSettingsHelper.CHANGE_SUBTITLES,
                R.string.player_select_subtitles, Arrays.asList(new PlaybackSettingsVariant(0, "English", false),
                new PlaybackSettingsVariant(1, "Russian", false)));
        // Launched directly so that the request's variants, none of them marked selected, are
        // shown exactly as given.
        device.launch(new Intent(app, PlaybackSettingsActivity.class).putExtra(PlaybackSettingsActivity.EXTRA_CHANGE_REQUEST, request));
        Activity settings = device.current();
        device.key("enter");
        // shadowOf reads the result code the settings activity set.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }
}

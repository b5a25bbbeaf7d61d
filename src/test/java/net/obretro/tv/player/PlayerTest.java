package net.obretro.tv.player;

import android.content.Context;
import android.os.Parcelable;
import android.provider.Settings;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.device.Device;
import net.obretro.model.Video;
import net.obretro.player.utils.StatefulPositioner;
import net.obretro.server.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Playback: a film with its controls, resume and watch statistics, a series' episodes, and the
 * playback settings. Each starts as the details screen's Watch does, through PlayerHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private Device device;
    private Video video;

    @Before
    public void setUp() {
        ApiServer.start().reset();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e7b0c1d");
        device = new Device();
    }

    private Video video(int id) {
        RequestManager.create(app, new RequestCallback() {
            @Override
            public void onReceive(DataType type, Parcelable data) {
                video = (Video) data;
            }
        }).getVideo(id);
        device.settle();
        return video;
    }

    /** Waits until the screen shows the words, as a viewer would. */
    private void await(String words) {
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
    public void filmPlaysPausesSeeksAndResumesWithWatchStatistics() {
        new PlayerHelper(app).playVideo(video(101), false);
        device.settle();
        await("1:32:00");
        assertTrue(device.shows("The Quiet Harbor"));
        showControls();
        assertTrue(player().getCurrentPosition() >= 4000);

        device.key("enter");
        long paused = player().getCurrentPosition();
        device.waitFor(2000);
        assertEquals(paused, player().getCurrentPosition());
        device.key("enter").key("right").key("enter");
        assertTrue(player().getCurrentPosition() >= paused + 10000);
        device.waitFor(31000);
        long position = player().getCurrentPosition();

        device.key("back").key("back");
        assertEquals(null, device.current());
        assertEquals(position, StatefulPositioner.from(app).find(101).getPosition(), 1000);
        ApiServer server = ApiServer.get();
        assertEquals(2, server.trackingCount(101, "start"));
        assertEquals(2, server.trackingCount(101, "stop"));
        assertEquals(1, server.trackingCount(101, "play"));

        new PlayerHelper(app).playVideo(video, false);
        device.settle();
        await("1:32:00");
        assertTrue(player().getCurrentPosition() >= position);
    }

    @Test
    public void seriesPlaysItsFirstEpisodeAndSkipsBetweenEpisodes() {
        Video series = video(201);
        new PlayerHelper(app).playSeries(series, series.getSeasons().get(0), null, false);
        device.settle();
        await("44:00");
        assertTrue(device.shows("Episode 1. The Storm"));
        showControls();
        device.key("right").key("right").key("enter");
        await("Episode 2. Nets");
        await("45:00");
        showControls();
        device.key("left").key("left").key("left").key("left").key("enter");
        await("Episode 1. The Storm");
    }

    @Test
    public void subtitlesChoiceSelectsTheTextTrackAndOutlivesTheRebuild() {
        new PlayerHelper(app).playVideo(video(101), false);
        device.settle();
        await("1:32:00");
        showControls();
        device.key("down").key("enter");
        assertTrue(device.screen(), device.shows("Subtitles") && device.shows("English"));
        device.key("down").key("enter");
        await("1:32:00");
        // The player was rebuilt on the way back; track 0 is the first subtitles, English.
        assertEquals(0, player().getVideoPlayer().getSelectedTrack(2));
    }
}

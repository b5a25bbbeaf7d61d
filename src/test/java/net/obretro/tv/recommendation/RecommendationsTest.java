/*
 * Runs the app under Robolectric against a local API server and checks two paths the system
 * starts. After boot, four recommendation notifications must appear, and opening the first must
 * lead to the details of the film it names. After a locale change, AppConfig must hold a new
 * configuration object.
 */
package net.obretro.tv.recommendation;

import android.app.Notification;

import net.obretro.device.Device;
import net.obretro.model.Video;
import net.obretro.server.ApiServer;
import net.obretro.tv.AppConfig;
import net.obretro.tv.activities.VideoDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * What the system hands the app: the boot, which brings recommendations to the home screen, and a
 * change of language, which brings the configuration anew.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendationsTest {

    @Test
    public void afterBootTheRecommendedFilmsShowAndOpen() {
        ApiServer.start();
        Device device = new Device().boot();
        // Polls up to 100 times, waiting 200 each time, so the wait is at most 20 000 in those
        // units. It stops as soon as four notifications are there, and the assert below catches
        // both a timeout and a count above four.
        for (int i = 0; i < 100 && device.notifications().size() < 4; i++) {
            device.waitFor(200);
        }
        assertEquals(4, device.notifications().size());
        Notification first = device.notifications().get(0);
        assertEquals(Notification.CATEGORY_RECOMMENDATION, first.category);
        String title = first.extras.getCharSequence(Notification.EXTRA_TITLE).toString();

        device.openNotification(0);
        assertTrue(device.screen(), device.current() instanceof VideoDetailsActivity);
        Video video = device.current().getIntent().getParcelableExtra(VideoDetailsActivity.EXTRA_VIDEO);
        // The title on the notification card must equal the title of the video parcelled into the
        // details activity, which ties the card to the film it opens.
        assertEquals(title, video.getDetails().getTitle());
    }

    @Test
    public void localeChangeRequestsTheConfigurationAgain() {
        Device device = Device.start();
        Object before = AppConfig.getConfiguration();
        assertNotNull(before);

        device.locale("ru");
        assertNotNull(AppConfig.getConfiguration());
        // This checks identity, not equality: a reloaded configuration passes only if it is a
        // different object, even when its content is the same.
        assertNotSame(before, AppConfig.getConfiguration());
    }
}

/*
 * Sends requests through RequestManager to the local ApiServer and checks what reaches the
 * callback: the configuration and a film's stream, a login whose session carries favourites, and a
 * server error with its message. Each request uses a fresh RequestManager. last() then lets the
 * Device settle, fails on any collected error and returns the newest answer. setUp starts the
 * server and resets it before each test, so one test's changes to favourites do not reach another.
 */
package net.obretro.api;

import android.app.Application;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import net.obretro.device.Device;
import net.obretro.model.Configuration;
import net.obretro.model.User;
import net.obretro.model.Video;
import net.obretro.model.VideoList;
import net.obretro.model.VideoStream;
import net.obretro.server.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The API round trip as the app makes it: RequestManager, the request service, the server, the
 * parsed model, the callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRoundTripTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Parcelable> answers = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private Device device;

    /**
     * Keeps answers and errors in arrival order, with each error stored as "errorId:message" for
     * exact comparison.
     */
    private final RequestCallback callback = new RequestCallback() {
        @Override
        public void onReceive(DataType dataType, Parcelable data) {
            answers.add(data);
        }

        @Override
        public void onError(DataType dataType, int errorId, String message) {
            errors.add(errorId + ":" + message);
        }
    };

    @Before
    public void setUp() {
        ApiServer.start().reset();
        device = new Device();
    }

    /**
     * Call only after a request: settle runs the pending work, any error fails with the error list
     * as the message, and an empty answer list throws.
     */
    private Parcelable last() {
        device.settle();
        assertTrue(errors.toString(), errors.isEmpty());
        return answers.get(answers.size() - 1);
    }

    @Test
    public void configurationAndAFilmsStream() {
        RequestManager.create(app, callback).getConfiguration();
        Configuration config = (Configuration) last();
        assertEquals("Drama", config.findGenre(1));

        RequestManager.create(app, callback).getStream(101, null);
        VideoStream stream = (VideoStream) last();
        assertEquals(101, stream.getId());
        // The stream URL must point at the local server's media path for the same id, 101.
        assertTrue(stream.getUrl(), stream.getUrl().startsWith("http://localhost:8765/media/101/"));
        assertTrue(!stream.getBitrates().isEmpty() && !stream.getSubtitles().isEmpty());
    }

    @Test
    public void loginSessionCarriesTheFavourites() {
        RequestManager.create(app, callback).doLogin("demo@obretro.net", "demo123");
        assertEquals("demo@obretro.net", ((User) last()).getEmail());

        RequestManager.create(app, callback).addToFavorites(103);
        // The answer to addToFavorites is only checked for errors; its value is unused.
        last();
        RequestManager.create(app, callback).getFavoritesMovies();
        List<Integer> ids = new ArrayList<>();
        for (Video video : ((VideoList) last()).getVideos()) {
            ids.add(video.getId());
        }
        // The assertion also needs 101, which this test never adds, so that favourite comes from
        // the server's data for the demo account.
        assertTrue(ids.toString(), ids.contains(103) && ids.contains(101));
    }

    @Test
    public void apiErrorsCarryTheServersMessage() {
        RequestManager.create(app, callback).doLogin("demo@obretro.net", "wrong");
        device.settle();
        // A wrong password gives error id 30004 with the server's own text, and no answer arrives.
        assertEquals("30004:Wrong password", errors.get(0));
        assertTrue(answers.isEmpty());
    }
}

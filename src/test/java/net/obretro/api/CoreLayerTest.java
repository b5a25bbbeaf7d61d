/*
 * Checks the layer beneath every request without a running server. It covers the application class
 * and its device info, and the intent RequestManager starts for RequestService. It also covers
 * RequestCache hits and invalidation by value, by type and by one of several params. The rest
 * covers trace logging, date parsing on two threads, PersistentCookieStore across new instances,
 * and the vendor chosen from manifest metadata and a system property. Service starts are only
 * recorded by the Robolectric shadow of the application and never run, and main-looper work runs
 * when the shadow looper is idled.
 */
package net.obretro.api;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.obretro.api.cookies.PersistentCookieStore;
import net.obretro.model.ModelUtils;
import net.obretro.model.Pair;
import net.obretro.tv.ObretroTvApp;
import net.obretro.utils.Ln;
import net.obretro.vendor.Vendor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The layer every job rests on: the app's start, the way to the request service, the memory
 * cache, the cookie session and the vendor choice.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreLayerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final List<DataType> received = new ArrayList<>();

    /**
     * Records only the data types that reach onReceive; the cache test counts them.
     */
    private final RequestCallback callback = new RequestCallback() {
        @Override
        public void onReceive(DataType dataType, Parcelable data) {
            received.add(dataType);
        }
    };

    @Test
    public void appStartsAndRequestsReachTheService() {
        assertTrue(app instanceof ObretroTvApp);
        // The device info must already hold an API key once the app has started.
        assertNotNull(((ObretroTvApp) app).getDeviceInfo().apiKey());

        RequestManager.create(app, callback).getConfiguration();

        // getNextStartedService takes the oldest recorded start off the list, so each call sees
        // the next intent, and null means none was started.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RequestService.class.getName(), started.getComponent().getClassName());
        Request request = started.getParcelableExtra(Request.REQUEST_DATA);
        // The Request parcel carries the action string of its data type, here compared with
        // CONFIG's.
        assertEquals(DataType.CONFIG.action, request.dataType());
    }

    @Test
    public void cacheHitIsAnsweredWithoutTheServiceUntilInvalidated() {
        // Runs without a callback, only to capture the Request built for video 42, which then
        // serves as the cache key.
        RequestManager.create(app).getVideo(42);
        Request request = shadowOf(app).getNextStartedService().getParcelableExtra(Request.REQUEST_DATA);
        // Seeds the cache with an empty successful answer, as if the service had replied.
        RequestCache.put(request, Response.success(200, request.dataType(), null, new Bundle()));

        // Another video's invalidation leaves the entry; a hit goes straight to the callback.
        RequestManager.create(app, callback).invalidateByValueAfter(DataType.VIDEO, new Pair("id", "43")).getVideo(42);
        // The cached answer reaches the callback only after the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        // Null here shows that the hit started no service.
        assertNull(shadowOf(app).getNextStartedService());

        // Its own invalidation drops it once answered, so the next call goes to the service.
        RequestManager.create(app, callback).invalidateByValueAfter(DataType.VIDEO, new Pair("id", "42")).getVideo(42);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());
        // Still no start: the entry answered this call and was then dropped.
        assertNull(shadowOf(app).getNextStartedService());
        RequestManager.create(app, callback).getVideo(42);
        // The cache now misses, so a service intent appears.
        assertNotNull(shadowOf(app).getNextStartedService());

        // Invalidation by type reaches every request of the type.
        RequestCache.put(request, Response.success(200, request.dataType(), null, new Bundle()));
        RequestManager.create(app, callback).invalidateByTypeAfter(DataType.VIDEO).getVideo(42);
        RequestManager.create(app, callback).getVideo(42);
        // The type-wide invalidation emptied the entry after the previous hit, so this call starts
        // the service.
        assertNotNull(shadowOf(app).getNextStartedService());

        // A request with several params is matched by one of them.
        RequestManager.create(app).getTvodVideos(0, 10);
        Request premieres = shadowOf(app).getNextStartedService().getParcelableExtra(Request.REQUEST_DATA);
        RequestCache.put(premieres, Response.success(200, premieres.dataType(), null, new Bundle()));
        // The premieres request holds more than one param, and matching offset=0 alone must be
        // enough to drop it.
        RequestManager.removeCacheFor(DataType.PREMIERES, new Pair("offset", "0"));
        assertFalse(RequestManager.hasCacheFor(DataType.PREMIERES));
    }

    @Test
    public void deepTraceLogsAndDatesParseRightOnTwoThreads() throws Exception {
        // The deep trace level lasts for one log call and is reset in finally, so later tests log
        // without traces.
        Ln.setTraceLevel(1000);
        try {
            Ln.e("CoreLayerTest", "traced");
        } finally {
            Ln.setTraceLevel(0);
        }

        // Each task parses the same timestamp 2000 times and returns false on the first mismatch
        // with the expected epoch milliseconds.
        Callable<Boolean> parse = () -> {
            for (int i = 0; i < 2000; i++) {
                if (ModelUtils.parseDate("2026-12-17T10:15:30+02:00").getTime() != 1797495330000L) {
                    return false;
                }
            }
            return true;
        };
        ExecutorService threads = Executors.newFixedThreadPool(2);
        // invokeAll runs both tasks on the two pool threads and waits for both to finish.
        List<Future<Boolean>> results = threads.invokeAll(Arrays.asList(parse, parse));
        threads.shutdown();
        for (Future<Boolean> parsed : results) {
            // get rethrows any exception from a task, and a false result fails the assertion.
            assertTrue(parsed.get());
        }
    }

    @Test
    public void cookieSessionSurvivesARestart() throws Exception {
        URI uri = URI.create("http://localhost:8765/api/auth/login");
        HttpCookie session = new HttpCookie("session", "abc");
        session.setPath("/");
        HttpCookie expired = new HttpCookie("old", "x");
        // A max age of 0 means the cookie has already expired and must not come back.
        expired.setMaxAge(0);
        // Each add uses a new store instance, so a cookie is only seen later if it was persisted.
        new PersistentCookieStore(app).add(uri, session);
        new PersistentCookieStore(app).add(uri, expired);

        PersistentCookieStore restarted = new PersistentCookieStore(app);
        // A different path on the same host still matches the session cookie with path "/", and
        // the expired one is absent.
        List<HttpCookie> cookies = restarted.get(URI.create("http://localhost:8765/api/user"));
        assertEquals(1, cookies.size());
        assertEquals("abc", cookies.get(0).getValue());

        restarted.removeAll();
        // A new instance must find nothing, so removeAll clears the persisted cookies too.
        assertTrue(new PersistentCookieStore(app).getCookies().isEmpty());
    }

    @Test
    public void vendorNeedsItsNameAndItsDevice() throws Exception {
        // With no vendor metadata in the manifest, the default vendor is chosen.
        assertEquals(Vendor.DEFAULT, Vendor.from(app));

        ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0);
        info.metaData = new Bundle();
        info.metaData.putString("net.obretro.vendor.name", "videostrong");
        shadowOf(app.getPackageManager()).installPackage(packageOf(info));
        // The vendor name alone is not enough, because its device check still fails.
        assertEquals(Vendor.DEFAULT, Vendor.from(app));

        ShadowSystemProperties.override("ro.vidon.platform", "BBoys");
        // With the platform property set, the device check passes and the named vendor is chosen.
        assertEquals(Vendor.VIDEOSTRONG, Vendor.from(app));
    }

    /**
     * Wraps the edited ApplicationInfo in a PackageInfo so the shadow package manager can install
     * it, carrying the metadata that Vendor.from reads.
     */
    private static android.content.pm.PackageInfo packageOf(ApplicationInfo info) {
        android.content.pm.PackageInfo pkg = new android.content.pm.PackageInfo();
        pkg.packageName = info.packageName;
        pkg.applicationInfo = info;
        return pkg;
    }
}

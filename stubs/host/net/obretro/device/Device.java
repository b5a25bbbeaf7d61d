package net.obretro.device;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.RecordingCanvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.server.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the TV device the app runs on, on top of Robolectric (the host here). It does what
 * Android does and Robolectric doesn't: runs the services the app starts, starts the activities the
 * app starts and hands their results back when they finish, moves focus on D-pad keys as a TV does,
 * and shows the current screen as text. Tests drive the app through it; {@link DeviceMain} reads
 * remote-control keys on standard input.
 */
public class Device {

    /** An activity on the back stack, with the request that started it. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<>();
    private CharSequence lastToast;
    private NetworkInfo network;
    private boolean opened;
    private Intent pickedAccount;
    private final List<Intent> suggestions = new ArrayList<>();

    static {
        // A TV shows the windows of the activities it starts: they draw, so what waits for the
        // next frame (transitions) runs. Robolectric marks windows hidden unless told.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
    }

    public Device() {
        // Robolectric keeps static state from one test's process into the next: the canvases the
        // last one pooled would draw on native objects that are gone.
        Object canvases = ReflectionHelpers.getStaticField(RecordingCanvas.class, "sPool");
        while (ReflectionHelpers.callInstanceMethod(canvases, "acquire") != null) {
            continue;
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0f1e2d3c4b5a6978");
        // Android creates the app's content providers on its main thread as the process starts;
        // Robolectric would create one on the thread that first asks it.
        try {
            ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
                app.getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the API server stand-in and the app's launcher activity, as the TV's home screen does.
     */
    public static Device start() {
        ApiServer.start();
        Device device = new Device();
        device.launch(device.launcherIntent());
        return device;
    }

    /**
     * Starts as the promo vendor's box: the vendor's marker package names it in its meta-data and
     * the platform property is the box's. The app reads its vendor when its process starts, so it
     * starts afresh on this box.
     */
    public static Device startAsPromoBox() {
        PackageInfo marker = new PackageInfo();
        marker.packageName = "net.obretro.vendor";
        marker.applicationInfo = new ApplicationInfo();
        marker.applicationInfo.packageName = marker.packageName;
        marker.applicationInfo.metaData = new Bundle();
        marker.applicationInfo.metaData.putString("net.obretro.vendor.name", "videostrong");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(marker);
        ShadowSystemProperties.override("ro.vidon.platform", "bboys");
        app.onCreate();
        return start();
    }

    private Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        return main.setClassName(app, found.get(0).activityInfo.name);
    }

    /** Starts an activity on top of the current one, as another app would. */
    public Device launch(Intent intent) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        open(intent, -1);
        settle();
        return this;
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Presses a remote-control key: up, down, left, right, enter or back. */
    public Device key(String name) {
        int code = keyCode(name);
        Activity activity = current();
        if (activity != null) {
            View decor = activity.getWindow().getDecorView();
            if (decor.findFocus() == null) {
                decor.requestFocus();
            }
            boolean used = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            used |= activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            if (!used && code == KeyEvent.KEYCODE_SEARCH) {
                // What the window does with a search key nobody handled.
                activity.onSearchRequested();
            }
            View focused = decor.findFocus();
            int direction = direction(code);
            if (!used && focused != null && direction != 0) {
                // What ViewRootImpl does with an arrow key nobody handled.
                View next = focused.focusSearch(direction);
                if (next != null) {
                    next.requestFocus(direction);
                }
            }
        }
        settle();
        return this;
    }

    /** Types text into the focused field and confirms it, as a TV's keyboard does. */
    public Device text(String words) {
        View focused = current().getWindow().getDecorView().findFocus();
        if (focused instanceof EditText) {
            EditText field = (EditText) focused;
            field.setText(words);
            int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
            field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
        }
        settle();
        return this;
    }

    /**
     * Lets time pass, as a user waiting would: the clock moves on, due alarms go off, and the app's
     * background threads get their share of real time.
     */
    public Device waitFor(long millis) {
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            fireAlarms();
            settle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return this;
    }

    /**
     * Has the system's account picker, when the app next opens it, answer with this Google account
     * and an ID token for it (a JWT naming the account, with a filler for its signature); unasked,
     * the picker is cancelled.
     */
    public Device pickAccount(String name) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String token = base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(("{\"email\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8)) + ".device";
        pickedAccount = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google")
                .putExtra(AccountManager.KEY_AUTHTOKEN, token);
        return this;
    }

    /** Cuts the device from the network, or joins it again. */
    public Device network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) {
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(connected ? network : null);
        return this;
    }

    /** The device has booted: BOOT_COMPLETED goes to the receivers that ask for it. */
    public Device boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        return settle();
    }

    /** The user picks another language in the system settings. */
    public Device locale(String tag) {
        Locale locale = Locale.forLanguageTag(tag);
        Locale.setDefault(locale);
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocale(locale);
        app.getResources().updateConfiguration(config, app.getResources().getDisplayMetrics());
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        return settle();
    }

    /** The notifications the app has posted, as the home screen shows them. */
    public List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** Chooses a posted notification. */
    public Device openNotification(int index) {
        try {
            notifications().get(index).contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        return settle();
    }

    /**
     * The TV's global search: asks the suggestion provider that the app's searchable activity names
     * (its searchable.xml) for the words, with that file's selection and from a thread of its own,
     * as the system does. Returns the suggestions' texts; each is kept, as the intent that opens it,
     * for {@link #openSuggestion}.
     */
    public List<String> suggest(String words) {
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName());
        ActivityInfo searchable = app.getPackageManager().queryIntentActivities(search, PackageManager.GET_META_DATA).get(0).activityInfo;
        String authority = null;
        String selection = null;
        try (XmlResourceParser xml = searchable.loadXmlMetaData(app.getPackageManager(), "android.app.searchable")) {
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.getEventType() == XmlPullParser.START_TAG && xml.getName().equals("searchable")) {
                    authority = xml.getAttributeValue(ANDROID, "searchSuggestAuthority");
                    selection = xml.getAttributeValue(ANDROID, "searchSuggestSelection");
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException(e);
        }
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendEncodedPath(SearchManager.SUGGEST_URI_PATH_QUERY).build();
        String where = selection;
        FutureTask<Cursor> query = new FutureTask<>(() -> app.getContentResolver().query(uri, null, where, new String[]{words}, null));
        new Thread(query).start();
        while (!query.isDone()) {
            waitFor(100);
        }
        suggestions.clear();
        List<String> texts = new ArrayList<>();
        try (Cursor cursor = query.get()) {
            while (cursor.moveToNext()) {
                texts.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " - "
                        + cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
                suggestions.add(new Intent(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)),
                        Uri.parse(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA))))
                        .setComponent(new ComponentName(searchable.packageName, searchable.name)));
            }
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
        return texts;
    }

    /** Chooses a suggestion of the last global search: its intent goes to the searchable activity. */
    public Device openSuggestion(int index) {
        return launch(suggestions.get(index));
    }

    private void fireAlarms() {
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            long now = alarm.getType() <= AlarmManager.RTC ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= now) {
                manager.cancel(alarm.operation);
                if (alarm.getIntervalMs() > 0) {
                    manager.setRepeating(alarm.getType(), alarm.getTriggerAtMs() + alarm.getIntervalMs(),
                            alarm.getIntervalMs(), alarm.operation);
                }
                try {
                    alarm.operation.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Runs what is due: the main thread's tasks, the services started, the activities started and
     * finished, until nothing is left to do.
     */
    public Device settle() {
        boolean busy = true;
        for (int round = 0; busy && round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = runServices() | startActivities() | finishActivities();
            if (!busy && opened) {
                // A screen that just opened gets the moment its transitions take, while the
                // app's own threads (image loads that start a transition) go on.
                opened = false;
                busy = true;
                waitFor(1000);
            }
        }
        return this;
    }

    private boolean runServices() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
            if (service.get() instanceof IntentService) {
                // Its worker thread's work, done in turn: the results reach the main thread as
                // they would.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service.get(), intent);
                service.destroy();
            } else {
                service.startCommand(0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private boolean startActivities() {
        // Robolectric hands the latest first; they open in the order they were started.
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            started.add(0, next);
        }
        for (ShadowActivity.IntentForResult next : started) {
            start(next);
        }
        return !started.isEmpty();
    }

    private void start(ShadowActivity.IntentForResult started) {
        Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top != null && started.intent.filterEquals(AccountManager.newChooseAccountIntent(
                null, null, null, null, null, null, null))) {
            // The system's account picker answers at once with the account asked for.
            shadowOf(top.controller.get()).receiveResult(started.intent,
                    pickedAccount == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, pickedAccount);
            pickedAccount = null;
            return;
        }
        if (started.intent.getComponent() == null) {
            if (app.getPackageManager().resolveActivity(started.intent, 0) == null) {
                // Nothing on this device answers it (a system screen): the request is declined.
                if (top != null && started.requestCode >= 0) {
                    shadowOf(top.controller.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
                }
                return;
            }
            started.intent.setComponent(started.intent.resolveActivity(app.getPackageManager()));
        }
        if (top != null) {
            top.controller.pause();
        }
        open(started.intent, started.requestCode);
        if (top != null) {
            top.controller.stop();
        }
    }

    private void open(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(new Entry(controller, intent, requestCode));
            opened = true;
            controller.setup();
            controller.visible();
            controller.get().getWindow().getDecorView().requestFocus();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean finishActivities() {
        Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top == null || !top.controller.get().isFinishing()) {
            return false;
        }
        stack.remove(stack.size() - 1);
        ShadowActivity finished = shadowOf(top.controller.get());
        top.controller.pause().stop().destroy();
        if (!stack.isEmpty()) {
            Entry caller = stack.get(stack.size() - 1);
            if (top.requestCode >= 0) {
                shadowOf(caller.controller.get()).receiveResult(top.intent, finished.getResultCode(), finished.getResultIntent());
            }
            caller.controller.restart().resume();
            caller.controller.get().getWindow().getDecorView().requestFocus();
        }
        return true;
    }

    /**
     * The current screen as text: the activity, then each visible text, the focused one marked
     * with '>'.
     */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity activity = current();
        out.append("== ").append(activity == null ? "(home)" : activity.getClass().getSimpleName()).append('\n');
        if (activity != null) {
            View decor = activity.getWindow().getDecorView();
            dump(decor, decor.findFocus(), false, out);
        }
        for (Notification notification : notifications()) {
            out.append("notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" - ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            out.append("toast: ").append(toast).append('\n');
            lastToast = toast;
        }
        return out.toString();
    }

    private static void dump(View view, View focus, boolean focused, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        focused |= view == focus;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(focused ? "> " : "  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof TextView && ((TextView) view).getError() != null) {
            // A field's error, as the field shows it under its text.
            out.append("! ").append(((TextView) view).getError()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), focus, focused, out);
            }
        }
    }

    /** A request as the app makes it. */
    public interface Call {
        void make(RequestManager manager);
    }

    /** What the server answers the app's own request, for a test to hold against the screen. */
    public Parcelable answer(Call call) {
        final Parcelable[] answer = new Parcelable[1];
        call.make(RequestManager.create(app, new RequestCallback() {
            @Override
            public void onReceive(DataType dataType, Parcelable data) {
                answer[0] = data;
            }
        }));
        settle();
        return answer[0];
    }

    /** Presses the key until the given text is the focused one. */
    public Device move(String key, String text) {
        for (int i = 0; i < 15 && !shows("> " + text + "\n"); i++) {
            key(key);
        }
        if (!shows("> " + text + "\n")) {
            throw new IllegalStateException("'" + key + "' does not reach " + text + ":\n" + screen());
        }
        return this;
    }

    /** Whether some visible text on the screen contains the given words. */
    public boolean shows(String words) {
        return screen().contains(words);
    }

    private static int keyCode(String name) {
        switch (name) {
            case "up": return KeyEvent.KEYCODE_DPAD_UP;
            case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "enter": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "back": return KeyEvent.KEYCODE_BACK;
            case "search": return KeyEvent.KEYCODE_SEARCH;
            default: throw new IllegalArgumentException("no such key: " + name);
        }
    }

    private static int direction(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: return View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return View.FOCUS_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return View.FOCUS_RIGHT;
            default: return 0;
        }
    }
}

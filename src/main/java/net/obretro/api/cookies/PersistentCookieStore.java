/*
 * Persists HTTP cookies in a private SharedPreferences file so they outlast the process, while an
 * in-memory CookieStore does all URI matching. Every public method is synchronized and keeps three
 * copies in step: the in-memory store, the entries map and the preferences, where each key comes
 * from keyOf and each value is one Entry as JSON. The constructor reloads saved entries into both
 * the map and the store, skipping unreadable or expired ones. Each read first deletes the saved
 * copies of expired cookies.
 */
package net.obretro.api.cookies;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.obretro.utils.Ln;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cookie store that keeps its cookies in SharedPreferences, so the session survives a restart.
 * Matching is left to an in-memory store; this class mirrors each cookie with its URI and
 * absolute expiry into one preference entry. Session cookies (no max-age) are kept until removed.
 * Expired cookies are dropped on load and on every read.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String TAG = PersistentCookieStore.class.getSimpleName();
    private static final String PREFS_NAME = "net.obretro.api.cookies";

    private final SharedPreferences prefs;
    /**
     * Answers every lookup; the map and preferences only mirror it so the cookies can be rebuilt
     * on the next start.
     */
    private final CookieStore store = new CookieManager().getCookieStore();
    /**
     * Persisted cookies by name, domain and path, the fields HttpCookie.equals compares.
     */
    private final Map<String, Entry> entries = new HashMap<>();

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // load must run after prefs is set, since it reads and edits that file.
        load();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        String key = keyOf(cookie);
        // A max-age of 0 is a server's deletion, so the saved copy is removed instead of
        // rewritten; the in-memory store still receives the cookie above.
        if (cookie.getMaxAge() == 0) {
            entries.remove(key);
            prefs.edit().remove(key).apply();
        } else {
            // Entry fixes the absolute expiry now, from the max-age, so the cookie can later be
            // restored with the right time left.
            Entry entry = new Entry(uri, cookie);
            entries.put(key, entry);
            // apply writes in the background, but the map is already current, so a read right
            // after sees the change.
            prefs.edit().putString(key, entry.toJson()).apply();
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        // Only purges persisted copies; the returned list comes straight from the in-memory store.
        dropExpired();
        return store.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        dropExpired();
        return store.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        dropExpired();
        return store.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        String key = keyOf(cookie);
        // The saved copy is deleted only when one was tracked, so removing an unknown cookie
        // writes nothing to the preferences.
        if (entries.remove(key) != null) {
            prefs.edit().remove(key).apply();
        }
        return store.remove(uri, cookie);
    }

    @Override
    public synchronized boolean removeAll() {
        entries.clear();
        // clear() empties the whole preferences file, which holds only cookie entries.
        prefs.edit().clear().apply();
        return store.removeAll();
    }

    private void load() {
        SharedPreferences.Editor editor = prefs.edit();
        // Each value should be Entry JSON; String.valueOf turns a non-string value into text that
        // fails to parse and is dropped.
        for (Map.Entry<String, ?> pref : prefs.getAll().entrySet()) {
            Entry entry = null;
            try {
                entry = Entry.fromJson(String.valueOf(pref.getValue()));
            } catch (JSONException e) {
                Ln.e(TAG, "Dropping unreadable cookie " + pref.getKey(), e);
            }
            // Unreadable and expired entries are removed in one batch applied below; live ones go
            // into both the map and the store, under the key they were saved with.
            if (entry == null || entry.cookie.hasExpired()) {
                editor.remove(pref.getKey());
            } else {
                entries.put(pref.getKey(), entry);
                store.add(entry.uri, entry.cookie);
            }
        }
        editor.apply();
    }

    private void dropExpired() {
        SharedPreferences.Editor editor = null;
        // Iterator.remove deletes from the map while walking it; the editor is made lazily, so a
        // pass with nothing expired writes nothing.
        Iterator<Map.Entry<String, Entry>> iterator = entries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Entry> next = iterator.next();
            if (next.getValue().cookie.hasExpired()) {
                iterator.remove();
                editor = editor == null ? prefs.edit() : editor;
                editor.remove(next.getKey());
            }
        }
        if (editor != null) {
            editor.apply();
        }
    }

    private static String keyOf(HttpCookie cookie) {
        // The name is lowercased because HttpCookie.equals ignores its case, so cookies that
        // equals treats as one share a key; a missing domain or path becomes the text null, e.g.
        // SID with path / and no domain gives sid|null|/.
        return cookie.getName().toLowerCase() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    private static final class Entry {
        final URI uri;
        final HttpCookie cookie;
        /**
         * Absolute expiry in ms, or -1 for a session cookie.
         */
        final long expiry;

        Entry(URI uri, HttpCookie cookie) {
            this.uri = uri;
            this.cookie = cookie;
            // Max-age is in seconds: 3600 set now gives an expiry 3,600,000 ms ahead; a negative
            // max-age is stored as -1.
            this.expiry = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000;
        }

        String toJson() {
            try {
                return new JSONObject()
                        .put("uri", uri == null ? "" : uri.toString())
                        .put("name", cookie.getName())
                        .put("value", cookie.getValue())
                        .put("domain", cookie.getDomain())
                        .put("path", cookie.getPath())
                        .put("expiry", expiry)
                        .put("secure", cookie.getSecure())
                        .put("http_only", cookie.isHttpOnly())
                        .put("version", cookie.getVersion())
                        .toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The max-age is rebuilt from the stored expiry, so a cookie past it comes back expired.
         */
        static Entry fromJson(String json) throws JSONException {
            JSONObject in = new JSONObject(json);
            // name is required, so JSON without it throws JSONException and load drops the entry;
            // the other fields fall back to defaults.
            HttpCookie cookie = new HttpCookie(in.getString("name"), in.optString("value"));
            cookie.setDomain(in.optString("domain", null));
            cookie.setPath(in.optString("path", null));
            cookie.setSecure(in.optBoolean("secure"));
            cookie.setHttpOnly(in.optBoolean("http_only"));
            cookie.setVersion(in.optInt("version"));
            // A missing expiry reads as -1 and restores a session cookie.
            long expiry = in.optLong("expiry", -1);
            // Rounded up, so a cookie with time left is not restored with max-age 0 (expired).
            long left = expiry - System.currentTimeMillis();
            // Example: 1,500 ms left gives (1500 + 999) / 1000 = 2 s and 1 ms gives 1 s, while a
            // past expiry gives 0, which hasExpired reports, so load drops it. The new max-age
            // counts from now, since the cookie was just created.
            cookie.setMaxAge(expiry < 0 ? -1 : (left <= 0 ? 0 : (left + 999) / 1000));
            String uri = in.optString("uri");
            // The empty uri that toJson writes for a null one comes back as null; the new Entry
            // recomputes expiry from the rebuilt max-age, matching the stored one up to the
            // rounding.
            return new Entry(uri.isEmpty() ? null : URI.create(uri), cookie);
        }
    }
}

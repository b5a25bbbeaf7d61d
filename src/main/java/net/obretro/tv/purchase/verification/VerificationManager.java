/*
 * Keeps the process-wide list of pending transactions in memory and mirrors it to a file named
 * tdata in the app's files directory, stored as Base64 text of a JSON array. init must run before
 * get, which otherwise throws. The constructor loads an existing file or creates an empty one.
 * Each add, remove, cleanUp and removeCompleted call changes the in-memory list and then rewrites
 * the whole file, and lookups filter by user id and video id.
 */
package net.obretro.tv.purchase.verification;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.obretro.model.User;
import net.obretro.purchase.googleplay.util.Base64;
import net.obretro.utils.IOUtils;
import net.obretro.utils.Ln;

import org.json.JSONArray;
import org.json.JSONException;

public class VerificationManager {
    private static final String LOG_TAG = VerificationManager.class.getSimpleName();
    private static VerificationManager manager;
    /**
     * Uses for synchronize operations with data set
     */
    private final List<Transaction> values = new CopyOnWriteArrayList<>();
    private final File file;

    private VerificationManager(File file) throws IOException, JSONException {
        Ln.setLogLevelFor(Log.DEBUG, LOG_TAG);
        this.file = file;
        if (!this.file.exists()) {
            boolean result = this.file.createNewFile();
            Ln.d(LOG_TAG, result ? "Backed file was successfully created" : "Backed file has not been created");
        } else {
            load();
        }
    }

    /**
     * A second call throws. If the file cannot be created or parsed, the error is only logged and
     * manager stays null, so get throws IllegalStateException until init succeeds.
     */
    public static void init(@NonNull Context context) {
        if (manager != null) {
            throw new IllegalStateException("already initialized");
        }

        try {
            File file = new File(context.getFilesDir(), "tdata");
            manager = new VerificationManager(file);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not instantiate", e);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Could not instantiate", e);
        }
    }

    public synchronized static VerificationManager get() {
        if (manager == null) {
            throw new IllegalStateException("Hasn't been initialized");
        }
        return manager;
    }

    /**
     * An empty file means no transactions; otherwise the content is Base64-decoded and each
     * element of the JSON array becomes a Transaction.
     */
    private synchronized void load() throws IOException, JSONException {
        String content = IOUtils.asString(new FileInputStream(file), "UTF-8");
        if (!content.isEmpty()) {
            JSONArray hist = new JSONArray(new String(Base64.decodeBase64(content.getBytes())));
            for (int i = 0; i < hist.length(); i++) {
                values.add(Transaction.fromJson(hist.getJSONObject(i)));
            }
        }
    }

    private synchronized void save() throws IOException {
        FileOutputStream fos = null;
        try {
            // Opening the stream truncates the file, so every save writes the complete list.
            fos = new FileOutputStream(file);

            JSONArray hist = new JSONArray();
            for (Transaction transaction : values) {
                hist.put(transaction.toJson());
            }

            fos.write(Base64.encodeBase64(hist.toString().getBytes()));
        } finally {
            if (fos != null) {
                fos.flush();
                fos.close();
            }
        }
    }

    public List<Transaction> getPendingTransactionsFor(User user, int videoId) {
        List<Transaction> result = new ArrayList<>();
        // A missing user gives id -1, which fails the userId > 0 check and yields an empty list. A
        // negative videoId becomes 0, which matches every video. With videoId 42 only transactions
        // stored with 42 match, so subscription entries kept at 0 are left out.
        int userId = user != null ? user.getId() : -1;
        int targetVideoId = videoId < 0 ? 0 : videoId;
        Ln.d(LOG_TAG, "Request pending transaction for user [%s] and video [%s]", userId, videoId);
        if (userId > 0) {
            for (Transaction t : values) {
                if (userId == t.getInt("user", -1)
                        && (targetVideoId == 0 || targetVideoId == t.getInt("videoId", 0))) {
                    result.add(t);
                }
            }
        }
        Ln.d(LOG_TAG, "\tFound %s", result.size());
        return result;
    }

    public void add(Transaction t) {
        Ln.d(LOG_TAG, "Add transaction: " + t);
        try {
            // The transaction stays in memory even when saving fails, so memory and file can
            // differ until the next successful save.
            values.add(t);
            save();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could no add item.", e);
        }
        Ln.d(LOG_TAG, "\tqueued: " + values.size());
    }

    public void remove(Transaction t) {
        Ln.d(LOG_TAG, "Remove transaction: " + t);
        // Transaction does not override equals, so only the exact instance held in values is
        // removed; instances returned by getPendingTransactionsFor are those same objects.
        values.remove(t);
        try {
            save();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could no remove item.", e);
        }
        Ln.d(LOG_TAG, "\tqueued: " + values.size());
    }

    public void cleanUp() {
        try {
            values.clear();
            save();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not clean up.", e);
        }
    }

    /**
     * Removes everything that the user and video filter matches, whether it was verified or not,
     * then rewrites the file once.
     */
    public void removeCompleted(User owner, int videoId) {
        List<Transaction> completed = getPendingTransactionsFor(owner, videoId);
        Ln.d(LOG_TAG, "Values: " + values.size());
        Ln.d(LOG_TAG, "Removed completed transactions: " + completed.size());
        values.removeAll(completed);
        Ln.d(LOG_TAG, "Values: " + values.size());
        try {
            save();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not remove items.", e);
        }
    }
}

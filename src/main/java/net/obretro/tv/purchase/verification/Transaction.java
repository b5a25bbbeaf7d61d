/*
 * Wraps a JSONObject as a key-value record of one store payment awaiting server verification,
 * which VerificationManager persists and VerificationFragment reads back by key. create seeds the
 * type name and a videoId of 0, and add chains further fields. toJson hands out the backing object
 * itself, so later add calls show up in it.
 */
package net.obretro.tv.purchase.verification;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class Transaction {

    public enum Type {
        GooglePurchase,
        GoogleSubscription,
        SamsungPurchase,
        SamsungSubscription
    }

    private static final String LOG_TAG = Transaction.class.getName();

    private final JSONObject data;

    private Transaction() {
        this.data = new JSONObject();
    }

    private Transaction(JSONObject data) {
        this.data = data;
    }

    public static Transaction create(Type type) {
        Transaction t = new Transaction();
        try {
            t.data.put("type", type.toString());
            t.data.put("videoId", 0);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
        return t;
    }

    public Transaction add(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
        return this;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defValue) {
        return data.optString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return data.optInt(key, defValue);
    }

    /**
     * optDouble gives NaN for a missing or non-numeric key.
     */
    public double getDouble(String key) {
        return data.optDouble(key);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when the stored name is missing or unknown, as
     * it is for a transaction built from malformed JSON.
     */
    public Type type() {
        return Type.valueOf(data.optString("type"));
    }

    public static Transaction fromJson(JSONObject json) {
        return new Transaction(json);
    }

    /**
     * Malformed JSON yields an empty transaction rather than an exception; that transaction has no
     * type and no videoId.
     */
    public static Transaction fromJson(String json) {
        Transaction result;
        try {
            result = Transaction.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            result = new Transaction();
        }
        return result;
    }

    public JSONObject toJson() {
        return data;
    }

    @Override
    public String toString() {
        return data.toString();
    }
}

/*
 * Extends the Parcelable creator with a JSON factory, letting one CREATOR build models from either
 * source.
 */
package net.obretro.model;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonCreator<T> extends Parcelable.Creator<T> {
    T createFromJson(JSONObject in) throws JSONException;
}

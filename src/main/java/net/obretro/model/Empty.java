/*
 * Represents a payload with no fields. Every creator path, whether from a Parcel, JSON or a
 * string, ignores its input and returns a new instance.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Empty implements Parcelable {
    public static final JsonCreator<Empty> CREATOR = new JsonCreator<Empty>() {
        @Override
        public Empty createFromParcel(Parcel in) {
            return new Empty();
        }

        @Override
        public Empty[] newArray(int size) {
            return new Empty[size];
        }

        @Override
        public Empty createFromJson(JSONObject in) throws JSONException {
            return new Empty();
        }
    };

    /**
     * Creator for string input; the string passed to createFromString is never read.
     */
    public static final StringCreator<Empty> STRING_CREATOR = new StringCreator<Empty>() {
        @Override
        public Empty createFromParcel(Parcel in) {
            return new Empty();
        }

        @Override
        public Empty[] newArray(int size) {
            return new Empty[size];
        }

        @Override
        public Empty createFromString(String in) {
            return new Empty();
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, which matches createFromParcel reading nothing. Any field written here would
     * also have to be read there in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}

/*
 * Wraps one promo code so it can be parsed from JSON or passed in a Parcel; the parcel holds only
 * the code string.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Promo code, either offered by the server or typed in by the user.
 */
public class Promo implements Parcelable {

    public static final JsonCreator<Promo> CREATOR = new JsonCreator<Promo>() {
        @Override
        public Promo createFromParcel(Parcel in) {
            // The parcel carries only the code, so it goes straight to the String constructor.
            return new Promo(in.readString());
        }

        @Override
        public Promo[] newArray(int size) {
            return new Promo[size];
        }

        @Override
        public Promo createFromJson(JSONObject in) throws JSONException {
            return new Promo(in);
        }
    };

    private final String code;

    /**
     * The code is kept as given, null included, and written to the parcel as is.
     */
    public Promo(String code) {
        this.code = code;
    }

    /**
     * A missing "code" gives "".
     */
    public Promo(JSONObject in) throws JSONException {
        this.code = in.optString("code");
    }

    public String getCode() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
    }
}

/*
 * Holds support contact details, an email and a list of phone numbers, built from JSON or a Parcel
 * through CREATOR. Callers test hasEmail or hasPhone before reading, since getPhone exposes only
 * the first number.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportInfo implements Parcelable {

    public static final JsonCreator<SupportInfo> CREATOR = new JsonCreator<SupportInfo>() {
        @Override
        public SupportInfo createFromParcel(Parcel in) {
            return new SupportInfo(in);
        }

        @Override
        public SupportInfo[] newArray(int size) {
            return new SupportInfo[size];
        }

        @Override
        public SupportInfo createFromJson(JSONObject in) throws JSONException {
            return new SupportInfo(in);
        }
    };

    private final String email;
    private final String[] phones;

    /**
     * Both keys are optional. A missing email becomes an empty string, and the phones array is
     * converted by ModelUtils.asStringArray.
     */
    public SupportInfo(JSONObject in) throws JSONException {
        this.email = in.optString("email");
        this.phones = ModelUtils.asStringArray(in.optJSONArray("phones"));
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns only the first number, or null when the array is empty; for ["a", "b"] it returns
     * "a".
     */
    public String getPhone() {
        return phones.length > 0 ? phones[0] : null;
    }

    /**
     * A missing email key yields an empty string from optString, which this method treats as no
     * email.
     */
    public boolean hasEmail() {
        return !TextUtils.isEmpty(email);
    }

    public boolean hasPhone() {
        return phones.length > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the email, then the phones, matching writeToParcel.
     */
    private SupportInfo(Parcel in) {
        this.email = in.readString();
        this.phones = in.createStringArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.email);
        dest.writeStringArray(this.phones);
    }
}

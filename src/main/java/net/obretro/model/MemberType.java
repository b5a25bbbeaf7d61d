/*
 * Immutable pair of a type code and a display title, built from JSON, a Parcel or direct values.
 * Both fields are compared in equals and mixed into the hash.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberType implements Parcelable {

    public static final JsonCreator<MemberType> CREATOR = new JsonCreator<MemberType>() {
        public MemberType createFromParcel(Parcel in) {
            return new MemberType(in);
        }

        public MemberType[] newArray(int size) {
            return new MemberType[size];
        }

        @Override
        public MemberType createFromJson(JSONObject in) throws JSONException {
            return new MemberType(in);
        }
    };

    /**
     * Private, so parcels are read only through CREATOR.
     */
    private MemberType(Parcel in) {
        // Read in the same order as written
        this.type = in.readString();
        this.title = in.readString();
    }

    public MemberType(JSONObject in) throws JSONException {
        // Both keys are required; if either is missing, the constructor throws JSONException.
        this.type = in.getString("type");
        this.title = in.getString("title");
    }

    public MemberType(final String type, final String title) {
        this.type = type;
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(title);
    }

    /**
     * Holds the same value as Member.TYPE_ROLE.
     */
    public static final String ROLE="ROLE";

    public final String type;
    public final String title;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MemberType)) return false;

        MemberType that = (MemberType) o;

        if (!title.equals(that.title)) return false;
        if (!type.equals(that.type)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Takes the type hash times 31 plus the title hash, covering the same fields that equals
        // compares.
        int result = type.hashCode();
        result = 31 * result + title.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Joins both fields; for example, type ROLE and title X give "type = ROLE, title = X".
        return "type = " + type + ", title = " + title;
    }
}

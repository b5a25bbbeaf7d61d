/*
 * Holds a list of Subscription values read from either a Parcel or the "subscriptions" array of a
 * JSON object, and writes the same list back to a Parcel. Equality, hash and text form all depend
 * on that list alone.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DtoObject implements Parcelable {

    /**
     * Serves both Android parceling and JSON parsing, so lists of this type can be built through
     * ModelUtils.parseList.
     */
    public static final JsonCreator<DtoObject> CREATOR = new JsonCreator<DtoObject>() {
        @Override
        public DtoObject createFromParcel(Parcel in) {
            return new DtoObject(in);
        }

        @Override
        public DtoObject[] newArray(int size) {
            return new DtoObject[size];
        }

        @Override
        public DtoObject createFromJson(JSONObject in) throws JSONException {
            return new DtoObject(in);
        }
    };

    public final ArrayList<Subscription> subscriptions = new ArrayList<>();

    public DtoObject(Parcel in) {
        in.readTypedList(subscriptions, Subscription.CREATOR);
    }

    public DtoObject(JSONObject json) throws JSONException {
        // A missing or empty "subscriptions" array leaves the list empty rather than throwing.
        ModelUtils.parseList(json.optJSONArray("subscriptions"), subscriptions, Subscription.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(subscriptions);
    }

    @Override
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass is never equal to a DtoObject.
        if (o == null || getClass() != o.getClass()) return false;

        DtoObject dtoObject = (DtoObject) o;

        return subscriptions.equals(dtoObject.subscriptions);
    }

    @Override
    public int hashCode() {
        // Hashes the same list that equals compares, so equal objects get equal hashes.
        return subscriptions.hashCode() * 31;
    }

    @Override
    public String toString() {
        return "DtoObject{" +
                "subscriptions=" + subscriptions +
                '}';
    }
}

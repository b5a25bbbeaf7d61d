/*
 * Describes a transactional offer: expiry and period numbers plus the subscriptions attached to
 * it. It is read from JSON or a Parcel and written back to a Parcel. equals and hashCode cover all
 * three fields, so two offers match only when both numbers and the whole subscription list are
 * equal.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TvodObject implements Parcelable {

    public final int expires;
    public final int period;
    public final ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();

    public TvodObject(Parcel in) {
        this.expires = in.readInt();
        this.period = in.readInt();

        // Read order must match writeToParcel: expires, then period, then the list.
        in.readTypedList(subscriptions, Subscription.CREATOR);
    }

    public TvodObject(JSONObject in) throws JSONException {
        // A missing key gives -1, which lets callers tell an absent value from 0. A present but
        // non-numeric value makes getInt throw JSONException.
        this.expires = in.has("expires")? in.getInt("expires") : -1;
        this.period = in.has("period")? in.getInt("period") : -1;

        ModelUtils.parseList(in.optJSONArray("subscriptions"), subscriptions, Subscription.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.expires);
        dest.writeInt(this.period);

        dest.writeTypedList(this.subscriptions);
    }

    public static final JsonCreator<TvodObject> CREATOR = new JsonCreator<TvodObject>() {
        @Override
        public TvodObject createFromParcel(Parcel in) {
            return new TvodObject(in);
        }

        @Override
        public TvodObject[] newArray(int size) {
            return new TvodObject[size];
        }

        @Override
        public TvodObject createFromJson(JSONObject in) throws JSONException {
            return new TvodObject(in);
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TvodObject that = (TvodObject) o;

        if (expires != that.expires) return false;
        if (period != that.period) return false;
        // The list's equals compares the subscriptions element by element, in order.
        if (subscriptions != null ? !subscriptions.equals(that.subscriptions) : that.subscriptions != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = expires;
        // Uses the usual 31-multiplier combination. For example, expires 10, period 30 and an
        // empty list (hash 1) give (10*31+30)*31+1 = 10541.
        result = 31 * result + period;
        result = 31 * result + (subscriptions != null ? subscriptions.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TvodObject{" +
                "expires=" + expires +
                ", period=" + period +
                ", subscriptions=" + subscriptions +
                '}';
    }
}

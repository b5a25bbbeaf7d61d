/*
 * Wraps a server reply that holds a result status and a list of subscriptions, built from JSON or
 * a Parcel through CREATOR. Callers check isSuccess and read the list through an unmodifiable
 * view. The parcel carries the status first, then the typed list.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionList implements Parcelable {

    public static final JsonCreator<SubscriptionList> CREATOR = new JsonCreator<SubscriptionList>() {
        @Override
        public SubscriptionList createFromParcel(Parcel in) {
            return new SubscriptionList(in);
        }

        @Override
        public SubscriptionList[] newArray(int size) {
            return new SubscriptionList[size];
        }

        @Override
        public SubscriptionList createFromJson(JSONObject in) throws JSONException {
            return new SubscriptionList(in);
        }
    };

    private final String result;
    private final ArrayList<Subscription> subscriptions = new ArrayList<>();

    public SubscriptionList(Parcel in) {
        super();
        this.result = in.readString();
        in.readTypedList(this.subscriptions, Subscription.CREATOR);
    }

    public SubscriptionList(JSONObject in) throws JSONException {
        super();
        // result is required, and a missing key throws JSONException. A missing data array instead
        // yields null for ModelUtils.parseList.
        this.result = in.getString("result");
        ModelUtils.parseList(in.optJSONArray("data"), this.subscriptions, Subscription.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.result);
        dest.writeTypedList(this.subscriptions);
    }

    /**
     * Returns a read-only view over the internal list, so callers cannot add or remove entries but
     * still see the same Subscription objects.
     */
    public List<Subscription> getSubscriptions() {
        return Collections.unmodifiableList(this.subscriptions);
    }

    /**
     * The match ignores case, so "OK" and "ok" both count as success; a null result returns false.
     */
    public boolean isSuccess() {
        return "ok".equalsIgnoreCase(this.result);
    }
}

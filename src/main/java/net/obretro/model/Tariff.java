/*
 * Holds one priced tariff of a subscription: its period, price, store product ids and an optional
 * quality. It is built from JSON or a Parcel through CREATOR, and Subscription uses that creator
 * to fill its tariff list. The Parcel read and write orders must match field by field.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Tariff implements Parcelable {

    public static final JsonCreator<Tariff> CREATOR = new JsonCreator<Tariff>() {
        @Override
        public Tariff createFromParcel(Parcel in) {
            return new Tariff(in);
        }

        @Override
        public Tariff[] newArray(int size) {
            return new Tariff[size];
        }

        @Override
        public Tariff createFromJson(JSONObject in) throws JSONException {
            return new Tariff(in);
        }
    };

    public final String id;
    public final String title;
    public final String description;
    public final int period;
    public final int price;
    public final String appProductId;
    public final String samsungAppProductId;
    public final Quality quality;

    /**
     * tariff_id, title, description, period and price are required and throw JSONException when
     * missing. The two product ids default to empty strings.
     */
    private Tariff(JSONObject in) throws JSONException {
        this.id = in.getString("tariff_id");
        this.title = in.getString("title");
        this.description = in.getString("description");
        this.period = in.getInt("period");
        this.price = in.getInt("price");
        this.appProductId = in.optString("app_product_id");
        this.samsungAppProductId = in.optString("samsung_product_id");
        // has() is checked first because getJSONObject throws on a missing key. The result is that
        // quality stays null when the key is absent.
        this.quality = in.has("quality") ? new Quality(in.getJSONObject("quality")) : null;
    }

    private Tariff(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.period = in.readInt();
        this.price = in.readInt();
        this.appProductId = in.readString();
        this.samsungAppProductId = in.readString();
        // readParcelable returns null when a null quality was written, so the optional field
        // survives the round trip.
        this.quality = in.readParcelable(Quality.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeInt(this.period);
        dest.writeInt(this.price);
        dest.writeString(this.appProductId);
        dest.writeString(this.samsungAppProductId);
        dest.writeParcelable(this.quality, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

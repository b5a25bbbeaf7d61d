/*
 * Holds one subscription offer, built from a JSON object or rebuilt from a Parcel, together with
 * its tariffs. The shared CREATOR picks the constructor for each source. writeToParcel and the
 * Parcel constructor must keep the same field order, with the tariff list last.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscription implements Parcelable {

    public static final JsonCreator<Subscription> CREATOR = new JsonCreator<Subscription>() {

        @Override
        public Subscription createFromParcel(Parcel in) {
            return new Subscription(in);
        }

        @Override
        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }

        @Override
        public Subscription createFromJson(JSONObject in) throws JSONException {
            return new Subscription(in);
        }
    };


    public final ArrayList<Tariff> tariffs = new ArrayList<>();

    public final int id;
    public final String title;
    public final String description;
    public final String currency;
    public final String currencyId;
    public final String expirationDate;
    public final boolean isBought;

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value.
     */
    private Subscription(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
        this.currency = in.readString();
        this.currencyId = in.readString();
        this.expirationDate = in.readString();
        // Booleans travel as ints: 1 for true and 0 for false. Any positive value reads back as
        // true.
        this.isBought = in.readInt() > 0;
        in.readTypedList(this.tariffs, Tariff.CREATOR);
    }

    /**
     * title and currency_id are required, and getString throws JSONException when either is
     * absent. The other keys fall back to 0, an empty string or false.
     */
    private Subscription(JSONObject json) throws JSONException {
        this.id = json.optInt("subscription_id");
        this.title = json.getString("title");
        this.description = json.optString("description");
        this.currency = json.optString("currency");
        this.currencyId = json.getString("currency_id");
        this.expirationDate = json.optString("expiration_date");
        this.isBought = json.optBoolean("is_bought");

        // optJSONArray yields null rather than throwing when tariffs is absent. That value goes to
        // ModelUtils.parseList with Tariff.CREATOR to fill the final list in place.
        ModelUtils.parseList(json.optJSONArray("tariffs"), this.tariffs, Tariff.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.currency);
        dest.writeString(this.currencyId);
        dest.writeString(this.expirationDate);
        // Written as 1 or 0 to match the > 0 check in the Parcel constructor.
        dest.writeInt(isBought ? 1 : 0);
        dest.writeTypedList(this.tariffs);
    }

    @Override
    public String toString() {
        return "Subscription{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", currency='" + currency + '\'' +
                ", currencyId='" + currencyId + '\'' +
                ", expirationDate='" + expirationDate + '\'' +
                ", tariffs=" + tariffs +
                ", isBought=" + isBought +
                '}';
    }
}

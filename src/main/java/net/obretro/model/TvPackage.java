/*
 * Describes a channel package: its title, texts, advertised channel count, optional purchase info
 * and the channels it contains. A package is built from JSON or a Parcel, or copied from another
 * package. hasChannel checks membership by channel id. The size field comes from channels_num and
 * is independent of how many channels were parsed.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TvPackage implements Parcelable {

    public static final JsonCreator<TvPackage> CREATOR = new JsonCreator<TvPackage>() {
        @Override
        public TvPackage createFromParcel(Parcel in) {
            return new TvPackage(in);
        }

        @Override
        public TvPackage[] newArray(int size) {
            return new TvPackage[size];
        }

        @Override
        public TvPackage createFromJson(JSONObject in) throws JSONException {
            return new TvPackage(in);
        }
    };

    private final int id;
    private final String title;
    private final String description;
    private final String promoPhrase;
    /**
     * Taken from channels_num, so it can differ from channels.size(), for instance when the
     * channels array is absent.
     */
    private final int size;
    private final List<TvChannel> channels = new ArrayList<>();
    private final PurchaseInfo purchaseInfo;

    /**
     * purchaseInfo is read before the channel list, matching the order in writeToParcel.
     */
    private TvPackage(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
        this.promoPhrase = in.readString();
        this.size = in.readInt();
        this.purchaseInfo = in.readParcelable(PurchaseInfo.class.getClassLoader());
        in.readTypedList(this.channels, TvChannel.CREATOR);
    }

    /**
     * Shallow copy: the new package gets its own list but shares the same TvChannel objects and
     * PurchaseInfo with the source. Later additions to one list do not appear in the other.
     */
    public TvPackage(TvPackage tvPackage) {
        this.id = tvPackage.id;
        this.title = tvPackage.title;
        this.description = tvPackage.description;
        this.promoPhrase = tvPackage.promoPhrase;
        this.size = tvPackage.size;
        this.purchaseInfo = tvPackage.purchaseInfo;
        channels.addAll(tvPackage.channels);
    }

    public TvPackage(JSONObject json) throws JSONException {
        // A missing id becomes -1. title and channels_num are required and throw JSONException
        // when absent.
        this.id = json.optInt("id", -1);
        this.title = json.getString("title");
        this.description = json.optString("description");
        this.promoPhrase = json.optString("promo_phrase");
        this.size = json.getInt("channels_num");
        // purchase_info stays null when the key is absent or does not hold an object.
        JSONObject purchaseInfoJson = json.optJSONObject("purchase_info");
        this.purchaseInfo = purchaseInfoJson == null
                ? null
                : new PurchaseInfo(json.getJSONObject("purchase_info"));
        ModelUtils.parseList(json.optJSONArray("channels"), channels, TvChannel.CREATOR);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int size() {
        return size;
    }

    /**
     * Returns the internal mutable list, not a copy.
     */
    public List<TvChannel> getChannels() {
        return channels;
    }

    public PurchaseInfo getPurchaseInfo() {
        return purchaseInfo;
    }

    public String getPromoPhrase() {
        return promoPhrase;
    }

    /**
     * Linear scan that matches by getId, the same key TvChannel.equals uses. An empty list returns
     * false without touching the argument.
     */
    public boolean hasChannel(TvChannel channel) {
        for (TvChannel c : channels) {
            if (channel.getId() == c.getId()) {
                return true;
            }
        }
        return false;
    }

    /*
    * Parcelable
    * */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor, with purchaseInfo before the channel list.
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.promoPhrase);
        dest.writeInt(this.size);
        dest.writeParcelable(this.purchaseInfo, flags);
        dest.writeTypedList(this.channels);
    }
    /*
    * End of Parcelable
    * */
}

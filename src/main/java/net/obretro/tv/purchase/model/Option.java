/*
 * Holds one purchasable variant of a tier: its quality, tariff id, period, price text and separate
 * product ids for each store. It is parcelable so that it can cross Android component boundaries.
 */
package net.obretro.tv.purchase.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Option implements Parcelable {

    private String googleStoreId;
    private String samsungStoreId;
    private String storePrice;

    /**
     * Unlike the store ids and the price, these three fields are public and can be changed without
     * going through the setters.
     */
    public String quality;
    public int tariffId;
    /**
     * Product.createTier copies the tariff's period for rent options but stores Integer.MAX_VALUE
     * for buy options.
     */
    public int period;

    public Option() { }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so any change to one method
     * must be mirrored in the other.
     */
    public Option(Parcel in) {
        this.quality = in.readString();
        this.tariffId = in.readInt();
        this.period = in.readInt();
        this.storePrice = in.readString();
        this.googleStoreId = in.readString();
        this.samsungStoreId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.quality);
        out.writeInt(this.tariffId);
        out.writeInt(this.period);
        // The price is parcelled too, even though nothing in the shown model code sets it.
        out.writeString(this.storePrice);
        out.writeString(this.googleStoreId);
        out.writeString(this.samsungStoreId);
    }

    public String getStorePrice() {
        return storePrice;
    }

    public void setStorePrice(String storePrice) {
        this.storePrice = storePrice;
    }

    public String getGoogleStoreId() {
        return googleStoreId;
    }

    public void setGoogleStoreId(String googleStoreId) {
        this.googleStoreId = googleStoreId;
    }

    public String getSamsungStoreId() {
        return samsungStoreId;
    }

    public void setSamsungStoreId(String samsungStoreId) {
        this.samsungStoreId = samsungStoreId;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public int getTariffId() {
        return tariffId;
    }

    public void setTariffId(int tariffId) {
        this.tariffId = tariffId;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public static final Parcelable.Creator<Option> CREATOR = new Parcelable.Creator<Option>() {
        public Option createFromParcel(Parcel in) {
            return new Option(in);
        }

        public Option[] newArray(int size) {
            return new Option[size];
        }
    };

}

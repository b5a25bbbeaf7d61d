/*
 * Represents one TV channel with its ids, title, image, genres, favorite flag and optional
 * purchase details. Instances come from JSON, from a Parcel, or from a direct constructor that
 * takes a single genre. The Parcel constructor and writeToParcel must keep the same field order.
 * hasExternalId and getImageUrl guard the cases where there is no EPG id or no image.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Equality and hash use only obretroId. Every other field can differ between equal channels.
 */
public class TvChannel implements Parcelable {

    public static final JsonCreator<TvChannel> CREATOR = new JsonCreator<TvChannel>() {
        @Override
        public TvChannel createFromParcel(Parcel in) {
            return new TvChannel(in);
        }

        @Override
        public TvChannel[] newArray(int size) {
            return new TvChannel[size];
        }

        @Override
        public TvChannel createFromJson(JSONObject in) throws JSONException {
            return new TvChannel(in);
        }
    };


    /**
     * May be null if the direct constructor receives no image, which is why getImageUrl checks it.
     */
    private Image image;
    private final int[] genreIds;
    private final PurchaseInfo purchaseInfo;
    private int obretroId;
    private int epgId;
    private String title;
    private boolean isVod;
    private boolean isFavorite;

    /**
     * Builds a channel with exactly one genre, not marked as favorite, and without purchase info.
     */
    public TvChannel(int obretroId, int epgId, String title,
                     boolean isVod, Image image,
                     int genreId) {
        this.obretroId = obretroId;
        this.epgId = epgId;
        this.title = title;
        this.isVod = isVod;
        this.image = image;
        this.genreIds = new int[]{genreId};
        this.isFavorite = false;
        this.purchaseInfo = null;
    }

    /**
     * id, title, image and genres are required. epg_id defaults to -1, vod_channel and is_favorite
     * default to false, and purchase_info is null when absent.
     */
    public TvChannel(JSONObject in) throws JSONException {
        this.obretroId = in.getInt("id");
        this.epgId = in.optInt("epg_id", -1);
        this.title = in.getString("title");
        this.isVod = in.optBoolean("vod_channel");
        this.image = new Image(in.getJSONObject("image"));
        this.genreIds = ModelUtils.asIntArray(in.getJSONArray("genres"));
        this.isFavorite = in.optBoolean("is_favorite");
        JSONObject purchaseInfoJson = in.optJSONObject("purchase_info");
        this.purchaseInfo = purchaseInfoJson != null
                ? new PurchaseInfo(purchaseInfoJson)
                : null;
    }


    public int getId() {
        return obretroId;
    }

    public int getExternalId() {
        return epgId;
    }

    /**
     * -1 marks a channel with no EPG id; the JSON constructor sets it when epg_id is missing.
     */
    public boolean hasExternalId() {
        return epgId != -1;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return image == null ? null : image.getBigImageUrl();
    }

    public boolean isVod() {
        return isVod;
    }

    public Image getImage() {
        return image;
    }

    /**
     * Returns the internal array itself, so changes made by the caller affect this channel.
     */
    public int[] getGenreIds() {
        return genreIds;
    }

    /**
     * False only for an empty genre array. The single-genre constructor always makes this true.
     */
    public boolean hasGenre() {
        return genreIds.length > 0;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public PurchaseInfo getPurchaseInfo() {
        return this.purchaseInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TvChannel)) return false;
        TvChannel tvChannel = (TvChannel) o;
        return Integer.compare(obretroId, tvChannel.obretroId) == 0;
    }

    @Override
    public int hashCode() {
        return obretroId;
    }

    @Override
    public String toString() {
        // Example: a channel titled News with id 5 and no EPG id gives 'News': id=5, epg=-1.
        return String.format("'%s': id=%d, epg=%d", title, obretroId, epgId);
    }

    /*
    * Parcelable
    * */
    private TvChannel(Parcel in) {
        // Reads in the same order as writeToParcel. image and purchaseInfo may read back as null.
        this.obretroId = in.readInt();
        this.epgId = in.readInt();
        this.title = in.readString();
        this.isVod = in.readInt() > 0;
        this.image = in.readParcelable(Image.class.getClassLoader());
        this.genreIds = in.createIntArray();
        this.isFavorite = in.readInt() > 0;
        this.purchaseInfo = in.readParcelable(PurchaseInfo.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.obretroId);
        dest.writeInt(this.epgId);
        dest.writeString(this.title);
        dest.writeInt(this.isVod ? 1 : 0);
        dest.writeParcelable(this.image, flags);
        dest.writeIntArray(this.genreIds);
        dest.writeInt(this.isFavorite ? 1 : 0);
        dest.writeParcelable(this.purchaseInfo, flags);
    }
    /*
     * End Parcelable part
     */
}

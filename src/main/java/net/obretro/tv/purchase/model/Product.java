/*
 * Converts a catalogue object (a subscription, a video or a TV package) into one purchase
 * description that has a Type. For videos with purchase info, it builds rent and buy tiers of
 * Options from the tariffs. getGoogleItems and getSamsungItems flatten those tiers into store id
 * lists for price and purchase requests. Scalar fields can be parcelled, and the setters let
 * callers fill in store, tariff and price data after from() has built the object.
 */
package net.obretro.tv.purchase.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import net.obretro.model.PurchaseInfo;
import net.obretro.model.Subscription;
import net.obretro.model.Tariff;
import net.obretro.model.TvPackage;
import net.obretro.model.Video;
import net.obretro.tv.purchase.utils.PurchaseUtils;
import net.obretro.utils.LangUtils;

public final class Product implements Parcelable {

    public enum Type {
        VIDEO,
        SUBSCRIPTION,
        TV_PACKAGE,
        NULL
    }

    /**
     * The value -1 means no trailer, and hasTrailer tests for exactly that.
     */
    private int trailerId = -1;
    private int subscriptionId;
    private int channels;
    private int videoId;
    private int period;
    private String price;
    private String tariffId;
    private String title;
    private String posterUrl;
    private String description;
    private String storeId;
    private boolean promoCode;
    private Tier tvod;
    private Tier dto;

    /**
     * Stays NULL when from() matches none of its three branches.
     */
    private Type type = Type.NULL;

    public Product() { }

    public Product(Parcel in) {
        // Type.valueOf throws IllegalArgumentException if the parcelled name is not a constant of
        // Type.
        this.type = Type.valueOf(in.readString());
        this.storeId = in.readString();
        this.tariffId = in.readString();
        this.price = in.readString();
        this.period = in.readInt();
        this.videoId = in.readInt();
        this.promoCode = in.readInt() > 0;
        this.subscriptionId = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
        this.trailerId = in.readInt();
        this.channels = in.readInt();
    }

    public static Product from(Parcelable target) {
        Product result = new Product();

        // The subscription check runs first, so a Video that counts as a subscription becomes
        // SUBSCRIPTION and gets no tiers.
        if (PurchaseUtils.isSubscription(target)) {
            result.type = Type.SUBSCRIPTION;
            // The title is set only for Subscription instances; any other subscription target gets
            // an empty string.
            result.title = target instanceof Subscription ? ((Subscription) target).title: "";
            result.subscriptionId = PurchaseUtils.getSubscriptionId(target);
            result.promoCode = true;

            if (target instanceof Video) {
                Video video = (Video) target;
                result.trailerId = video.getTrailerId();
                result.posterUrl = video.getDetails().getImage().getBigImageUrl();
            }
        } else if (target instanceof Video) {
            Video video = (Video) target;

            result.type = Type.VIDEO;
            result.videoId = video.getId();
            // String.valueOf turns a null title into the text "null" rather than leaving the field
            // null.
            result.title = String.valueOf(video.getDetails().getTitle());
            result.trailerId = video.getTrailerId();
            result.posterUrl = video.getDetails().getImage().getBigImageUrl();

            PurchaseInfo pi = video.getPurchaseInfo();
            // Without purchase info both tiers stay null, and each tier is also null when its
            // tariff list is null.
            if (pi != null) {
                result.tvod = createTier(video, PurchaseUtils.getTariffsFor(pi.tvod), Tier.Type.TVOD);
                result.dto = createTier(video, PurchaseUtils.getTariffsFor(pi.dto), Tier.Type.DTO);
            }
        } else if (target instanceof TvPackage) {
            TvPackage tvPackage = (TvPackage) target;

            result.type = Type.TV_PACKAGE;
            result.title = tvPackage.getTitle();
            result.subscriptionId = PurchaseUtils.getSubscriptionId(tvPackage);
            result.description  = tvPackage.getPromoPhrase();
            result.promoCode = true;
            result.channels = tvPackage.size();
        }

        return result;
    }

    /**
     * Builds one Option per tariff, so an empty list yields a tier with no options. The same app
     * product id is used for both stores, and Integer.parseInt throws NumberFormatException for a
     * non-numeric tariff id.
     */
    private static Tier createTier(Video video, List<Tariff> tariffs, Tier.Type tierType) {
        if (tariffs == null) return null;

        Tier tier = new Tier();
        tier.setType(tierType);
        tier.setVideoId(video.getId());
        for (Tariff t : tariffs) {
            Option option = new Option();
            option.setTariffId(Integer.parseInt(t.id));
            option.setGoogleStoreId(t.appProductId);
            option.setSamsungStoreId(t.appProductId);
            option.setQuality(t.quality.group);

            // Buy options ignore the tariff's period and get Integer.MAX_VALUE, while rent options
            // copy it.
            if (tierType == Tier.Type.DTO) {
                option.setPeriod(Integer.MAX_VALUE);
            } else {
                option.setPeriod(t.period);
            }
            tier.addOption(option);
        }

        return tier;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    /**
     * Prefers the rent tier and falls back to the buy tier, then picks SD over HD within it. For
     * example, a rent tier that offers only HD returns the HD option's id. The method returns null
     * when there is no tier and an empty string when the tier has neither quality.
     */
    public String getMinPriceStoreId() {
        Tier tier = tvod != null? tvod: dto();
        if (tier == null) return null;

        Option opt = tier.getOptionsByQuality("SD");
        if (opt == null) {
            opt = tier.getOptionsByQuality("HD");
        }
        return opt != null? opt.getGoogleStoreId(): "";
    }

    /**
     * Looks only at the rent tier and returns 0 when it is missing or has neither SD nor HD.
     */
    public int getTvodPeriod() {
        Tier tier = tvod != null? tvod: null;
        if (tier == null) return 0;

        Option opt = tier.getOptionsByQuality("SD");
        if (opt == null) {
            opt = tier.getOptionsByQuality("HD");
        }
        return opt != null ? opt.getPeriod(): 0;
    }

    /**
     * Lists the rent options first, then the buy options, in insertion order, and keeps any
     * duplicate or null ids.
     */
    public List<String> getGoogleItems() {
        final List<String> googleItems = new ArrayList<String>();
        for (Tier tier : tiers()) {
            for (Option option : tier.getOptions()) {
                googleItems.add(option.getGoogleStoreId());
            }
        }
        return googleItems;
    }

    public List<String> getSamsungItems() {
        final List<String> samsungItems = new ArrayList<String>();
        for (Tier tier : tiers()) {
            for (Option option : tier.getOptions()) {
                samsungItems.add(option.getSamsungStoreId());
            }
        }
        return samsungItems;
    }

    public List<Tier> tiers() {
        return LangUtils.newNonNullList(tvod, dto);
    }

    public Tier tvod() {
        return tvod;
    }

    public Tier dto() {
        return dto;
    }

    public boolean hasTrailer() {
        return trailerId != -1;
    }

    public int getTrailerId() {
        return trailerId;
    }

    public int getSubscriptionId() {
        return subscriptionId;
    }

    public Type getType() {
        return type;
    }

    public String getGoogleStoreId() {
        // Returns the same field that both setGoogleStoreId and setStoreId write.
        return storeId;
    }

    public void setGoogleStoreId(String storeId) {
        this.storeId = storeId;
    }

    public int getVideoId() {
        return videoId;
    }

    public int getTariffId() {
        // Throws NumberFormatException when no tariff id was set or when it is not numeric.
        return Integer.parseInt(tariffId);
    }

    public String getPrice() {
        // A missing price is returned as an empty string so that callers can display it directly.
        return price == null ? "" : price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getPeriod() {
        return period;
    }

    public boolean byPromoCode() {
        return promoCode;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public void setTariffId(String tariffId) {
        this.tariffId = tariffId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public void setSubscriptionId(int subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public int getChannels() {
        return channels;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.type.name());
        out.writeString(this.storeId);
        out.writeString(this.tariffId);
        out.writeString(this.price);
        out.writeInt(this.period);
        out.writeInt(this.videoId);
        // The boolean is written as 1 or 0, and the constructor treats any positive value as true.
        out.writeInt(this.promoCode ? 1 : 0);
        out.writeInt(this.subscriptionId);
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeInt(this.trailerId);
        out.writeInt(this.channels);
    }

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

}

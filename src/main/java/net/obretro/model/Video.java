/*
 * Full record for one video: ids, flags, details, genres, seasons, screenshots, cast,
 * recommendations, delivery rules, purchase info and subscriptions. It is built from a JSON
 * object, from a Parcel, or as an id-only placeholder. Recommended entries are Video objects
 * themselves, parsed and parcelled the same way. Identity rests on id alone, since equals and
 * hashCode ignore every other field.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import net.obretro.utils.LangUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Video implements Parcelable {
    private final int id;
    private final int trailerId;

    private final boolean isSeries;
    private final boolean isFavorite;
    private final boolean isAvailable;
    private final boolean isExclusive;
    private final boolean isDrm;
    private final String restriction;

    private final VideoDetails details;
    private final int[] genreIds;

    private final List<Season> seasons;
    private final List<Image> screenshots;
    private final List<Video> recommended;
    private final List<Member> members;
    /**
     * The only non-final field. The JSON and id-only constructors leave it null; it is filled
     * through setSubscriptionList or the Parcel.
     */
    private List<Subscription> subscriptionList;
    /**
     * Holds tags such as "tvod", "dto" and "svod", which isTvod and isSvod search.
     */
    private final String[] deliveryRules;

    private final PurchaseInfo purchaseInfo;

    /**
     * Placeholder holding only an id: lists and arrays are empty, details and purchaseInfo are
     * null, and isAvailable is true.
     */
    public Video(int id) {
        this.id = id;
        this.seasons = new ArrayList<Season>();
        this.screenshots = new ArrayList<Image>();
        this.recommended = new ArrayList<Video>();
        this.members = new ArrayList<Member>();
        this.trailerId = 0;
        this.isSeries = false;
        this.isFavorite = false;
        this.isAvailable = true;
        this.isExclusive = false;
        this.isDrm = false;
        this.restriction = null;
        this.details = null;

        this.genreIds = new int[0];
        this.purchaseInfo = null;
        this.deliveryRules = new String[0];
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A change to the order in either
     * method must be made in both, or every later field reads the wrong data.
     */
    protected Video(Parcel in) {
        this.id = in.readInt();
        this.trailerId = in.readInt();

        this.details = in.readParcelable(VideoDetails.class.getClassLoader());
        this.isSeries = in.readByte() != 0;
        this.isFavorite = in.readByte() != 0;

        List<Season> tmp = in.createTypedArrayList(Season.CREATOR);
        this.seasons = new ArrayList<Season>();
        this.seasons.clear();
        this.seasons.addAll(tmp);

        List<Image> tmpScreenshots = in.createTypedArrayList(Image.CREATOR);
        this.screenshots = new ArrayList<Image>();
        this.screenshots.clear();
        this.screenshots.addAll(tmpScreenshots);

        this.recommended = new ArrayList<Video>();
        this.recommended.clear();
        // readList with Video's class loader restores the untyped list that writeList wrote,
        // rebuilding each nested Video through its CREATOR.
        in.readList(this.recommended, Video.class.getClassLoader());

        List<Member> tmpMember = in.createTypedArrayList(Member.CREATOR);
        this.members = new ArrayList<Member>();
        this.members.clear();
        this.members.addAll(tmpMember);

        this.genreIds = in.createIntArray();
        this.purchaseInfo = in.readParcelable(PurchaseInfo.class.getClassLoader());
        this.deliveryRules = in.createStringArray();
        this.isAvailable = in.readByte() != 0;
        this.restriction = in.readString();
        this.isExclusive = in.readByte() != 0;
        this.isDrm = in.readByte() != 0;

        // Gives null when writeToParcel was given a null list, so a null subscription list
        // survives the round trip.
        this.subscriptionList = in.createTypedArrayList(Subscription.CREATOR);
    }

    public Video(JSONObject in) throws JSONException {
        this.seasons = new ArrayList<Season>();
        this.screenshots = new ArrayList<Image>();
        this.recommended = new ArrayList<Video>();
        this.members = new ArrayList<Member>();

        this.id = in.optInt("id");
        this.trailerId = in.optInt("trailer_id");
        this.isSeries = in.optBoolean("is_series");
        this.isFavorite = in.optBoolean("is_favorite");
        // A missing key gives false here, so a JSON video without "is_available" counts as
        // unavailable, unlike the id-only constructor.
        this.isAvailable = in.optBoolean("is_available");
        this.isExclusive = in.optBoolean("is_exclusive");
        this.isDrm = in.optBoolean("is_wvdrm");
        this.restriction = in.optString("restriction");
        // Details are read from the same top-level object, not a nested one, so title, image and
        // ratings sit beside the video's own keys.
        this.details = new VideoDetails(in);
        ModelUtils.parseList(in.optJSONArray("screenshots"), screenshots, Image.CREATOR);
        // Uses this class's CREATOR, so each recommended entry is parsed as a full Video,
        // including its own recommendations.
        ModelUtils.parseList(in.optJSONArray("recommended_videos"), recommended, CREATOR);
        ModelUtils.parseList(in.optJSONArray("people"), members, Member.CREATOR);
        ModelUtils.parseList(in.optJSONArray("season_list"), seasons, Season.CREATOR);
        this.genreIds = ModelUtils.asIntArray(in.optJSONArray("genres"));
        this.deliveryRules = ModelUtils.asStringArray(in.optJSONArray("delivery_rules"));

        JSONObject purchaseInfoJson = in.optJSONObject("purchase_info");
        // Stays null when "purchase_info" is missing or is not an object.
        this.purchaseInfo = purchaseInfoJson != null ? new PurchaseInfo(purchaseInfoJson) : null;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public int getId() {
        return id;
    }

    public int getTrailerId() {
        return trailerId;
    }

    public boolean hasTrailer() {
        return trailerId > 0;
    }

    public List<Image> getScreenshots() {
        return screenshots;
    }

    public List<Video> getRecommended() {
        return recommended;
    }

    public List<Member> getMembers() {
        return members;
    }

    public VideoDetails getDetails() {
        return details;
    }

    public boolean isSeries() {
        return isSeries;
    }

    public List<Season> getSeasons() {
        // Returns a copy, so callers cannot change the stored seasons; the other list getters
        // return the live lists.
        return new ArrayList<Season>(seasons);
    }

    public int[] getGenreIds() {
        return genreIds;
    }

    public PurchaseInfo getPurchaseInfo() {
        return purchaseInfo;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public boolean isExclusive() {
        return isExclusive;
    }

    public boolean isDrm() {
        return isDrm;
    }

    public String getRestriction() {
        return restriction;
    }

    public List<Subscription> getSubscriptionList() {
        return subscriptionList;
    }

    public void setSubscriptionList(List<Subscription> subscriptionList) {
        this.subscriptionList = subscriptionList;
    }

    public boolean hasFullData() {
        // True when LangUtils reports any of cast, screenshots or recommendations as non-empty. A
        // Video built by Video(int) gives false.
        return LangUtils.isNotEmpty(members) || LangUtils.isNotEmpty(screenshots) || LangUtils.isNotEmpty(recommended);
    }

    public boolean isTvod() {
        // Either "tvod" or "dto" in the delivery rules counts as transactional. A video whose
        // rules also hold "svod" is both TVOD and SVOD.
        return LangUtils.contain(deliveryRules, "tvod") || LangUtils.contain(deliveryRules, "dto");
    }

    public boolean isSvod() {
        return LangUtils.contain(deliveryRules, "svod");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(trailerId);

        dest.writeParcelable(details, flags);
        dest.writeByte((byte) (isSeries ? 1 : 0));
        dest.writeByte((byte) (isFavorite ? 1 : 0));

        dest.writeTypedList(seasons);
        dest.writeTypedList(screenshots);
        dest.writeList(recommended);
        dest.writeTypedList(members);

        dest.writeIntArray(genreIds);
        dest.writeParcelable(purchaseInfo, flags);
        dest.writeStringArray(deliveryRules);
        dest.writeByte((byte) (isAvailable ? 1 : 0));
        dest.writeString(restriction);
        dest.writeByte((byte) (isExclusive ? 1 : 0));
        dest.writeByte((byte) (isDrm ? 1 : 0));

        dest.writeTypedList(subscriptionList);
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only id, so equal videos share a hash.
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Video video = (Video) o;

        if (id != video.id) return false;

        return true;
    }

    public static final JsonCreator<Video> CREATOR = new JsonCreator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }

        @Override
        public Video createFromJson(JSONObject in) throws JSONException {
            return new Video(in);
        }
    };
}

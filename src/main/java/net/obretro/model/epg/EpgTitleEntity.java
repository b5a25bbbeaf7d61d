/*
 * Base EPG record with an external id and a title, used on its own for genres and categories and
 * extended by channels and programmes. It is built from the JSON keys "external_id" and "title",
 * which default to 0 and an empty string, or from a Parcel. Subclasses call the Parcel constructor
 * and super.writeToParcel first, so these two fields lead the parcel layout and subclass fields
 * follow them.
 */
package net.obretro.model.epg;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.model.JsonCreator;

import org.json.JSONException;
import org.json.JSONObject;

public class EpgTitleEntity implements Parcelable {

    public static final JsonCreator<EpgTitleEntity> CREATOR = new JsonCreator<EpgTitleEntity>() {

        @Override
        public EpgTitleEntity createFromParcel(Parcel source) {
            return new EpgTitleEntity(source);
        }

        @Override
        public EpgTitleEntity[] newArray(int size) {
            return new EpgTitleEntity[size];
        }

        @Override
        public EpgTitleEntity createFromJson(JSONObject json) throws JSONException {
            return new EpgTitleEntity(json);
        }

    };

    protected int externalId;
    protected String title;

    /**
     * Leaves both fields unset, for the subclass paths that assign them directly, such as
     * EpgProgram's builder and gap factory.
     */
    protected EpgTitleEntity() {
        // do nothing
    }

    protected EpgTitleEntity(int externalId, String title) {
        this.externalId = externalId;
        this.title = title;
    }

    protected EpgTitleEntity(JSONObject json) throws JSONException {
        externalId = json.optInt("external_id");
        title = json.optString("title");
    }

    /**
     * Reads the id, then the title, the same order writeToParcel uses.
     */
    protected EpgTitleEntity(Parcel in) {
        externalId = in.readInt();
        title = in.readString();
    }

    public int getExternalId() {
        return externalId;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(externalId);
        dest.writeString(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}

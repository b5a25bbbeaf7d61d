/*
 * Models a person with an id, names, type, avatar, description and a list of Video credits, built
 * from a bare id, from JSON or from a Parcel. The JSON and Parcel paths fill every field. The
 * id-only constructor leaves the other fields null and the filmography empty. Equality and hash
 * use only the id and the two names.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.util.ArrayList;
import java.util.List;

import net.obretro.utils.LangUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Member implements Parcelable {
    public static final String TYPE_DIRECTOR = "DIRECTOR";
    public static final String TYPE_ROLE = "ROLE";

    public static final JsonCreator<Member> CREATOR =
            new JsonCreator<Member>() {
                @Override
                public Member createFromParcel(Parcel in) {
                    return new Member(in);
                }

                @Override
                public Member[] newArray(int size) {
                    return new Member[size];
                }

                @Override
                public Member createFromJson(JSONObject in) throws JSONException {
                    return new Member(in);
                }
            };

    private final int id;
    private final String name;
    private final String nameOriginal;
    private final String type;
    private final Image avatar;
    private final String description;

    /**
     * Filled in place by the Parcel and JSON constructors, and returned as is by getFilmography,
     * so callers share this one list.
     */
    private List<Video> filmography = new ArrayList<>();

    /**
     * Creates a placeholder known only by its id; its filmography is empty.
     */
    public Member(int id) {
        this.id = id;
        this.name = null;
        this.nameOriginal = null;
        this.type = null;
        this.avatar = null;
        this.description = null;
    }

    /**
     * Field order here, with description before avatar, must match writeToParcel exactly.
     */
    public Member(Parcel in) {
        id = in.readInt();
        name = in.readString();
        nameOriginal = in.readString();
        type = in.readString();
        description = in.readString();
        avatar = in.readParcelable(Image.class.getClassLoader());
        in.readTypedList(filmography, Video.CREATOR);
    }

    public Member(JSONObject in) throws JSONException {
        this.id = in.getInt("id");
        this.name = in.getString("name");
        // "id", "name" and "name_original" are required and throw JSONException when missing; type
        // and description fall back to empty strings.
        this.nameOriginal = in.getString("name_original");
        this.type = in.optString("type");
        // With no "avatar" key, the avatar is an empty Image rather than null.
        this.avatar = in.has("avatar") ? new Image(in.optJSONObject("avatar")) : Image.emptyImage();
        this.description = in.optString("description");
        ModelUtils.parseList(in.optJSONArray("filmography"), filmography, Video.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(nameOriginal);
        dest.writeString(type);
        dest.writeString(description);
        dest.writeParcelable(avatar, flags);
        dest.writeTypedList(filmography);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Judges completeness by the filmography alone, not by name or description.
     */
    public boolean hasFullData() {
        return LangUtils.isNotEmpty(filmography);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOriginalName() {
        return nameOriginal;
    }

    public String getType() {
        return type;
    }

    public CharSequence getDescription() {
        // Parses the stored description as HTML into styled text, and returns an empty string
        // otherwise.
        return LangUtils.isNotEmpty(description) ? Html.fromHtml(description) : "";
    }

    public Image getAvatar() {
        return avatar;
    }

    public List<Video> getFilmography() {
        return filmography;
    }

    @Override
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Member member = (Member) o;

        // Only id, name and nameOriginal are compared. Type, avatar, description and filmography
        // are ignored, so two records that differ only in those fields are equal.
        if (id != member.id) return false;
        if (name != null ? !name.equals(member.name) : member.name != null) return false;
        return !(nameOriginal != null ? !nameOriginal.equals(member.nameOriginal) : member.nameOriginal != null);

    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares; a null name contributes 0.
        int result = id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (nameOriginal != null ? nameOriginal.hashCode() : 0);
        return result;
    }
}

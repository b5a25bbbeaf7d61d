/*
 * Account model with id, nickname, email and avatar, parsed from JSON or a Parcel and written back
 * to a Parcel. getNickName gives a display name that falls back to the email. equals and hashCode
 * compare all four fields, while toString gives only the id.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {

    private final int id;
    private final String nickname;
    private final String email;
    private final String avatar;

    public User(JSONObject in) throws JSONException {
        // "user_id" is required: getInt throws JSONException if it is absent or not a number. The
        // other fields default to an empty string through optString.
        this.id = in.getInt("user_id");
        this.nickname = in.optString("nickname");
        this.email = in.optString("email");
        this.avatar = in.optString("avatar");
    }

    /**
     * Read order must match writeToParcel: id, nickname, email, avatar.
     */
    public User(Parcel in) {
        this.id = in.readInt();
        this.nickname = in.readString();
        this.email = in.readString();
        this.avatar = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.nickname);
        dest.writeString(this.email);
        dest.writeString(this.avatar);
    }

    public static final JsonCreator<User> CREATOR = new JsonCreator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }

        @Override
        public User createFromJson(JSONObject in) throws JSONException {
            return new User(in);
        }
    };

    public int getId() {
        return this.id;
    }

    public String getNickName() {
        // An empty or null nickname switches to the email, so a JSON user with no "nickname"
        // (stored as "") shows its email. The chosen text goes through ModelUtils.safeToHtml and
        // is then turned into a String.
        return ModelUtils.safeToHtml(TextUtils.isEmpty(this.nickname) ? this.email : this.nickname).toString();
    }

    public String getEmail() {
        return this.email;
    }

    public String getAvatar() {
        return this.avatar;
    }

    @Override
    public String toString() {
        // Returns only the numeric id, e.g. "42", not a readable summary of the user.
        return String.valueOf(this.id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so a subclass of User can compare equal, unlike the getClass check in
        // the other models here.
        if (!(o instanceof User)) return false;

        User user = (User) o;

        if (id != user.id) return false;
        if (nickname != null ? !nickname.equals(user.nickname) : user.nickname != null)
            return false;
        if (email != null ? !email.equals(user.email) : user.email != null) return false;
        if (avatar != null ? !avatar.equals(user.avatar) : user.avatar != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (nickname != null ? nickname.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (avatar != null ? avatar.hashCode() : 0);
        return result;
    }
}

/*
 * Immutable id and title pair built from JSON, a Parcel or direct values. Equality and hash use
 * both fields, and the text form is just the title.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Genre implements Parcelable {

    public static final JsonCreator<Genre> CREATOR = new JsonCreator<Genre>() {
        public Genre createFromParcel(Parcel in) {
            return new Genre(in);
        }

        public Genre[] newArray(int size) {
            return new Genre[size];
        }

        @Override
        public Genre createFromJson(JSONObject in) throws JSONException {
            return new Genre(in);
        }
    };

    public final int id;
    public final String title;

    public Genre(int id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Both keys are required: a missing "id" or "title" makes getInt or getString throw
     * JSONException.
     */
    public Genre(JSONObject in) throws JSONException {
        this.id = in.getInt("id");
        this.title = in.getString("title");
    }

    /**
     * Reads the id and then the title, the same order that writeToParcel writes them.
     */
    private Genre(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Genre)) return false;

        Genre genre = (Genre) o;

        return id == genre.id && title.equals(genre.title);
    }

    @Override
    public int hashCode() {
        // Uses a 31-multiplier hash over the same two fields that equals compares.
        int result = id;
        result = 31 * result + title.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Returns only the title, so any string conversion shows the name and not the id.
        return title;
    }
}

/*
 * Descriptive metadata for a video: title, country, year, description, poster image, duration,
 * comment count, age limit and two ratings. The JSON constructor runs the text fields through
 * ModelUtils.safeToHtml and parses the ratings from strings. The Parcel constructor and
 * writeToParcel carry the stored values unchanged.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoDetails implements Parcelable {
    private String title;
    private String country;
    private String year;
    private String description;
    private Image image;
    private int duration;
    private int commentsCount;
    private String ageLimit;
    /**
     * Public and mutable, unlike the private text fields; the getters near the end of the class
     * return the same values.
     */
    public double kinopoiskRating;
    public double imdbRating;

    public VideoDetails(JSONObject in) throws JSONException {
        this.title = ModelUtils.safeToHtml(in.optString("title"));
        this.country = ModelUtils.safeToHtml(in.optString("country"));
        this.year = ModelUtils.safeToHtml(in.optString("year"));
        this.description = ModelUtils.safeToHtml(in.optString("description"));
        // "image" is required: getJSONObject throws JSONException when it is missing, and that
        // exception carries through the Video JSON constructor.
        this.image = new Image(in.getJSONObject("image"));
        this.duration = in.optInt("duration");
        this.commentsCount = in.optInt("comments_num");
        // The null fallback keeps ageLimit null, not an empty string, when the key is absent.
        this.ageLimit = in.optString("age_limit",null);

        // Ratings arrive as strings and are converted by ModelUtils.parseDouble.
        this.imdbRating = ModelUtils.parseDouble(in.optString("rating_imdb"));
        this.kinopoiskRating = ModelUtils.parseDouble(in.optString("rating_kinopoisk"));
    }

    public String getTitle() {
        return title;
    }

    public String getCountry() {
        return country;
    }

    public String getYear() {
        return year;
    }

    public String getDescription() {
        return description;
    }

    public Image getImage() {
        return image;
    }

    public int getDuration() {
        return duration;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Read order must match writeToParcel. kinopoiskRating comes before imdbRating here, the
     * reverse of the JSON constructor.
     */
    private VideoDetails(Parcel in) {
        this.title = in.readString();
        this.country = in.readString();
        this.year = in.readString();
        this.description = in.readString();
        this.image = in.readParcelable(Image.class.getClassLoader());
        this.duration = in.readInt();
        this.commentsCount = in.readInt();
        this.ageLimit = in.readString();
        this.kinopoiskRating = in.readDouble();
        this.imdbRating = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.country);
        dest.writeString(this.year);
        dest.writeString(this.description);
        dest.writeParcelable(this.image, flags);
        dest.writeInt(this.duration);
        dest.writeInt(this.commentsCount);
        dest.writeString(this.ageLimit);
        dest.writeDouble(this.kinopoiskRating);
        dest.writeDouble(this.imdbRating);
    }

    public static final JsonCreator<VideoDetails> CREATOR = new JsonCreator<VideoDetails>() {
        @Override
        public VideoDetails createFromJson(JSONObject in) throws JSONException {
            return new VideoDetails(in);
        }

        @Override
        public VideoDetails createFromParcel(Parcel source) {
            return new VideoDetails(source);
        }

        @Override
        public VideoDetails[] newArray(int size) {
            return new VideoDetails[size];
        }
    };

    public double getImdbRating() {
        return imdbRating;
    }

    public double getKinopoiskRating() {
        return kinopoiskRating;
    }

    public String getAgeLimit() {
        return ageLimit;
    }
}

/*
 * One EPG programme entry with start and end times, descriptive text, pictures, genre and
 * category. It is built from JSON with timestamps in seconds, from a Parcel, through the Builder,
 * or as a synthetic gap. Gap entries carry an objectId of -2, which isGap checks and which lets
 * isValid skip the duration limit. Equality and hashing use the external id plus the start and end
 * dates. getFormattedTime renders the span as "HH:mm" pieces by default.
 */
package net.obretro.model.epg;

import android.os.Parcel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.obretro.model.JsonCreator;
import net.obretro.model.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EpgProgram extends EpgTitleEntity {
    /**
     * The longest span, in hours, that isValid accepts for a regular programme.
     */
    private static final long VALID_PROGRAM_MAX_DURATION = 12;
    /**
     * Sentinel objectId that marks synthetic gap entries; hasObjectId treats it as absent because
     * it is not positive.
     */
    private static final int GAP_PROGRAM_OBJECT_ID = -2;

    /**
     * Shared default pattern for getFormattedTime; it uses the device's default locale and time
     * zone.
     */
    private static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("HH:mm");

    public static final JsonCreator<EpgProgram> CREATOR = new JsonCreator<EpgProgram>() {

        @Override
        public EpgProgram createFromParcel(Parcel source) {
            return new EpgProgram(source);
        }

        @Override
        public EpgProgram[] newArray(int size) {
            return new EpgProgram[size];
        }

        @Override
        public EpgProgram createFromJson(JSONObject json) throws JSONException {
            return new EpgProgram(json);
        }

    };

    private Date startDate;
    private Date endDate;

    private String year;
    private String description;
    private EpgPictures pictures;
    private EpgTitleEntity category;
    private EpgTitleEntity genre;

    private int objectId;

    private EpgProgram() {
    }

    /**
     * Builds a filler entry titled "Gap" covering the given millisecond range, with external id 0
     * and no description or pictures.
     */
    public static EpgProgram createEpgGap(long startTimeMillis, long endTimeMillis) {
        EpgProgram gapProgram = new EpgProgram();
        gapProgram.title = "Gap";
        gapProgram.objectId = GAP_PROGRAM_OBJECT_ID;
        gapProgram.startDate = new Date(startTimeMillis);
        gapProgram.endDate = new Date(endTimeMillis);

        return gapProgram;
    }

    public EpgProgram(int id, String title, long start, long end) {
        externalId = id;
        this.title = title;
        startDate = new Date(start);
        endDate = new Date(end);
    }

    EpgProgram(JSONObject json) throws JSONException {
        super(json);

        // timestamps come in seconds
        long timestamp = json.optLong("start_timestamp");
        // A zero or missing timestamp leaves the date null; otherwise seconds are scaled to
        // milliseconds, so 1700 becomes 1700000.
        if (timestamp > 0) {
            startDate = new Date(1000L * timestamp);
        }

        timestamp = json.optLong("end_timestamp");
        if (timestamp > 0) {
            endDate = new Date(1000L * timestamp);
        }

        year = json.optString("year");
        description = json.optString("description");

        objectId = json.optInt("object_id");

        JSONObject picturesJson = json.optJSONObject("pictures");
        pictures = picturesJson != null ? new EpgPictures(picturesJson) : null;

        JSONObject genreJson = json.optJSONObject("genre");
        genre = genreJson != null ? new EpgTitleEntity(genreJson) : null;

        JSONObject categoryJson = json.optJSONObject("category");
        category = categoryJson != null ? new EpgTitleEntity(categoryJson) : null;
    }

    public boolean isGap() {
        return objectId == GAP_PROGRAM_OBJECT_ID;
    }

    /**
     * Rejects a missing or zero-length span and accepts gaps of any length. Otherwise the hour
     * difference from ModelUtils.getDateDiff must lie between 0 and 11, so a span reported as 12
     * hours, or a negative one, fails.
     */
    public boolean isValid() {
        if (startDate == null || endDate == null || startDate.getTime() == endDate.getTime()) {
            return false;
        } else if (objectId == GAP_PROGRAM_OBJECT_ID) {
            return true;
        } else {
            long duration = ModelUtils.getDateDiff(startDate, endDate, TimeUnit.HOURS);
            return (duration >= 0 && duration < VALID_PROGRAM_MAX_DURATION);
        }
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getYear() {
        return year;
    }

    public String getDescription() {
        return description;
    }

    public EpgTitleEntity getGenre() {
        return genre;
    }

    public EpgTitleEntity getCategory() {
        return category;
    }

    public EpgPictures getPictures() {
        return pictures;
    }

    public String getLogoUrl() {
        return pictures == null ? null : pictures.getUrl();
    }

    /**
     * Real object ids are positive; both 0, from a missing key, and the gap id -2 count as absent.
     */
    public boolean hasObjectId() {
        return objectId > 0;
    }

    public int getObjectId() {
        return objectId;
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    public String getFormattedTime() {
        return getFormattedTime(null);
    }

    /**
     * Compares the external id, start date and end date; both dates must be set on this object.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EpgProgram)) return false;

        EpgProgram that = (EpgProgram) o;

        if (getExternalId() != that.getExternalId()) return false;
        if (!startDate.equals(that.startDate)) return false;
        return endDate.equals(that.endDate);

    }

    /**
     * Combines the same three fields as equals, so equal programmes hash alike.
     */
    @Override
    public int hashCode() {
        int result = getExternalId();
        result = 31 * result + startDate.hashCode();
        result = 31 * result + endDate.hashCode();
        return result;
    }

    /**
     * A null formatter falls back to the default. With dates at 20:00 and 21:30 the result is
     * "20:00 – 21:30"; with only one date it is just that time, and with no dates it is null.
     */
    public String getFormattedTime(DateFormat formatter) {
        if (formatter == null) formatter = DEFAULT_DATE_FORMAT;

        Date start = getStartDate();
        Date end = getEndDate();
        String time = null;

        if (start != null) {
            time = formatter.format(start);
        }

        if (start != null && end != null) {
            time += " – ";
        }

        if (end != null) {
            time = (time != null ? time : "") + formatter.format(end);
        }

        return time;
    }

    @Override
    public String toString() {
        return "'" + getTitle() + "', " + getFormattedTime();
    }

    /**
     * Sets only the ids, title and dates, leaving the other fields null. An objectId left unset
     * stays 0, which makes hasObjectId false.
     */
    public static class Builder {
        private int externalId;
        private int objectId;
        private String title;
        private Date startDate;
        private Date endDate;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder externalId(int id) {
            this.externalId = id;
            return this;
        }

        public Builder objectId(int id) {
            this.objectId = id;
            return this;
        }

        public Builder start(Date start) {
            this.startDate = start;
            return this;
        }

        public Builder end(Date end) {
            this.endDate = end;
            return this;
        }

        public EpgProgram build() {
            EpgProgram program = new EpgProgram();
            program.externalId = this.externalId;
            program.objectId = this.objectId;
            program.title = this.title;
            program.startDate = startDate;
            program.endDate = endDate;
            return program;
        }
    }

    /**
     * Superclass fields are read first, matching writeToParcel. A stored 0 means the date was
     * null, so null dates come back as null.
     */
    private EpgProgram(Parcel in) {
        super(in);

        long timestamp = in.readLong();
        if (timestamp > 0) {
            startDate = new Date(timestamp);
        }

        timestamp = in.readLong();
        if (timestamp > 0) {
            endDate = new Date(timestamp);
        }

        year = in.readString();
        description = in.readString();

        objectId = in.readInt();

        pictures = in.readParcelable(EpgPictures.class.getClassLoader());
        genre = in.readParcelable(EpgTitleEntity.class.getClassLoader());
        category = in.readParcelable(EpgTitleEntity.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Null dates are written as 0, which the reader maps back to null.
        dest.writeLong(startDate == null ? 0 : startDate.getTime());
        dest.writeLong(endDate == null ? 0 : endDate.getTime());

        dest.writeString(year);
        dest.writeString(description);

        dest.writeInt(objectId);

        dest.writeParcelable(pictures, flags);
        dest.writeParcelable(genre, flags);
        dest.writeParcelable(category, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}

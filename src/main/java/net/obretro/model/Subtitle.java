/*
 * Describes one subtitle track: where it lives, its language and format, plus a mutable active
 * flag used for selection. Tracks come from JSON, from a Parcel, or from the title constructor for
 * entries with no URL or index. The format string is mapped to one of the SUBTITLE_TYPE constants
 * at parse time. Only the parcel form carries the active flag.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Subtitle implements Parcelable {

    public static final int SUBTITLE_TYPE_UNKNOWN = 0;
    public static final int SUBTITLE_TYPE_SRT = 1;
    public static final int SUBTITLE_TYPE_SAMI = 2;

    private static final String SUBTITLE_TYPE_SRT_SOURCE = "srt";
    private static final String SUBTITLE_TYPE_SAMI_SOURCE = "smi";


    /**
     * The only mutable field. It starts false for tracks built from JSON and is kept across
     * parceling.
     */
    private boolean isActive;

    private final int index;
    private final int type;
    private final String language;
    private final String languageOriginal;
    private final String url;


    /**
     * Every key is optional. A missing index gives 0, missing strings give empty strings, and a
     * missing type maps to SUBTITLE_TYPE_UNKNOWN.
     */
    public Subtitle(JSONObject input) throws JSONException {
        this.index = input.optInt("index");
        this.type = parseSubtitleType(input.optString("type"));
        this.language = input.optString("lang");
        this.languageOriginal = input.optString("lang_original");
        this.url = input.optString("url");
    }

    /**
     * Builds an entry that has only a display title: index -1, null language and null URL, so
     * hasUrl returns false.
     */
    public Subtitle(String title, boolean isActive) {
        this.index = -1;
        this.language = null;
        this.languageOriginal = title;
        this.url = null;
        this.type = SUBTITLE_TYPE_UNKNOWN;

        this.isActive = isActive;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The title is the original-language name, not the lang value.
     */
    public String getTitle() {
        return languageOriginal;
    }

    public String getLanguage() {
        return language;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns false for both a null and an empty URL, so tracks built from JSON with no url key
     * also report no URL.
     */
    public boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }

    public int getType() {
        return type;
    }


    /**
     * The match ignores case, so "SRT" gives SUBTITLE_TYPE_SRT and "smi" gives SUBTITLE_TYPE_SAMI.
     * Anything else, including an empty string, gives SUBTITLE_TYPE_UNKNOWN.
     */
    private static int parseSubtitleType(String source) {
        if (SUBTITLE_TYPE_SRT_SOURCE.equalsIgnoreCase(source)) {
            return SUBTITLE_TYPE_SRT;
        } else if (SUBTITLE_TYPE_SAMI_SOURCE.equalsIgnoreCase(source)) {
            return SUBTITLE_TYPE_SAMI;
        } else {
            return SUBTITLE_TYPE_UNKNOWN;
        }
    }

    public static final JsonCreator<Subtitle> CREATOR = new JsonCreator<Subtitle>() {
        @Override
        public Subtitle createFromParcel(Parcel in) {
            return new Subtitle(in);
        }

        @Override
        public Subtitle[] newArray(int size) {
            return new Subtitle[size];
        }

        @Override
        public Subtitle createFromJson(JSONObject in) throws JSONException {
            return new Subtitle(in);
        }
    };

    /**
     * Reads in the same order writeToParcel writes. The type is stored as its int constant rather
     * than parsed again.
     */
    private Subtitle(Parcel in) {
        this.index = in.readInt();
        this.type = in.readInt();
        this.language = in.readString();
        this.languageOriginal = in.readString();
        this.url = in.readString();
        this.isActive = in.readInt() > 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.index);
        dest.writeInt(this.type);
        dest.writeString(this.language);
        dest.writeString(this.languageOriginal);
        dest.writeString(this.url);
        dest.writeInt(this.isActive ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

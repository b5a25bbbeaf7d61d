/*
 * Holds up to three image URLs: big, small and original. JSON input may give them under different
 * keys, and the constructor takes the first key present for each. The Parcel form writes and reads
 * all three in a fixed order.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Image implements Parcelable {
    public static final JsonCreator<Image> CREATOR = new JsonCreator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }

        @Override
        public Image createFromJson(JSONObject in) throws JSONException {
            return new Image(in);
        }
    };

    private final String big;
    private final String small;
    private final String original;

    public Image(JSONObject in) throws JSONException {
        // The big URL is taken from "big", then "image_horizontal", then "image_540x2000". If none
        // of these keys exist, optString gives an empty string, not null.
        if(in.has("big")) {
            big = in.getString("big");
        } else {
            if(in.has("image_horizontal")) {
                big = in.getString("image_horizontal");
            } else {
                big = in.optString("image_540x2000");
            }
		}

        // The small URL uses the same fallback scheme: "small", then "image_vertical", then
        // "image_130x2000".
        if (in.has("small")) {
            small = in.getString("small");
        } else {
            if(in.has("image_vertical")) {
                small = in.getString("image_vertical");
            } else {
                small = in.optString("image_130x2000");
            }
		}
        // Unlike big and small, a missing "original" leaves the field null.
        original = in.optString("original", null);
	}

    private Image() {
        this.big = null;
        this.small = null;
        this.original = null;
    }

    public Image(String small, String big) {
        this.small = small;
        this.big = big;
        this.original = null;
    }

    /**
     * Returns an instance whose three URLs are all null. Member uses it when its JSON has no
     * avatar.
     */
    public static Image emptyImage() {
        return new Image();
	}

	/**
	 * Must read in the order that writeToParcel writes: big, small, original.
	 */
	public Image(Parcel in) {
        big = in.readString();
        small = in.readString();
        original = in.readString();
	}

    @Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(big);
        dest.writeString(small);
        dest.writeString(original);
	}

    public String getBigImageUrl() {
        return big;
    }

    public String getSmallImageUrl() {
        return small;
    }

    public String getOriginalImageUrl() {
        return original;
    }

}

/*
 * Models one selectable stream quality, built from a JSON object or restored from a Parcel through
 * CREATOR. The JSON constructor derives the display title from the numeric resolution. The active
 * flag never comes from JSON and starts false; callers set it, and it survives parceling.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Bitrate implements Parcelable {

	public static final JsonCreator<Bitrate> CREATOR = new JsonCreator<Bitrate>() {

		@Override
		public Bitrate createFromParcel(Parcel source) {
			return new Bitrate(source);
		}

		@Override
		public Bitrate[] newArray(int size) {
			return new Bitrate[size];
		}

		@Override
		public Bitrate createFromJson(JSONObject json) throws JSONException {
			return new Bitrate(json);
		}
	};

	private final int index;
	private final int resolution;
	private final String name;
	private final String title;
	private boolean isActive;

	/**
	 * Missing keys fall back to 0 or "" through optInt and optString, so this never throws for
	 * absent fields. The title is built here once: a "bitrate" of 720 gives "720p", and a missing
	 * one gives "0p".
	 */
	public Bitrate(JSONObject dict) throws JSONException {
		index = dict.optInt("index");
		resolution = dict.optInt("bitrate");
		name = dict.optString("name");

		title = getResolution() + "p";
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

	public int getResolution() {
		return resolution;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The fields are read in exactly the order writeToParcel writes them; reordering either side
	 * corrupts every later field.
	 */
	private Bitrate(Parcel in) {
		index = in.readInt();
		resolution = in.readInt();
		name = in.readString();
		title = in.readString();
		// The boolean travels as an int, 1 for true and 0 for false.
		isActive = in.readInt() > 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(index);
		dest.writeInt(resolution);
		dest.writeString(name);
		dest.writeString(title);
		dest.writeInt(isActive ? 1 : 0);
	}
}

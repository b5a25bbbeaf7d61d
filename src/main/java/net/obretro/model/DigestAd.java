/*
 * Models one slider entry: a typed ad with a title, a description, a 1600x520 image and an
 * optional link, target object id, embedded video and repeat_days value. The type string comes
 * from slider_type and is meant to be compared against the TYPE_ constants. It is built from JSON
 * or restored from a Parcel in matching field order.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class DigestAd implements Parcelable {

	public static final JsonCreator<DigestAd> CREATOR = new JsonCreator<DigestAd>() {

		@Override
		public DigestAd createFromParcel(Parcel source) {
			return new DigestAd(source);
		}

		@Override
		public DigestAd[] newArray(int size) {
			return new DigestAd[size];
		}

		@Override
		public DigestAd createFromJson(JSONObject json) throws JSONException {
			return new DigestAd(json);
		}
	};
	
	/**
	 * Possible values of the slider_type field.
	 */
	public static final String TYPE_VIDEO = "object";
	public static final String TYPE_COLLECTION = "feature";
	public static final String TYPE_URL = "url";
	public static final String TYPE_TV_PROGRAM = "tv_program";
	public static final String TYPE_TV_CHANNEL = "tv_channel";
	
	public final int id;
	public final String type;
	public final int objectId;
	public final String title;
	public final String description;
	public final String link;
	public final String image1600x520;
	public final Video video;
	public final String repeatDays;
	
	/**
	 * id, slider_type, title, description and image_1600x520 are required and throw JSONException
	 * if absent. object_id falls back to 0, while link and repeat_days fall back to "".
	 */
	public DigestAd(JSONObject dict) throws JSONException {
		id = dict.getInt("id");
		type = dict.getString("slider_type");
		objectId = dict.optInt("object_id");
		title = dict.getString("title");
		description = dict.getString("description");
		link = dict.optString("link");
		image1600x520 = dict.getString("image_1600x520"); 
		// The video is parsed only when the key is present; otherwise it stays null.
		// writeParcelable and readParcelable carry that null through a parcel.
		video = dict.has("video") ? Video.CREATOR.createFromJson(dict.getJSONObject("video")) : null;
		repeatDays = dict.optString("repeat_days");
	}
	
	/**
	 * Reads in the exact order writeToParcel writes; the Video class loader is needed to rebuild
	 * the nested video.
	 */
	public DigestAd(Parcel in) {
		id = in.readInt();
		type = in.readString();
		objectId = in.readInt();
		title = in.readString();
		description = in.readString();
		link = in.readString();
		image1600x520 = in.readString();
		video = in.readParcelable(Video.class.getClassLoader());
		repeatDays = in.readString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(type);
		dest.writeInt(objectId);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(link);
		dest.writeString(image1600x520);
		dest.writeParcelable(video, flags);
		dest.writeString(repeatDays);
	}

	@Override
	public int describeContents() {
		return 0;
	}

}

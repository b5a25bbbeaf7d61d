/*
 * Models a titled collection with an image, created from JSON, from a Parcel, or from an id alone.
 * The title can be replaced later and is handed out converted through ModelUtils.safeToHtml rather
 * than as the raw string.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Collection implements Parcelable {

	public static final JsonCreator<Collection> CREATOR = new JsonCreator<Collection>() {

		@Override
		public Collection createFromParcel(Parcel source) {
			return new Collection(source);
		}

		@Override
		public Collection[] newArray(int size) {
			return new Collection[size];
		}

		@Override
		public Collection createFromJson(JSONObject json) throws JSONException {
			return new Collection(json);
		}
	};
	
	private final int id;
	private String title;
	private final Image image;

	/**
	 * Leaves title and image null; setTitle can fill the title later, but the image stays null.
	 */
	public Collection(int id) {
		this.id = id;
		title = null;
		image = null;
	}

	/**
	 * Every key is required here: a missing id, title or image object makes this throw
	 * JSONException.
	 */
	public Collection(JSONObject dict) throws JSONException {
		id = dict.getInt("id");
		title = dict.getString("title");
		image = new Image(dict.getJSONObject("image"));
	}
	
	/**
	 * Reads in the same order writeToParcel writes; the Image class loader is needed to rebuild
	 * the nested parcelable.
	 */
	public Collection(Parcel in) {
		id = in.readInt();
		title = in.readString();
		image = in.readParcelable(Image.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeParcelable(image, flags);
	}

	public int getId() {
		return id;
	}
	
	public CharSequence getTitle() {
		return ModelUtils.safeToHtml(title);
	}
	
	public Image getImage() {
		return image;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}

/*
 * Bundles recommended videos, slider ads, collections and per-category video lists parsed from one
 * JSON object. Each category_id entry in the videos array becomes a key in an insertion-ordered
 * map, so the iteration order follows the JSON. Parceling writes the three lists and then the map,
 * and the Parcel constructor reads them back in that same order.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Digest implements Parcelable {

	public static final JsonCreator<Digest> CREATOR = new JsonCreator<Digest>() {

		@Override
		public Digest createFromParcel(Parcel source) {
			return new Digest(source);
		}

		@Override
		public Digest[] newArray(int size) {
			return new Digest[size];
		}

		@Override
		public Digest createFromJson(JSONObject json) throws JSONException {
			return new Digest(json);
		}
	};
	
	private final List<Video> recommended = new ArrayList<>();
	private final List<DigestAd> sliders = new ArrayList<>();
	private final List<Collection> collections = new ArrayList<>();
	/**
	 * LinkedHashMap keeps categories in the order they appear in the JSON.
	 */
	private final Map<Integer, List<Video>> categories = new LinkedHashMap<>();
	
	private Digest(Parcel in) {
		in.readTypedList(recommended, Video.CREATOR);
		in.readTypedList(sliders, DigestAd.CREATOR);
		in.readTypedList(collections, Collection.CREATOR);
		// the map values hold Video parcelables, so the app class loader is needed
		in.readMap(categories, Video.class.getClassLoader());
	}

	/**
	 * All four arrays are required. Parse order differs from parcel order, which is harmless
	 * because each list is filled on its own.
	 */
	public Digest(JSONObject dict) throws JSONException {
		ModelUtils.parseList(dict.getJSONArray("sliders"), sliders, DigestAd.CREATOR);
		ModelUtils.parseList(dict.getJSONArray("recommended"), recommended, Video.CREATOR);
		ModelUtils.parseList(dict.getJSONArray("collections"), collections, Collection.CREATOR);
		
		JSONArray videosDict = dict.getJSONArray("videos");
		final int count = videosDict.length();
		for (int i = 0; i < count; i++) {
			JSONObject item = videosDict.getJSONObject(i);
			// A repeated category_id replaces the earlier video list for that id.
			final int categoryId = item.getInt("category_id");
			final List<Video> videos = ModelUtils.parseList(item.getJSONArray("video_list"), Video.CREATOR);
			categories.put(categoryId, videos);
		}		
	}

	/**
	 * The field order here must match the reads in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(recommended);
		dest.writeTypedList(sliders);
		dest.writeTypedList(collections);
		dest.writeMap(categories);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The getters return the live collections, not copies.
	 */
	public List<Video> getRecommended() {
		return recommended;
	}

	public List<DigestAd> getSliders() {
		return sliders;
	}

	public List<Collection> getCollections() {
		return collections;
	}

	public Map<Integer, List<Video>> getCategories() {
		return categories;
	}
	
}

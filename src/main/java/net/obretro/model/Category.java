/*
 * Models a content category that carries a list of genre ids. Those ids are resolved to Genre
 * objects only when prepareGenres is given an id-to-genre map, which Configuration does after it
 * loads. Parceling keeps only the id, title and ids, so resolved genres must be rebuilt after a
 * restore.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Parcelable {

	public static final JsonCreator<Category> CREATOR = new JsonCreator<Category>() {

		@Override
		public Category createFromParcel(Parcel source) {
			return new Category(source);
		}

		@Override
		public Category[] newArray(int size) {
			return new Category[size];
		}

		@Override
		public Category createFromJson(JSONObject json) throws JSONException {
			return new Category(json);
		}
	};	
	
	public final int id;
	public final String title;

	/**
	 * Ids as received; the only data used for equality and parceling.
	 */
	private int[] genreIds = new int[0];
	/**
	 * Filled only by prepareGenres; empty until then.
	 */
	private List<Genre> genres = new ArrayList<Genre>();

	public Category(int id, String title) {
		this.id = id;
		this.title = title;
	}
	
	private Category(Parcel in) {
		id = in.readInt();
		title = in.readString();
		genreIds = in.createIntArray();
	}

	/**
	 * id and title are required and throw JSONException if absent; genres is optional.
	 */
	public Category(JSONObject dict) throws JSONException {
		id = dict.getInt("id");
		title = dict.getString("title");		
		genreIds = ModelUtils.asIntArray(dict.optJSONArray("genres"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeIntArray(genreIds);
	}
	
	/**
	 * Clears first, so calling it again with a new map replaces the result instead of appending.
	 * Ids with no entry in the map are skipped: ids [3, 7] with only 3 mapped yield one genre.
	 */
	void prepareGenres(SparseArray<Genre> mapper) {
		genres.clear();
		for (int id : genreIds) {
			Genre genre = mapper.get(id);
			if (genre != null) {
				genres.add(genre);
			}
		}
	}
	
	/**
	 * Returns a copy, so callers cannot change the resolved list.
	 */
	public List<Genre> getGenres() {
		return new ArrayList<Genre>(genres);
	}
	
	/**
	 * Returns the stored array itself, so writing into it changes this category's equality and
	 * hash.
	 */
	public int[] getGenreIds() {
		return genreIds;
	}
	
	public void setGenreIds(int[] genreIds) {
		this.genreIds = genreIds;
	}

	/**
	 * Compares id, title and genre ids only; the resolved genres list is ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Category)) return false;

        Category that = (Category) o;

		if (id != that.id) return false;
		if (!title.equals(that.title)) return false;
        if (!Arrays.equals(genreIds, that.genreIds)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = id;
		result = 31 * result + title.hashCode();
        result = 31 * result + Arrays.hashCode(genreIds);
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("id  = " + id + ", title = " + title);
		if (genreIds == null) {
			sb.append("\n  genre ids is null");
		} else {
			sb.append("\n  genre ids = ").append(Arrays.toString(genreIds));
		}
		return sb.toString();
	}

}

/*
 * Holds app-wide reference data: genres, categories and member types, an optional support info
 * block and a geo code. Both constructors fill the lists and then call updateMappers, which builds
 * the lookup maps that the getters rely on. The maps are never parceled; they are rebuilt from the
 * lists after each restore. Categories resolve their genres against the genre map during that
 * step, so genres must be mapped before categories.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obretro.utils.LangUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration implements Parcelable {

	public static final JsonCreator<Configuration> CREATOR = new JsonCreator<Configuration>() {

		@Override
		public Configuration createFromParcel(Parcel source) {
			return new Configuration(source);
		}

		@Override
		public Configuration[] newArray(int size) {
			return new Configuration[size];
		}

		@Override
		public Configuration createFromJson(JSONObject json) throws JSONException {
			return new Configuration(json);
		}
	};
	
	public static final int SLIDERS = 102;
	public static final int PROMOTIONS = 103;
	public static final int BOUGHT = 104;
	public static final int FAVORITES = 105;
	public static final int SUBSCRIPTIONS = 106;
	public static final int PREMIERES = 107;
	public static final int COLLECTIONS = 108;
	public static final int RECOMMENDATIONS = 109;
	
	public static final int FILMS = 16;
	public static final int CARTOONS = 6;
	public static final int TV_SHOWS = 9;
	public static final int SERIES = 4;
	public static final int TV = 23;
	
	/**
	 * Defaults to "ua" when the JSON has no geo key.
	 */
	private final String geo;
	private final SupportInfo supportInfo;
	private final ArrayList<Genre> genres = new ArrayList<>();
	private final ArrayList<Category> categories = new ArrayList<>();
	private final ArrayList<MemberType> memberTypes = new ArrayList<>();
	
	/**
	 * Filled only by updateMappers and keyed by id; a repeated id keeps the last entry.
	 */
	private final SparseArray<Genre> genreMapper = new SparseArray<>();
	private final SparseArray<Category> categoryMapper = new SparseArray<>();
	
	/**
	 * Maps a member type key to its title.
	 */
	private final Map<String, String> memberTypeMapper = new HashMap<>();
	
	private Configuration(Parcel in) {
		geo = in.readString();
		supportInfo = in.readParcelable(SupportInfo.class.getClassLoader());
		in.readTypedList(genres, Genre.CREATOR);
		in.readTypedList(categories, Category.CREATOR);
		in.readTypedList(memberTypes, MemberType.CREATOR);
		// Rebuilds the lookup maps, which are not part of the parcel.
		updateMappers();
	}

	public Configuration(JSONObject dict) throws JSONException {
		geo = dict.optString("geo", "ua");

		JSONObject supportInfoDict = dict.optJSONObject("support_info");
		// Support info is optional and stays null when the key is absent.
		this.supportInfo = (supportInfoDict != null) ? new SupportInfo(supportInfoDict) : null;

		// The genres, categories and member_types arrays are all required; a missing one throws
		// JSONException.
		ModelUtils.parseList(dict.getJSONArray("genres"), genres, Genre.CREATOR);
		ModelUtils.parseList(dict.getJSONArray("categories"), categories, Category.CREATOR);
		ModelUtils.parseList(dict.getJSONArray("member_types"), memberTypes, MemberType.CREATOR);
		updateMappers();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(geo);
		dest.writeParcelable(supportInfo, flags);
		dest.writeTypedList(genres);
		dest.writeTypedList(categories);
		dest.writeTypedList(memberTypes);
	}
	
	/**
	 * Genres go in first because prepareGenres on each category looks them up in genreMapper; with
	 * the loops swapped every category would end up with no genres. A repeated genre id keeps the
	 * last genre, while findGenre's scan returns the first.
	 */
	private void updateMappers() {
		for (Genre genre : genres) {
			genreMapper.put(genre.id, genre);
		}
		
		for (Category category : categories) {
			category.prepareGenres(genreMapper);
			categoryMapper.put(category.id, category);
		}
		
		for (MemberType memberType : memberTypes) {
			memberTypeMapper.put(memberType.type, memberType.title);
		}
	}

	public SupportInfo getSupportInfo() {
		return supportInfo;
	}
	
	/**
	 * Read-only views over the internal lists.
	 */
	public List<Genre> getGenres() {		
		return Collections.unmodifiableList(genres);
	}
	
	public List<Category> getCategories() {
		return Collections.unmodifiableList(categories);
	}
	
	/**
	 * Returns null for an unknown category id, otherwise a copy of that category's resolved
	 * genres.
	 */
	public List<Genre> getGenresByCategoryId(int categoryId) {
		Category category = categoryMapper.get(categoryId);
		return (category != null) ? category.getGenres() : null;
	}
	
	/**
	 * Unknown ids are skipped, while order and repeats are kept: ids [5, 99, 5] with 99 unknown
	 * give two titles, both for genre 5.
	 */
	public List<String> getGenres(int... genreIds) {
		List<String> genres = new ArrayList<String>();
		for (int id : genreIds) {
			Genre genre = genreMapper.get(id);
			if (genre != null) {
				genres.add(genre.title);
			}
		}
		return genres;
	}
	
	/**
	 * The LinkedHashSet keeps first-seen order and drops repeated titles, so ids [2, 2, 3] give at
	 * most two titles.
	 */
	java.util.Collection<String> getCategories(int... categoryIds) {
		Set<String> categories = new LinkedHashSet<String>();
		for (int id : categoryIds) {
			Category category = categoryMapper.get(id);
			if (category != null) {
				categories.add(category.title);
			}
		}
		return categories;
	}

	/**
	 * Scans the list, unlike getGenres, and returns null when no id matches.
	 */
	public String findGenre(int id) {
		for (Genre genre : genres) {
			if (genre.id == id) {
				return genre.title;
			}
		}
		return null;
	}
	
	public String getGeo() {
		return geo;
	}

	public Category findCategory(int id) {
		for (Category category : categories) {
			if (category.id == id) {
				return category;
			}
		}
		return null;
	}

	/**
	 * Returns null for a type key that is not in the map.
	 */
	public String getMemberTypeTitle(String memberType) {
		return memberTypeMapper.get(memberType);
	}

	/**
	 * Only the three lists are compared; geo and support info play no part in equality or the
	 * hash.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Configuration)) return false;

		Configuration that = (Configuration) o;

		if (!LangUtils.areEquals(genres, that.genres)) return false;
		if (!LangUtils.areEquals(categories, that.categories)) return false;
		if (!LangUtils.areEquals(memberTypes, that.memberTypes)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = LangUtils.hashCodeOf(genres);
		result = 31 * result + LangUtils.hashCodeOf(categories);
		result = 31 * result + LangUtils.hashCodeOf(memberTypes);
		return result;
	}
}

/*
 * Holds one page of comments with the paging values total, offset and limit that came with it. The
 * page is parsed from JSON or restored from a Parcel, and each comment is built through
 * Comment.CREATOR.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentsList implements Parcelable {

	public static final JsonCreator<CommentsList> CREATOR = new JsonCreator<CommentsList>() {

		@Override
		public CommentsList createFromParcel(Parcel source) {
			return new CommentsList(source);
		}

		@Override
		public CommentsList[] newArray(int size) {
			return new CommentsList[size];
		}

		@Override
		public CommentsList createFromJson(JSONObject json) throws JSONException {
			return new CommentsList(json);
		}
	};

	public final int total;
	public final int offset;
	public final int limit;
	
	public final List<Comment> comments = new ArrayList<>();
	
	public CommentsList(Parcel in) {
		total = in.readInt();
		offset = in.readInt();
		limit = in.readInt();
		in.readTypedList(comments, Comment.CREATOR);
	}

	/**
	 * total, offset and limit default to 0 when missing, but the comments array is required and
	 * its absence throws JSONException.
	 */
	public CommentsList(JSONObject dict) throws JSONException {
		total = dict.optInt("total");
		offset = dict.optInt("offset");
		limit = dict.optInt("limit");
		ModelUtils.parseList(dict.getJSONArray("comments"), comments, Comment.CREATOR);
	}

	/**
	 * Returns the live list, so changes by callers alter this object.
	 */
	public List<Comment> getComments() {
		return comments;
	}

	/**
	 * Writes in the same order the Parcel constructor reads.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(total);
		dest.writeInt(offset);
		dest.writeInt(limit);
		dest.writeTypedList(comments);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}

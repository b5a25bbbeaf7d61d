/*
 * Models one comment with its author, parent id, date and text, plus nested replies of the same
 * type. Replies are parsed recursively through CREATOR from JSON and restored through
 * readTypedList from a Parcel. Text getters convert HTML for display and return an empty string
 * for empty values.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.util.ArrayList;
import java.util.Date;

import net.obretro.utils.LangUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Parcelable {

	public static final JsonCreator<Comment> CREATOR = new JsonCreator<Comment>() {

		@Override
		public Comment createFromParcel(Parcel source) {
			return new Comment(source);
		}

		@Override
		public Comment[] newArray(int size) {
			return new Comment[size];
		}

		@Override
		public Comment createFromJson(JSONObject json) throws JSONException {
			return new Comment(json);
		}
	};	
	
	/**
	 * Fields are public and mutable, and the no-argument constructor leaves them unset.
	 */
	public int id;
	public String userName;
	public String userAvatar;
	public int parent;
	public Date date;
	public String text;
	public int subCommentsCount;
	
	/**
	 * Replies are held here and only exposed as a copy.
	 */
	private final ArrayList<Comment> subComments = new ArrayList<>();
	
	public Comment() {}	

	/**
	 * Field order must mirror writeToParcel; the date is restored from its millisecond value.
	 */
	public Comment(Parcel in) {
		id = in.readInt();
		userName = in.readString();
		userAvatar = in.readString();
		parent = in.readInt();
		date = new Date(in.readLong());
		text = in.readString();
		subCommentsCount = in.readInt();
		// Uses this class's own CREATOR, so each reply reads its own replies in turn.
		in.readTypedList(subComments, CREATOR);
	}

	/**
	 * All keys except user_avatar and sub_comments are required and throw JSONException if absent.
	 */
	public Comment(JSONObject dict) throws JSONException {
		id = dict.getInt("id");
		userName = dict.getString("user_name");
		userAvatar = dict.optString("user_avatar");
		parent = dict.getInt("parent_id");
		date = ModelUtils.parseDate(dict.getString("date"));
		text = dict.getString("text");
		subCommentsCount = dict.getInt("sub_comments_count");
		// The count comes from its own key and is not derived from the size of this parsed list.
		ModelUtils.parseList(dict.optJSONArray("sub_comments"), subComments, CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(userName);
		dest.writeString(userAvatar);
		dest.writeInt(parent);
		// The date is sent as epoch milliseconds, which the Parcel constructor turns back into a
		// Date.
		dest.writeLong(date.getTime());
		dest.writeString(text);
		dest.writeInt(subCommentsCount);
		dest.writeTypedList(subComments);
	}
	
	public int getId() {
	    return id;	
	}
	
    public CharSequence getUserName() {
        // An empty name gives "" instead of passing it to Html.fromHtml.
        return LangUtils.isNotEmpty(userName) ? Html.fromHtml(userName) : "";
    }

    public String getUserAvatar() {
		return userAvatar;
	}

	public Date getDate() {
		return date;
	}
	
    public CharSequence getText() {
        return LangUtils.isNotEmpty(text) ? Html.fromHtml(text) : "";
    }
	
	public int getSubCommentsCount() {
		return subCommentsCount;
	}

	/**
	 * A parent id of 0 marks a comment without a parent.
	 */
	public boolean isTopLevel() {
		return parent == 0;
	}

	/**
	 * Returns a fresh copy on each call.
	 */
	public java.util.Collection<? extends Comment> getSubComments() {
		return new ArrayList<>(subComments);
	}
}

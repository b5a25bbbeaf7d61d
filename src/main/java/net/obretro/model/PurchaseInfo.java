/*
 * Groups three optional parts, svod, tvod and dto, read from JSON objects of the same names. Each
 * part is null when its object is missing or has no keys. The Parcel form writes the three in
 * order, nulls included, and reads them back the same way.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseInfo implements Parcelable {

	/**
	 * A plain Parcelable creator with no JSON factory, so this type cannot be passed to
	 * ModelUtils.parseList.
	 */
	public static final Creator<PurchaseInfo> CREATOR = new Creator<PurchaseInfo>() {
		@Override
		public PurchaseInfo createFromParcel(Parcel in) {
			return new PurchaseInfo(in);
		}

		@Override
		public PurchaseInfo[] newArray(int size) {
			return new PurchaseInfo[size];
		}
	};

	public final SvodObject svod;
	public final TvodObject tvod;
	public final DtoObject dto;

	public PurchaseInfo(JSONObject in) throws JSONException {
		final JSONObject svod = in.optJSONObject("svod");
		this.svod = ModelUtils.isNotNull(svod) ? new SvodObject(svod) : null;

		final JSONObject tvod = in.optJSONObject("tvod");
		this.tvod = ModelUtils.isNotNull(tvod) ? new TvodObject(tvod) : null;

		final JSONObject dto = in.optJSONObject("dto");
		this.dto = ModelUtils.isNotNull(dto) ? new DtoObject(dto) : null;
	}

	@Override
	public String toString() {
		return "PurchaseInfo{" +
				"svod=" + svod +
				", tvod=" + tvod +
				", dto=" + dto +
				'}';
	}

	public PurchaseInfo(Parcel in) {
		// The class loaders of the exact types are passed so that readParcelable can find their
		// CREATOR fields.
		this.svod = in.readParcelable(SvodObject.class.getClassLoader());
		this.tvod = in.readParcelable(TvodObject.class.getClassLoader());
		this.dto = in.readParcelable(DtoObject.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(svod, flags);
		dest.writeParcelable(tvod, flags);
		dest.writeParcelable(dto, flags);
	}
}

/*
 * Holds a titled list of TV packages that is built from a JSON object or restored from a Parcel,
 * and can be written back to a Parcel. The JSON and Parcel constructors both fill the same final
 * packages list, so either path gives the same shape.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TvPackageList implements Parcelable {
    public final String title;
    /**
     * Filled once by whichever constructor runs. getPackages returns this same list, so changes a
     * caller makes show up when the object is parcelled later.
     */
    public final ArrayList<TvPackage> packages = new ArrayList<TvPackage>();

    private TvPackageList(Parcel in) {
        title = in.readString();
        // Must read in the order writeToParcel writes: the title first, then the typed list.
        in.readTypedList(packages, TvPackage.CREATOR);
    }

    public TvPackageList(JSONObject in) throws JSONException {
        // optString gives an empty string, not null, when "title" is absent.
        title = in.optString("title");
        ModelUtils.parseList(in.optJSONArray("packages"), packages, TvPackage.CREATOR);
    }

    public String getTitle() {
        return title;
    }

    public List<TvPackage> getPackages() {
        return packages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeTypedList(packages);
    }

    public static final JsonCreator<TvPackageList> CREATOR = new JsonCreator<TvPackageList>() {
        @Override
        public TvPackageList createFromParcel(Parcel in) {
            return new TvPackageList(in);
        }

        @Override
        public TvPackageList[] newArray(int size) {
            return new TvPackageList[size];
        }

        @Override
        public TvPackageList createFromJson(JSONObject in) throws JSONException {
            return new TvPackageList(in);
        }
    };
}

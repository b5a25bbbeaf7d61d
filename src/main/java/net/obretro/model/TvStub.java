/*
 * A VideoStub that is created directly or rebuilt from a Parcel, with all fields and parcelling
 * coming from VideoStub. Its CREATOR is a plain Parcelable.Creator, so it has no JSON path.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TvStub extends VideoStub {

    public TvStub(int categoryId, String stub, String title) {
        super(categoryId, stub, title);
    }

    private TvStub(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<TvStub> CREATOR = new Parcelable.Creator<TvStub>() {
        @Override
        public TvStub createFromParcel(Parcel in) {
            return new TvStub(in);
        }

        @Override
        public TvStub[] newArray(int size) {
            return new TvStub[size];
        }
    };
}

/*
 * A small parcelable reference to a video, holding an id, a short title and a full title kept in
 * the stub field. Its string form is the full title.
 */
package net.obretro.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoStub implements Parcelable {
    public static final Parcelable.Creator<VideoStub> CREATOR = new Parcelable.Creator<VideoStub>() {
        @Override
        public VideoStub createFromParcel(Parcel source) {
            return new VideoStub(source);
        }

        @Override
        public VideoStub[] newArray(int size) {
            return new VideoStub[size];
        }
    };
    private final int id;
    private final String title;
    private final String stub;

    /**
     * Note the argument order: the full title comes before the short title, which differs from the
     * parcel order.
     */
    public VideoStub(int id, String stub, String title) {
        this.id = id;
        this.stub = stub;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getFullTitle() {
        return stub;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads id, then title, then stub, the same order writeToParcel writes them.
     */
    protected VideoStub(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.stub = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.stub);
    }

    @Override
    public String toString() {
        return getFullTitle();
    }
}

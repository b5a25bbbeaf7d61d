/*
 * An EPG channel: the id and title from EpgTitleEntity, plus optional pictures and the channel's
 * list of programs. It is built from a JSON object, whose "programs" array is parsed through
 * EpgProgram.CREATOR, or from a Parcel. It can also be built directly from a list, which is copied
 * so that later changes to the caller's list do not reach the channel.
 */
package net.obretro.model.epg;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import net.obretro.model.JsonCreator;
import net.obretro.model.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EpgChannel extends EpgTitleEntity {

    public static final JsonCreator<EpgChannel> CREATOR = new JsonCreator<EpgChannel>() {

        @Override
        public EpgChannel createFromParcel(Parcel source) {
            return new EpgChannel(source);
        }

        @Override
        public EpgChannel[] newArray(int size) {
            return new EpgChannel[size];
        }

        @Override
        public EpgChannel createFromJson(JSONObject json) throws JSONException {
            return new EpgChannel(json);
        }

    };

    private final List<EpgProgram> programs;

    private EpgPictures pictures;

    public EpgChannel(int id, String title, List<EpgProgram> programs) {
        super(id, title);
        this.programs = new ArrayList<>(programs);
    }

    public EpgChannel(JSONObject json) throws JSONException {
        super(json);

        // pictures stays null when the JSON has no "pictures" object, and writeParcelable and
        // readParcelable carry that null through parcels.
        JSONObject picturesJson = json.optJSONObject("pictures");
        pictures = picturesJson != null ? new EpgPictures(picturesJson) : null;

        programs = ModelUtils.parseList(json.optJSONArray("programs"), EpgProgram.CREATOR);
    }

    public EpgPictures getPictures() {
        return pictures;
    }

    public List<EpgProgram> getPrograms() {
        return programs;
    }

    private EpgChannel(Parcel in) {
        // Superclass fields come first, then pictures, then programs, matching writeToParcel.
        super(in);

        pictures = in.readParcelable(EpgPictures.class.getClassLoader());

        programs = in.createTypedArrayList(EpgProgram.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(pictures, flags);

        dest.writeTypedList(programs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}

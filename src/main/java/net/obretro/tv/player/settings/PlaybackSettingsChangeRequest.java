/*
 * Parcelable bundle of one settings choice: the kind of change, the title resource for the list,
 * and the options offered. It travels from PlaybackSettingsHelper through an Intent and fragment
 * arguments to the settings screen.
 */
package net.obretro.tv.player.settings;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PlaybackSettingsChangeRequest implements Parcelable {

    public final int changeType;
    public final int titleResId;
    public final List<PlaybackSettingsVariant> variants = new ArrayList<>();

    public PlaybackSettingsChangeRequest(int changeType, int title, List<PlaybackSettingsVariant> variants) {
        this.changeType = changeType;
        this.titleResId = title;
        // Copies the caller's variants, so later edits to that list don't alter the request; the
        // variant objects themselves are shared.
        this.variants.addAll(variants);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the order of reads in the private Parcel constructor
        // below.
        dest.writeInt(changeType);
        dest.writeInt(titleResId);
        dest.writeTypedList(variants);
    }

    public static final Creator<PlaybackSettingsChangeRequest> CREATOR =
            new Creator<PlaybackSettingsChangeRequest>() {

        @Override
        public PlaybackSettingsChangeRequest createFromParcel(Parcel source) {
            return new PlaybackSettingsChangeRequest(source);
        }

        @Override
        public PlaybackSettingsChangeRequest[] newArray(int size) {
            return new PlaybackSettingsChangeRequest[size];
        }
    };

    private PlaybackSettingsChangeRequest(Parcel source) {
        this.changeType = source.readInt();
        this.titleResId = source.readInt();
        // Fills the list that already exists, because the final field can't be reassigned.
        source.readTypedList(variants, PlaybackSettingsVariant.CREATOR);
    }
}

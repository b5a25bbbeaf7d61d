/*
 * One selectable option in a settings list: the index sent back when it is chosen, a label given
 * either as a literal string or as a string resource, and whether it is the current choice. It is
 * parcelled inside PlaybackSettingsChangeRequest.
 */
package net.obretro.tv.player.settings;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.model.AudioTrack;

public class PlaybackSettingsVariant implements Parcelable {

    /**
     * Marks that the label is the literal title rather than a resource.
     */
    private static final int UNKNOWN_TITLE_RES_ID = -1;

    public final int index;
    public final String title;
    public final int titleResId;
    public boolean selected;


    public static PlaybackSettingsVariant fromAudioTrack(AudioTrack audioTrack) {
        // Audio options use the track's own index, title and active flag.
        return new PlaybackSettingsVariant(audioTrack.getIndex(), audioTrack.getTitle(), audioTrack.isActive());
    }


    public PlaybackSettingsVariant(int index, String title, boolean selected) {
        this.index = index;
        this.title = title;
        // A string title leaves titleResId unknown, so hasTitleResId is false and the screen shows
        // the string.
        this.titleResId = UNKNOWN_TITLE_RES_ID;
        this.selected = selected;
    }

    public PlaybackSettingsVariant(int index, int titleResId, boolean selected) {
        this.index = index;
        // A resource title leaves title null, and the screen loads the resource instead.
        this.title = null;
        this.titleResId = titleResId;
        this.selected = selected;
    }


    private PlaybackSettingsVariant(Parcel source) {
        this.index = source.readInt();
        this.title = source.readString();
        this.titleResId = source.readInt();
        // Any positive value means selected, matching the 1 or 0 written below. The order of reads
        // must match writeToParcel.
        this.selected = source.readInt() > 0;
    }


    public boolean hasTitleResId() {
        return titleResId != UNKNOWN_TITLE_RES_ID;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(title);
        dest.writeInt(titleResId);
        dest.writeInt(selected ? 1 : 0);
    }

    public static final Parcelable.Creator<PlaybackSettingsVariant> CREATOR =
            new Parcelable.Creator<PlaybackSettingsVariant>() {

        @Override
        public PlaybackSettingsVariant createFromParcel(Parcel source) {
            return new PlaybackSettingsVariant(source);
        }

        @Override
        public PlaybackSettingsVariant[] newArray(int size) {
            return new PlaybackSettingsVariant[size];
        }
    };
}

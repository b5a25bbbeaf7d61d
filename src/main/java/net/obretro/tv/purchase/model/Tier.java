/*
 * Groups the options of one video under a single purchase type, either rent or buy, and tracks
 * which option is currently chosen. Options are matched by their quality string. addOption
 * reassigns the current option, and selectOption switches it or throws. The store ids used for
 * purchases are read from the current option.
 */
package net.obretro.tv.purchase.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.obretro.utils.LangUtils;

public final class Tier implements Parcelable {

    public enum Type {
        TVOD,    // rent
        DTO      // buy
    }

    private int videoId;

    /**
     * Kept in insertion order, and quality lookups return the first match.
     */
    private List<Option> options = new ArrayList<Option>();
    /**
     * Reassigned on every addOption call, so a choice made with selectOption is overwritten if
     * another option is added afterwards.
     */
    private Option currentOption;
    private Type type;

    public Tier() { }

    public Tier(Parcel in) {
        // Reads the current option, the list and the type in the same order writeToParcel writes
        // them.
        this.currentOption = in.readParcelable(Option.class.getClassLoader());
        in.readTypedList(options, Option.CREATOR);
        this.type = Type.valueOf(in.readString());
    }

    public boolean hasQuality(String quality) {
        for (Option o : options) {
            if (LangUtils.equals(quality, o.getQuality())) {
                return true;
            }
        }
        return false;
    }

    public Option getOptionsByQuality(String quality) {
        for (Option o : options) {
            if (LangUtils.equals(quality, o.getQuality())) {
                return o;
            }
        }
        return null;
    }

    /**
     * When no option has the requested quality, it throws and leaves currentOption unchanged.
     */
    public void selectOption(String quality) {
        for (Option o : options) {
            if (LangUtils.equals(quality, o.getQuality())) {
                this.currentOption = o;
                return;
            }
        }
        throw new IllegalArgumentException("Could not find options with quality: " + quality);
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    @NonNull
    public Option getCurrentOption() {
        return currentOption;
    }

    public void addOption(Option o) {
        options.add(o);
        currentOption = LangUtils.first(options);
    }

    public void setType(Type type) {
        this.type = type;
    }

    public List<Option> getOptions() {
        // Returns the live list, so changes made through it do not update currentOption.
        return options;
    }

    public int getVideoId() {
        return videoId;
    }

    public Type getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(this.currentOption, flags);
        out.writeTypedList(this.options);
        // The type must have been set before parcelling, because name() is called on it.
        out.writeString(this.type.name());
    }

    public static final Parcelable.Creator<Tier> CREATOR = new Parcelable.Creator<Tier>() {
        public Tier createFromParcel(Parcel in) {
            return new Tier(in);
        }

        public Tier[] newArray(int size) {
            return new Tier[size];
        }
    };

}

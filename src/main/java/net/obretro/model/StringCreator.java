/*
 * Parcel creator that can also build an object from a plain string.
 */
package net.obretro.model;

import android.os.Parcelable;

public interface StringCreator<T> extends Parcelable.Creator<T> {

    T createFromString(String in);
}

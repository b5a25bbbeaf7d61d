/*
 * Pairs a DRM scheme with its license server URL so both can be handed between components in a
 * Parcel.
 */
package net.obretro.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The DRM scheme of a protected stream and its license server.
 */
public class SecureInfo implements Parcelable {

    public static final Parcelable.Creator<SecureInfo> CREATOR = new Creator<SecureInfo>() {
        @Override
        public SecureInfo createFromParcel(Parcel source) {
            // Arguments run left to right, so the type name is read before the license server,
            // matching writeToParcel; valueOf throws for a name that is no SecureType constant.
            return new SecureInfo(SecureType.valueOf(source.readString()), source.readString());
        }

        @Override
        public SecureInfo[] newArray(int size) {
            return new SecureInfo[size];
        }
    };

    private final SecureType type;
    private final String licenseServer;

    public SecureInfo(SecureType type, String licenseServer) {
        this.type = type;
        this.licenseServer = licenseServer;
    }

    public SecureType getType() {
        return type;
    }

    public String getLicenseServer() {
        return licenseServer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum travels by its name, so type must be non-null when writing.
        dest.writeString(type.name());
        dest.writeString(licenseServer);
    }
}

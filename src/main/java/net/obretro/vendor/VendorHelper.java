/*
 * Works out which Vendor the running app belongs to from a name stored in Android application
 * metadata. The name is looked up first in the metadata of a separate marker package, then in the
 * app's own. It is matched case-insensitively against each Vendor's name, and the match is kept
 * only if every one of its verifiers passes. A missing name, unknown name or failed check yields
 * the default vendor given to the constructor.
 */
package net.obretro.vendor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class VendorHelper {

    public VendorHelper(Context context) {
        // Falls back to Vendor.DEFAULT when no other default is supplied.
        this(context, sDefaultVendor);
    }

    public VendorHelper(Context context, Vendor defaultVendor) {
        mContext = context;
        mDefaultVendor = defaultVendor;
    }

    public Vendor findVendor() {
        Vendor vendor;
        String vendorName = getVendorName();
        if (!TextUtils.isEmpty(vendorName)) {
            vendor = null;
            // search vendor
            for (Vendor each : Vendor.values()) {
                if (each.vendorName.equalsIgnoreCase(vendorName)) {
                    vendor = each;
                    break;
                }
            }
            // check if proposed vendor is right
            if (vendor != null && !vendor.verifiers.isEmpty()) {
                boolean satisfies = false;
                for (VendorVerifier verifier : vendor.verifiers) {
                    satisfies = verifier.satisfies();
                    if (!satisfies) {
                        break;
                    }
                }
                if (!satisfies) {
                    vendor = null;
                }
            }
            // no vendor found use default
            if (vendor == null) {
                vendor = mDefaultVendor;
            }
        } else {
            vendor = mDefaultVendor;
        }
        return vendor;
    }

    private String getVendorName() {
        // The marker package wins: if it is installed and carries a non-empty name, the app's own
        // metadata is never read.
        String vendorName = getVendorNameFromMetadata(MARKER_APPLICATION_PACKAGE_NAME);
        if (TextUtils.isEmpty(vendorName)) {
            String appPackageName = mContext.getPackageName();
            vendorName = getVendorNameFromMetadata(appPackageName);
        }
        return vendorName;
    }

    private String getVendorNameFromMetadata(String packageName) {
        String vendorName = null;
        PackageManager packageManager = mContext.getPackageManager();
        try {
            // GET_META_DATA is needed here, since without it the metaData bundle is not filled in.
            ApplicationInfo info = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                vendorName = info.metaData.getString(VENDOR_NAME_METADATA_KEY);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed counts the same as absent metadata, so getVendorName
            // moves on to the next source.
            vendorName = null;
        }
        return vendorName;
    }

    private static final boolean DEBUG = false;
    private static final String TAG = "VendorHelper";

    private final Context mContext;

    private final Vendor mDefaultVendor;
    private static final Vendor sDefaultVendor = Vendor.DEFAULT;

    private static final String VENDOR_NAME_METADATA_KEY = "net.obretro.vendor.name";
    private static final String MARKER_APPLICATION_PACKAGE_NAME = "net.obretro.vendor";


}

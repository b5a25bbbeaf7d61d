/*
 * Lists the known vendors, each with a name matched against app metadata, its API and DRM key
 * pairs, its capabilities and verifiers that must all pass before the vendor is accepted.
 * Vendor.from builds a VendorHelper, which reads the name and falls back to DEFAULT when nothing
 * matches or a check fails.
 */
package net.obretro.vendor;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public enum Vendor {
    DEFAULT(
            "default",
            ApiKey.DEFAULT,
            ApiKey.DEFAULT_DRM,
            new VendorVerifier[]{}),
    VIDEOSTRONG(
            "videostrong",
            ApiKey.TVBOX_PREINSTALL,
            ApiKey.DEFAULT_DRM,
            new VendorCapabilities.Builder().promo().build(),
            new VideostrongDeviceVerifier());

    /**
     * Vendors declared without capabilities get a plain VendorCapabilities, so every flag is
     * false.
     */
    Vendor(String vendorName, ApiKey apiKey, ApiKey drmApiKey, VendorVerifier... verifiers) {
        this(vendorName, apiKey, drmApiKey, new VendorCapabilities(), verifiers);
    }

    Vendor(String vendorName, ApiKey apiKey, ApiKey drmApiKey, VendorCapabilities capabilities,
            VendorVerifier... verifiers) {
        this.vendorName = vendorName;
        this.apiKey = apiKey;
        this.drmApiKey = drmApiKey;
        this.capabilities = capabilities;
        // An empty verifier array gives an empty list, which findVendor treats as needing no
        // device check.
        this.verifiers = new ArrayList<VendorVerifier>();
        for (int i = 0; i < verifiers.length; i++) {
            this.verifiers.add(verifiers[i]);
        }
    }

    public static Vendor from(Context context) {
        return new VendorHelper(context).findVendor();
    }

    public final String vendorName;
    public final ApiKey apiKey;
    public final ApiKey drmApiKey;
    public final VendorCapabilities capabilities;
    final List<VendorVerifier> verifiers;
}

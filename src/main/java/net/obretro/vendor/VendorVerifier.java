package net.obretro.vendor;

/**
 * Device check that a vendor must pass to be selected.
 */
public interface VendorVerifier {
    boolean satisfies();
}

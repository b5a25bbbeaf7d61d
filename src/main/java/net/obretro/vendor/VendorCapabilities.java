/*
 * Feature flags for a vendor, set through Builder; an instance built with the plain constructor
 * has every flag false.
 */
package net.obretro.vendor;

public class VendorCapabilities {

    public boolean supportsPromo() {
        return promo;
    }

    private boolean promo;

    public static class Builder {

        public Builder promo() {
            this.promo = true;
            return this;
        }

        public VendorCapabilities build() {
            VendorCapabilities capabilities = new VendorCapabilities();
            capabilities.promo = this.promo;
            return capabilities;
        }

        public boolean promo;
    }
}

package net.obretro.purchase.googleplay.util;

/**
 * Part of the Google Play in-app billing stand-in (the store can't be had here): an owned item, its
 * receipt being the order's JSON, as the store sends it.
 */
public class Purchase {

    final String sku;
    private final String receipt;

    Purchase(String sku, String receipt) {
        this.sku = sku;
        this.receipt = receipt;
    }

    public String getSignature() {
        return "";
    }

    public String getReceipt() {
        return receipt;
    }
}

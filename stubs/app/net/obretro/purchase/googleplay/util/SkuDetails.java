package net.obretro.purchase.googleplay.util;

/**
 * Part of the Google Play in-app billing stand-in (the store can't be had here): a store item with
 * its display price.
 */
public class SkuDetails {

    final String sku;
    final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }
}

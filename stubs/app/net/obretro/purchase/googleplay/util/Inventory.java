package net.obretro.purchase.googleplay.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the Google Play in-app billing stand-in (the store can't be had here): the items asked
 * for, with their details and the ones owned.
 */
public class Inventory {

    final Map<String, SkuDetails> details = new HashMap<>();
    final Map<String, Purchase> purchases = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public Map<String, String> getPricing(List<String> skus) {
        Map<String, String> pricing = new HashMap<>();
        for (String sku : skus) {
            if (details.containsKey(sku)) {
                pricing.put(sku, details.get(sku).price);
            }
        }
        return pricing;
    }
}

package net.obretro.purchase.googleplay.util;

/**
 * Opens the billing stand-in's store for payment, for tests of what a paid purchase does.
 */
public final class Store {

    private Store() {
    }

    public static void setPaid(boolean paid) {
        BillingHelper.paid = paid;
    }
}

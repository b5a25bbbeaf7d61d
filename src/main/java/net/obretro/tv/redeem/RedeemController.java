/*
 * Receives a validated promo code from the redeem input fragment.
 */
package net.obretro.tv.redeem;

public interface RedeemController {
    void onActivateCode(String promoCode);
}

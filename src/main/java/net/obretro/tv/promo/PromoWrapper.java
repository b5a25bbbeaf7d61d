/*
 * Holds, in final fields, a promo together with the string resource ids for its title and
 * description.
 */
package net.obretro.tv.promo;

import net.obretro.model.Promo;

public class PromoWrapper {

    public final int titleResId;
    public final int descriptionResId;
    public final Promo promo;

    public PromoWrapper(int titleResId, int descriptionResId, Promo promo) {
        this.titleResId = titleResId;
        this.descriptionResId = descriptionResId;
        this.promo = promo;
    }
}

/*
 * Distinct request codes, 2001 to 2008, for startActivityForResult calls, kept in one place so
 * onActivityResult handlers can tell results apart.
 */
package net.obretro.tv.activities;

public final class RequestCode {
    public static final int PROMO = 2001;
    public static final int PURCHASE = 2002;
    public static final int AUTHORIZATION = 2003;
	public static final int PACKAGES_SELECT = 2004;
    public static final int SIGN_OUT = 2005;
    public static final int ACTIVATE_PROMO = 2006;
    public static final int REDEEM = 2007;
    public static final int GOOGLE_SIGN_IN = 2008;

    private RequestCode() {
        // no instance
    }
}

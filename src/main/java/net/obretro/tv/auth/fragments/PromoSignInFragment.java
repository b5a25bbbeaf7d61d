/*
 * Same sign-in step as SignInFragment, except that its guidance panel inflates auth_promo_guidance
 * instead of the regular layout.
 */
package net.obretro.tv.auth.fragments;

import androidx.leanback.widget.GuidanceStylist;

import net.obretro.tv.R;

public class PromoSignInFragment extends SignInFragment {

    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        return new SignInPromoGuidanceStylist();
    }

    private static final class SignInPromoGuidanceStylist extends SignInGuidanceStylist {

        @Override
        public int onProvideLayoutId() {
            return R.layout.auth_promo_guidance;
        }
    }
}

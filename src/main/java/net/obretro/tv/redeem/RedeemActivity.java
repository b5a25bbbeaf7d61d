/*
 * Hosts the promo code redemption flow. On first creation, a logged-in user goes straight to the
 * code input fragment, and anyone else goes to login. A successful login opens the input. An
 * entered code is handed to ActivatePromoActivity. A successful activation is passed back to this
 * activity's caller, and every other result closes the activity.
 */
package net.obretro.tv.redeem;

import android.content.Intent;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepFragment;

import net.obretro.model.Promo;
import net.obretro.tv.UserSession;
import net.obretro.tv.activities.ContainerActivity;
import net.obretro.tv.activities.RequestCode;
import net.obretro.tv.auth.AuthActivity;
import net.obretro.tv.promo.ActivatePromoActivity;
import net.obretro.tv.promo.PromoActivity;

public class RedeemActivity extends ContainerActivity implements RedeemController {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation this step is skipped, because the framework restores the fragment that is
        // already shown.
        if (savedInstanceState == null) {
            if (UserSession.isLoggedIn()) {
                startPromoCodeInput();
            } else {
                startLogin();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful authorization opens the code input.
        if (requestCode == RequestCode.AUTHORIZATION && resultCode == AuthActivity.RESULT_AUTH_SUCCESS) {
            startPromoCodeInput();
        } else if (requestCode == RequestCode.ACTIVATE_PROMO && resultCode == PromoActivity.RESULT_CODE_SUCCESS) {
            // the result has to be set before finishing to reach the caller
            setResult(resultCode, data);
            finish();
        } else {
            // Any other combination closes the activity without setting a result. This covers a
            // cancelled login and a failed activation.
            finish();
        }
    }

    public void startLogin() {
        AuthActivity.showWithPromo(this);
    }

    private void startPromoCodeInput() {
        RedeemFragment redeemFragment = new RedeemFragment();
        // Adds the input fragment as the root guided step, filling the whole content view.
        GuidedStepFragment.addAsRoot(this, redeemFragment, android.R.id.content);
    }

    @Override
    public void onActivateCode(String promoCode) {
        // The outcome is handled in onActivityResult under RequestCode.ACTIVATE_PROMO.
        ActivatePromoActivity.activatePromo(this, new Promo(promoCode));
    }

}

/*
 * Hosts the promo flow in a guided step screen and passes final activation outcomes back to its
 * caller. With a promo in the intent it shows the implicit flow for that promo; without one it
 * shows the explicit flow, where the user supplies a code. As a RedeemController it gets typed
 * codes through onActivateCode and launches ActivatePromoActivity itself. It forwards login events
 * to its root PromoFragment.
 */
package net.obretro.tv.promo;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepFragment;

import net.obretro.model.Promo;
import net.obretro.model.User;
import net.obretro.tv.activities.ContainerActivity;
import net.obretro.tv.activities.RequestCode;
import net.obretro.tv.redeem.RedeemController;

public class PromoActivity extends ContainerActivity implements RedeemController {

    /**
     * These custom codes are distinct from RESULT_CANCELED (0) and RESULT_OK (-1), so callers can
     * tell promo outcomes apart from a plain cancel.
     */
    public static final int RESULT_CODE_SUCCESS = 1;
    public static final int RESULT_CODE_ERROR_RETRY = 2;
    public static final int RESULT_CODE_ERROR_ALREADY_CONSUMED = 3;

    private static final String EXTRA_PROMO_CODE = "extra_promo_code";

    public static void launchPromoFlow(Fragment fragment, Promo promo) {
        Intent intent = new Intent(fragment.getActivity(), PromoActivity.class);
        intent.putExtra(EXTRA_PROMO_CODE, promo);
        fragment.startActivityForResult(intent, RequestCode.PROMO);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The root fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Promo promo = intent.getParcelableExtra(EXTRA_PROMO_CODE);

            GuidedStepFragment fragment;
            if (promo == null) {
                fragment = PromoFragment.createExplicitPromoFragment();
            } else {
                fragment = PromoFragment.createImplicitPromoFragment(promo);
            }

            GuidedStepFragment.addAsRoot(this, fragment, android.R.id.content);
        }
    }

    @Override
    protected void onUserLogged(User user) {
        super.onUserLogged(user);

        if (user != null) {
            // Only a PromoFragment at the root container is told. If another step, such as a
            // redeem step, is showing, the login is not forwarded.
            Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
            if (fragment instanceof PromoFragment) {
                ((PromoFragment) fragment).onUserLogged();
            }
        }
    }

    @Override
    public void onActivateCode(String code) {
        // The typed code is wrapped in a new Promo, and the activation result returns here, not to
        // PromoFragment.
        ActivatePromoActivity.activatePromo(this, new Promo(code));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Success and already consumed both end the flow and pass the same code upward. Retry and
        // cancel keep this screen open.
        if (requestCode == RequestCode.ACTIVATE_PROMO &&
                (resultCode == RESULT_CODE_SUCCESS ||
                        resultCode == RESULT_CODE_ERROR_ALREADY_CONSUMED)) {
            setResult(resultCode);
            finish();
        }
    }
}

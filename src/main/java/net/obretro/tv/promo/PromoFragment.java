/*
 * Presents the guided promo step: an activate or sign-in action plus a cancel action, beside
 * support info drawn by PromoGuidanceStylist. Mode and promo travel in the arguments bundle, so
 * they survive recreation. In implicit mode, activate launches ActivatePromoActivity for the given
 * promo from this fragment. In explicit mode, it pushes a RedeemFragment. When a login arrives
 * through the host, onUserLogged swaps sign-in for activate. Activation results for launches from
 * this fragment come back to onActivityResult here, which closes the host on success or an already
 * consumed code.
 */
package net.obretro.tv.promo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import java.util.ArrayList;
import java.util.List;

import net.obretro.model.Promo;
import net.obretro.tv.R;
import net.obretro.tv.UserSession;
import net.obretro.tv.activities.RequestCode;
import net.obretro.tv.auth.AuthActivity;
import net.obretro.tv.auth.fragments.BaseGuidedStepFragment;
import net.obretro.tv.redeem.RedeemFragment;
import net.obretro.tv.utils.CustomGuidedActionsStylist;

@SuppressWarnings("ResourceType")
public class PromoFragment extends BaseGuidedStepFragment {

    private static final String EXTRA_PROMO = "extra_promo";
    private static final String EXTRA_MODE = "extra_mode";
    private static final int PROMO_MODE_IMPLICIT = 1;
    private static final int PROMO_MODE_EXPLICIT = 2;
    private static final int ACTION_ACTIVATE = 1;
    private static final int ACTION_SIGN_IN = 2;
    private static final int ACTION_CANCEL = 3;

    private Promo promo;
    private int mode;

    public static PromoFragment createImplicitPromoFragment(Promo promo) {
        return createPromoFragment(PROMO_MODE_IMPLICIT, promo);
    }

    public static PromoFragment createExplicitPromoFragment() {
        return createPromoFragment(PROMO_MODE_EXPLICIT, null);
    }

    /**
     * The explicit mode stores a null promo, so activate must not use promo in that mode.
     */
    private static PromoFragment createPromoFragment(int mode, Promo promo) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_MODE, mode);
        args.putParcelable(EXTRA_PROMO, promo);
        PromoFragment fragment = new PromoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        promo = getArguments().getParcelable(EXTRA_PROMO);
        mode = getArguments().getInt(EXTRA_MODE);
    }

    @Override
    public int onProvideTheme() {
        return R.style.Theme_Obretro_Leanback_GuidedStep;
    }

    @Override
    @NonNull
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // The guidance text is all null because PromoGuidanceStylist fills the panel from its own
        // layout.
        return new GuidanceStylist.Guidance(null, null, null, null);
    }

    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        return new PromoGuidanceStylist();
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // The first action depends on the login state when the actions are built. It updates later
        // only through onUserLogged, and cancel always comes second.
        actions.add(UserSession.isLoggedIn() ? createActivateAction() : createSignInAction());
        actions.add(createDismissAction());

        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new CustomGuidedActionsStylist();
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {

        // Action ids are the small constants above, so the narrowing cast loses nothing. Any other
        // id is ignored before the base handling runs.
        switch ((int) action.getId()) {
            case ACTION_ACTIVATE:
                activate();
                break;
            case ACTION_SIGN_IN:
                signIn();
                break;
            case ACTION_CANCEL:
                dismiss();
                break;
        }

        super.onGuidedActionClicked(action);
    }

    private void activate() {
        switch (mode) {
            case PROMO_MODE_IMPLICIT:
                ActivatePromoActivity.activatePromo(this, promo);
                break;
            case PROMO_MODE_EXPLICIT:
                // The redeem step goes on top of this fragment, so going back returns to it.
                GuidedStepFragment.add(getFragmentManager(), new RedeemFragment());
                break;
        }
    }

    private void signIn() {
        AuthActivity.show(getActivity());
    }

    private void dismiss() {
        Activity activity = getActivity();
        // Cancelling reports RESULT_CANCELED to the activity's caller and closes the whole flow,
        // not just this step.
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

    /**
     * The host calls this after a login. It rebuilds the whole action list, so the sign-in action
     * is replaced by activate while cancel keeps its place.
     */
    void onUserLogged() {
        List<GuidedAction> actions = new ArrayList<>();
        actions.add(createActivateAction());
        actions.add(createDismissAction());
        setActions(actions);
    }

    private GuidedAction createSignInAction() {
        return createAction(getActivity(), ACTION_SIGN_IN, getString(R.string.promo_guide_action_sign_in_activate));
    }

    private GuidedAction createActivateAction() {
        return createAction(getActivity(), ACTION_ACTIVATE, getString(R.string.promo_guide_action_activate));
    }

    private GuidedAction createDismissAction() {
        return createAction(getActivity(), ACTION_CANCEL, getString(R.string.promo_guide_action_cancel));
    }

    private GuidedAction createAction(Context context, long id, String title) {
        return new GuidedAction.Builder(context)
                .id(id)
                .title(title)
                .build();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Retry and cancel results fall through, so the step stays open for another attempt.
        if (requestCode == RequestCode.ACTIVATE_PROMO &&
                (resultCode == PromoActivity.RESULT_CODE_SUCCESS ||
                        resultCode == PromoActivity.RESULT_CODE_ERROR_ALREADY_CONSUMED)) {
            Activity activity = getActivity();
            activity.setResult(resultCode);
            activity.finish();
        }
    }
}

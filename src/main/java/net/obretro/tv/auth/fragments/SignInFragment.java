/*
 * Builds the first sign-in step as a leanback guided step: onCreateActions lists the choices, and
 * onGuidedActionClicked routes each one by id through the hosting AuthActivity. Login and
 * registration write the action into the activity's shared UserInput builder and push the e-mail
 * step. Google sign-in hands over to PlusLoginFragment. The terms choice opens its own screen.
 */
package net.obretro.tv.auth.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import java.util.List;

import net.obretro.tv.R;
import net.obretro.tv.activities.TermsActivity;
import net.obretro.tv.auth.AuthActivity;
import net.obretro.tv.helpers.GooglePlayServicesHelper;
import net.obretro.tv.utils.CustomGuidedActionsStylist;

/**
 * Root step of sign-in: e-mail login, registration, Google sign-in (when Play services are there)
 * and the terms of use.
 */
public class SignInFragment extends BaseGuidedStepFragment {

    //region Actions
    public static final int ACTION_LOGIN = 1;
    public static final int ACTION_REGISTER = 2;
    /**
     * Only identifies the button here; unlike login and registration, this id is not written into
     * the UserInput builder.
     */
    public static final int ACTION_GOOGLE = 3;
    public static final int ACTION_TERMS = 4;
    //endregion Actions

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getString(R.string.auth_sign_in_title),
                getString(R.string.auth_sign_in_description), null, null);
    }

    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        return new SignInGuidanceStylist();
    }

    @NonNull
    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new CustomGuidedActionsStylist();
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        addAction(actions, ACTION_LOGIN, R.string.auth_action_login);
        addAction(actions, ACTION_REGISTER, R.string.auth_action_register);
        // The Google choice is left out when Play services are missing, so the list holds three or
        // four actions.
        if (GooglePlayServicesHelper.isGooglePlayServicesInstalled(getActivity())) {
            addAction(actions, ACTION_GOOGLE, R.string.auth_action_google);
        }
        addAction(actions, ACTION_TERMS, R.string.auth_action_terms);

        // Called after this step's own actions are in the list, so anything the base class adds
        // comes after them.
        super.onCreateActions(actions, savedInstanceState);
    }

    private void addAction(List<GuidedAction> actions, int id, int title) {
        actions.add(new GuidedAction.Builder().id(id).title(getString(title)).build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // The host must be an AuthActivity; otherwise the cast throws ClassCastException.
        AuthActivity controller = (AuthActivity) getActivity();

        // Action ids are longs in GuidedAction; any id not listed below is ignored.
        switch ((int) action.getId()) {
            case ACTION_LOGIN:
            case ACTION_REGISTER:
                // The action ids equal UserInput's login (1) and registration (2) actions.
                controller.builder().setAction((int) action.getId());
                // Pushed as a further step, so back returns here, while the builder keeps the
                // chosen action for the later steps.
                controller.addStepFragment(new EmailInputFragment());
                break;

            case ACTION_GOOGLE:
                // Google sign-in leaves the builder's action untouched and shows PlusLoginFragment
                // under its TAG.
                controller.setFragment(PlusLoginFragment.create(), PlusLoginFragment.TAG);
                break;

            case ACTION_TERMS:
                TermsActivity.launch(controller);
                break;
        }
    }

    /**
     * Guidance of the root step; subclasses swap its layout.
     */
    public static class SignInGuidanceStylist extends GuidanceStylist {

        @Override
        public int onProvideLayoutId() {
            // Swaps the default guidance layout for R.layout.auth_input_guidance.
            return R.layout.auth_input_guidance;
        }
    }
}

/*
 * Shows a guided step with a title and two actions: confirm and cancel. A click is handed to the
 * host SignOutActivity, which does the signing out or cancelling.
 */
package net.obretro.tv.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import java.util.List;

import net.obretro.tv.R;
import net.obretro.tv.activities.SignOutActivity;
import net.obretro.tv.auth.fragments.BaseGuidedStepFragment;
import net.obretro.tv.utils.CustomGuidedActionsStylist;

/**
 * Asks to confirm signing out; the host activity does the rest.
 */
public class SignOutFragment extends BaseGuidedStepFragment {

    //region Actions
    public static final int ACTION_SIGN_OUT = 1;
    /**
     * These ids are set on the actions and matched in onGuidedActionClicked, so they must stay
     * distinct.
     */
    public static final int ACTION_CANCEL = 2;
    //endregion Actions

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // Only the title is set; the description, breadcrumb and icon stay empty.
        return new GuidanceStylist.Guidance(getString(R.string.sign_out_title), null, null, null);
    }

    @NonNull
    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        // The actions are drawn by the app's own stylist instead of the default.
        return new CustomGuidedActionsStylist();
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder()
                .id(ACTION_SIGN_OUT)
                .title(getString(R.string.sign_out_action_confirm))
                .build());

        actions.add(new GuidedAction.Builder()
                .id(ACTION_CANCEL)
                .title(getString(R.string.sign_out_action_cancel))
                .build());

        // Called after the two actions are added, so the base class sees the full list.
        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // The cast requires the fragment to be hosted by SignOutActivity.
        SignOutActivity activity = (SignOutActivity) getActivity();

        // Action ids are longs and are cast to int for the switch; ids other than the two above
        // are ignored.
        switch ((int) action.getId()) {
            case ACTION_SIGN_OUT:
                activity.onLogout();
                break;

            case ACTION_CANCEL:
                activity.onCancel();
                break;
        }
    }
}

/*
 * Error step shown after a failed sign-in request. Its arguments carry the title, the server's
 * message and the action that failed; the guidance shows the first two, and two actions are
 * offered. Retry clears the back stack and restarts the flow that matches the stored action, while
 * Exit closes the activity.
 */
package net.obretro.tv.auth.fragments;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import java.util.List;

import net.obretro.tv.R;
import net.obretro.tv.auth.AuthActivity;
import net.obretro.tv.utils.CustomGuidedActionsStylist;

public class RetryFragment extends BaseGuidedStepFragment {

    //region Actions
    public static final int ACTION_RETRY = 1;
    public static final int ACTION_EXIT = 2;
    //endregion Actions

    //region Params
    public static final String EXTRA_ERROR_TITLE = "error_title";
    public static final String EXTRA_ERROR_DESCRIPTION = "error_description";
    public static final String EXTRA_ERROR_ACTION = "error_action";
    //endregion Params


    public static RetryFragment create(String title, String description, int action) {
        // Values go into the arguments so they survive fragment recreation.
        Bundle args = new Bundle();
        args.putString(EXTRA_ERROR_TITLE, title);
        args.putString(EXTRA_ERROR_DESCRIPTION, description);
        args.putInt(EXTRA_ERROR_ACTION, action);

        RetryFragment fragment = new RetryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new GuidanceStylist.Guidance(args.getString(EXTRA_ERROR_TITLE),
                args.getString(EXTRA_ERROR_DESCRIPTION),
                null, null);
    }

    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        return new GuidanceStylist() {
            @Override
            public int onProvideLayoutId() {
                return R.layout.auth_input_guidance;
            }
        };
    }

    @NonNull
    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new CustomGuidedActionsStylist();
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder()
                .id(ACTION_RETRY)
                .title(getString(R.string.error_action_retry))
                .build());

        actions.add(new GuidedAction.Builder()
                .id(ACTION_EXIT)
                .title(getString(R.string.auth_action_exit))
                .build());

        // Actions are added before the super call, Retry first and then Exit.
        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        AuthActivity activity = (AuthActivity) getActivity();

        // Cast to int because GuidedAction ids are long.
        switch ((int) action.getId()) {
            case ACTION_RETRY:
                // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, removing
                // the earlier steps and this fragment.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                int actionName = getArguments().getInt(EXTRA_ERROR_ACTION);
                // 3 is the login with token
                if (actionName == 3) {
                    // Token login restarts Google sign-in in content_frame, matching the action
                    // PlusLoginFragment sets.
                    activity.setFragment(new PlusLoginFragment(), PlusLoginFragment.TAG);

                } else {
                    // Login and registration restart at the email step; the builder still holds
                    // the earlier email and action.
                    activity.addStepFragment(new EmailInputFragment());
                }
                break;

            case ACTION_EXIT:
                // Exit finishes the whole activity, ending the sign-in flow.
                activity.finish();
                break;
        }
    }


}

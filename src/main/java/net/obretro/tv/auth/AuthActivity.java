/*
 * Hosts the sign-in flow: callers start it for a result, it shows a guided first step, and the
 * step fragments collect email, password or a Google token into one shared UserInput.Builder
 * before the request is sent. Input fragments reach this activity through builder(),
 * addStepFragment and signIn, so the builder outlives each step and keeps earlier answers. On
 * success it stores the user in UserSession and finishes with RESULT_AUTH_SUCCESS and the user in
 * EXTRA_USER; on error it pushes a RetryFragment. Activity results go to the fragment matched from
 * the top back-stack entry, or are kept in lastResult when none matches.
 */
package net.obretro.tv.auth;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.leanback.app.GuidedStepFragment;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.model.User;
import net.obretro.tv.R;
import net.obretro.tv.UserSession;
import net.obretro.tv.activities.ContainerActivity;
import net.obretro.tv.activities.RequestCode;
import net.obretro.tv.auth.fragments.PromoSignInFragment;
import net.obretro.tv.auth.fragments.RetryFragment;
import net.obretro.tv.auth.fragments.SignInFragment;
import net.obretro.utils.KeyboardUtils;

public class AuthActivity extends ContainerActivity {

    /**
     * Single builder shared by every step fragment; each step writes its field here and signIn
     * reads them all at once.
     */
    private final UserInput.Builder builder = new UserInput.Builder();
    /**
     * Result that arrived while no fragment could be matched, held until it is read through
     * getLastResult.
     */
    private Result lastResult;

    public static final String EXTRA_NEED_PROMO_LAYOUT = "extra_need_promo_layout";
    public static final String EXTRA_USER = "user";

    /**
     * Values above RESULT_FIRST_USER (1), so they never collide with RESULT_OK or RESULT_CANCELED.
     */
    public static final int RESULT_AUTH_SUCCESS = 2;
    public static final int RESULT_AUTH_FAILED = 3;

    /**
     * All three launchers use RequestCode.AUTHORIZATION; this variant delivers the result to the
     * calling activity's onActivityResult.
     */
    public static void show(Activity activity) {
        Intent intent = new Intent(activity, AuthActivity.class);
        activity.startActivityForResult(intent, RequestCode.AUTHORIZATION);
    }

    /**
     * Started from the fragment, so the result comes back to that fragment rather than to its
     * activity.
     */
    public static void show(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), AuthActivity.class);
        fragment.startActivityForResult(intent, RequestCode.AUTHORIZATION);
    }

    public static void showWithPromo(Activity activity) {
        Intent intent = new Intent(activity, AuthActivity.class);
        intent.putExtra(EXTRA_NEED_PROMO_LAYOUT, true);
        activity.startActivityForResult(intent, RequestCode.AUTHORIZATION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        // Only on first creation: after recreation the fragment manager restores the existing
        // step, and adding a root again would stack a duplicate.
        if (savedInstanceState == null) {
            boolean needPromoLayout = (getIntent() != null) && getIntent().getBooleanExtra(EXTRA_NEED_PROMO_LAYOUT, false);
            GuidedStepFragment.addAsRoot(this,
                    needPromoLayout ? new PromoSignInFragment() : new SignInFragment(), R.id.holder);
        }
    }

    public void addStepFragment(GuidedStepFragment fragment) {
        // Skips the transaction once the activity is finishing, for example when an error callback
        // arrives after finish().
        if (!isDestroyed() && !isFinishing()) {
            GuidedStepFragment.add(getFragmentManager(), fragment, R.id.holder);
        }
    }

    /**
     * Used for non-guided fragments such as the Google sign-in one: it goes into content_frame,
     * not the guided holder. The back-stack entry gets the same name as the fragment tag, so
     * getActiveFragment can look it up. commitAllowingStateLoss lets this run after state was
     * saved, at the cost that the change can be lost on restore.
     */
    public void setFragment(Fragment fragment, String tag) {
        getFragmentManager()
                .beginTransaction()
                .addToBackStack(tag)
                .replace(R.id.content_frame, fragment, tag)
                .commitAllowingStateLoss();
    }

    //region UserInput.Builder methods

    public UserInput.Builder builder() {
        return builder;
    }

    //endregion Builder methods


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result is forwarded so that a fragment at the top of the back stack can handle it.
        Fragment fragment = getActiveFragment();
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);

        } else {
            // save result for later Fragment
            lastResult = new Result(requestCode, resultCode, data);
        }
    }

    private Fragment getActiveFragment() {
        FragmentManager manager = getFragmentManager();
        // With an empty back stack, such as when only the root step is showing, there is no
        // fragment to forward to.
        if (manager.getBackStackEntryCount() == 0) {
            return null;
        }

        // Takes the newest entry's name and looks it up as a fragment tag; this matches only when
        // the entry was pushed under its fragment's tag, as setFragment does, otherwise null is
        // returned.
        String tag = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName();
        return manager.findFragmentByTag(tag);
    }

    public Result getLastResult() {
        return lastResult;
    }

    public void setLastResult(Result lastResult) {
        this.lastResult = lastResult;
    }

    public void signIn() {
        // Snapshot taken before the async request, so the error callback still has the action that
        // failed.
        final UserInput input = builder.build();

        KeyboardUtils.hideSoftKeyboardForCurrentFocus(this);
        showProgress();

        RequestManager request = RequestManager.create(this, new RequestCallback() {
            @Override
            public void onReceive(DataType type, Parcelable data) {
                // Success: the user is published to the session and returned to the caller, then
                // the activity closes.
                User user = type.cast(data);
                UserSession.setUser(user);

                setResult(RESULT_AUTH_SUCCESS, new Intent().putExtra(EXTRA_USER, user));
                finish();
            }

            @Override
            public void onError(DataType dataType, int errorCode, String errorText) {
                // Error: progress is hidden and a retry step is shown with the server's text and
                // the failed action, which RetryFragment uses to choose the flow to restart.
                hideProgress();
                addStepFragment(RetryFragment.create(
                        getString(R.string.error_io), errorText, input.action));
            }
        });

        request.invalidateByTypeAfter(DataType.BOUGHT, DataType.FAVORITES_MOVIES, DataType.RECOMMENDATIONS);
        // Action numbers are shared with PlusLoginFragment (3) and RetryFragment; any other value
        // calls none of the request methods.
        switch (input.action) {
            case 1: // login
                request.doLogin(input.email, input.password);
                break;

            case 2: // registration
                request.doRegister(input.email, input.password);
                break;

            case 3: // login with token
                // Only the provider type and token are sent; the last two arguments are passed as
                // null.
                request.doLoginWithToken(input.type, input.token, null, null);
                break;
        }
    }

    /**
     * Immutable copy of one onActivityResult call.
     */
    public static final class Result {
        public final int requestCode;
        public final int resultCode;
        public final Intent data;

        public Result(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }
}

/*
 * Shows a full-screen list of playback options taken from a PlaybackSettingsChangeRequest and
 * reports the user's pick back to the caller as an activity result. The caller puts the request in
 * the intent under EXTRA_CHANGE_REQUEST. onCreate passes it to PlaybackPreferencesFragment as an
 * argument, and the fragment reads it in onAttach and turns each variant into one checkable
 * action. A click on a different option returns RESULT_OK with EXTRA_CHANGE_TYPE and
 * EXTRA_VARIANT_INDEX. Clicking the current option or leaving the screen returns RESULT_CANCELED.
 */
package net.obretro.tv.player.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import java.util.List;

import net.obretro.tv.R;
import net.obretro.tv.activities.ContainerActivity;
import net.obretro.tv.utils.AccentedFocusActionStylist;

public class PlaybackSettingsActivity extends ContainerActivity {

    /**
     * Result extras, set only with RESULT_OK: the request's changeType and the chosen variant's
     * index.
     */
    public static final String EXTRA_VARIANT_INDEX = "extra_variant_index";
    public static final String EXTRA_CHANGE_TYPE   = "extra_change_type";

    /**
     * Key of the incoming request, used both for the intent extra and for the fragment's argument
     * bundle.
     */
    public static final String EXTRA_CHANGE_REQUEST = "extra_change_request";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the restored fragment is already attached, so it is added only on the
        // first creation.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            PlaybackSettingsChangeRequest request = intent.getParcelableExtra(EXTRA_CHANGE_REQUEST);
            GuidedStepFragment.addAsRoot(this, PlaybackPreferencesFragment.newInstance(request), android.R.id.content);
        }
    }

    public static class PlaybackPreferencesFragment extends GuidedStepFragment {

        private static final int OPTION_CHECK_SET_ID = 10;

        private PlaybackSettingsChangeRequest mChangeRequest;

        /**
         * Index of the variant that was selected when the list was built. It stays
         * UNKNOWN_VARIANT_INDEX if none was, so every click then counts as a change.
         */
        private int mInitialSelectionIndex = PlaybackSettingsHelper.UNKNOWN_VARIANT_INDEX;

        public static PlaybackPreferencesFragment newInstance(PlaybackSettingsChangeRequest request) {

            Bundle args = new Bundle();
            args.putParcelable(EXTRA_CHANGE_REQUEST, request);

            PlaybackPreferencesFragment f = new PlaybackPreferencesFragment();
            f.setArguments(args);

            return f;
        }

        @Override
        public int onProvideTheme() {
            return R.style.Theme_Obretro_Leanback_GuidedStep;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            // Read here so that mChangeRequest is set before the fragment builds its guidance and
            // actions.
            mChangeRequest = getArguments().getParcelable(EXTRA_CHANGE_REQUEST);
        }

        @Override
        public void onPause() {
            super.onPause();
            Activity activity = getActivity();
            // Unless the activity is already finishing, any pause, such as the user leaving the
            // screen, closes it with RESULT_CANCELED.
            if (!activity.isFinishing()) {
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finishAfterTransition();
            }
        }

        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            // Only the title is shown; the description, breadcrumb and icon are left empty.
            String title = getString(mChangeRequest.titleResId);
            return new GuidanceStylist.Guidance(title, null, null, null);

        }

        @Override
        public GuidanceStylist onCreateGuidanceStylist() {
            return new GuidanceStylist() {
                @Override
                public int onProvideLayoutId() {
                    return R.layout.fragment_playback_settings_guidance;
                }
            };
        }

        @Override
        public GuidedActionsStylist onCreateActionsStylist() {
            return new AccentedFocusActionStylist();
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {

            // Each action's id is the variant index, and all actions share one check set, so they
            // act as a single-choice group. If several variants are marked selected, the last one
            // sets mInitialSelectionIndex.
            for (PlaybackSettingsVariant variant : mChangeRequest.variants) {

                if (variant.selected) {
                    mInitialSelectionIndex = variant.index;
                }

                // A resource title is used when present; otherwise the literal title is shown.
                String s = variant.hasTitleResId() ? getString(variant.titleResId) : variant.title;
                GuidedAction action = new GuidedAction.Builder()
                        .id(variant.index)
                        .title(s)
                        .checkSetId(OPTION_CHECK_SET_ID)
                        .checked(variant.selected)
                        .build();
                actions.add(action);

            }

        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            Activity activity = getActivity();

            // Choosing the option that was already selected reports no change.
            if (action.getId() == mInitialSelectionIndex) {
                activity.setResult(RESULT_CANCELED);
            } else {
                Intent data = new Intent();
                data.putExtra(EXTRA_CHANGE_TYPE, mChangeRequest.changeType);
                // Action ids are longs, and the cast is exact because they were set from int
                // variant indexes.
                data.putExtra(EXTRA_VARIANT_INDEX, (int) action.getId());
                activity.setResult(RESULT_OK, data);
            }
            activity.finishAfterTransition();
        }
    }
}

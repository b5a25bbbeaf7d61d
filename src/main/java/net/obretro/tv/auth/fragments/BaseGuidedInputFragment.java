/*
 * Base for single-field guided steps: a subclass supplies a config, a validator and what to do
 * with accepted text. The config is built in onCreate, after onAttach has stored the host
 * AuthActivity, so createConfig may read the shared builder. The actions stylist inflates a layout
 * holding a MaterialEditText. Once the view exists, onSetup configures the field and listens for
 * editor actions, which clear the old error, run validate and then either show the message or call
 * onNext.
 */
package net.obretro.tv.auth.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedActionsStylist;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;

import net.obretro.tv.R;
import net.obretro.tv.auth.AuthActivity;
import net.obretro.utils.KeyboardUtils;
import net.obretro.utils.LangUtils;
import net.obretro.utils.Ln;

abstract class BaseGuidedInputFragment extends BaseGuidedStepFragment {

    /**
     * Built once per fragment instance in onCreate; read by onCreateGuidance and onSetup.
     */
    private InputConfig config;
    private MaterialEditText edit;
    private AuthActivity controller;

    /**
     * Per-step settings: guidance title, text pre-filled into the field and the InputType flags.
     */
    static final class InputConfig {
        public String title;
        public String initialValue;
        public int inputType;
    }

    public BaseGuidedInputFragment() {
        Ln.setLogLevel(Log.DEBUG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = createConfig();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with ClassCastException if the host is not an AuthActivity.
        controller = (AuthActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (edit != null) {
            // The listener captures this fragment, so it is detached from the field here.
            edit.setOnEditorActionListener(null);
        }
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // Only the title is shown; description, breadcrumb and icon are null.
        return new GuidanceStylist.Guidance(config.title, null, null, null);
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

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new InputGuidedActionsStylist();
    }

    protected AuthActivity controller() {
        return controller;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The stylist found the field during onCreateView, which runs before this, so it is set by
        // now.
        edit = ((InputGuidedActionsStylist) getGuidedActionsStylist()).getEdit();
        onSetup(edit);
    }

    protected void onSetup(final MaterialEditText edit) {
        edit.setInputType(config.inputType);
        edit.setFocusable(true);
        edit.requestFocus();
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edit.setText(config.initialValue);
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every IME action is consumed because true is returned; only these four trigger
                // validation.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_SEND:
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_DONE:
                        edit.setError(null);

                        CharSequence text = edit.getText();
                        CharSequence error = validate(text);
                        // An empty message from validate means the text is accepted and handed to
                        // onNext.
                        if (LangUtils.isEmpty(error)) {
                            onNext(text);

                        } else {
                            edit.setError(error);
                        }
                        break;
                }

                return true;
            }
        });

        KeyboardUtils.showSoftKeyboard(edit);

    }

    /**
     * Returns the error to show, or null when the text is acceptable.
     */
    @Nullable
    protected abstract CharSequence validate(CharSequence text);

    protected abstract void onNext(CharSequence text);

    @NonNull
    protected abstract InputConfig createConfig();

    /**
     * Its layout must contain a MaterialEditText with id edit, or the cast in onCreateView fails.
     */
    private static final class InputGuidedActionsStylist extends GuidedActionsStylist {
        private MaterialEditText edit;

        @Override
        public int onProvideLayoutId() {
            return R.layout.auth_input_guideactions;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container) {
            View view = super.onCreateView(inflater, container);
            edit = (MaterialEditText) view.findViewById(R.id.edit);
            return view;
        }

        public MaterialEditText getEdit() {
            return edit;
        }
    }
}

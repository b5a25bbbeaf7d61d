/*
 * Shows a single promo code text field as a Leanback guided step. The custom actions stylist
 * inflates a layout holding the field, and onViewCreated sets up that field. Any editor action
 * from the keyboard triggers validation. A valid code goes to the host activity through
 * RedeemController, and an invalid one shows an error on the field.
 */
package net.obretro.tv.redeem;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedActionsStylist;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;

import net.obretro.tv.R;
import net.obretro.tv.auth.fragments.BaseGuidedStepFragment;
import net.obretro.utils.KeyboardUtils;
import net.obretro.utils.LangUtils;

public class RedeemFragment extends BaseGuidedStepFragment {

    private RedeemController controller;
    private MaterialEditText  edit;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement RedeemController. Otherwise this cast throws
        // ClassCastException.
        controller = (RedeemController) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (edit != null) {
            // Removes the listener so the field stops calling into this destroyed fragment.
            edit.setOnEditorActionListener(null);
        }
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast holds because onCreateActionsStylist returns InputGuidedActionsStylist. Its
        // edit field is set once the stylist's view has been created.
        InputGuidedActionsStylist actionsStylist = (InputGuidedActionsStylist) getGuidedActionsStylist();
        edit = actionsStylist.getEdit();
        // The input type asks the keyboard for capitals, and the AllCaps filter uppercases any
        // lowercase input that still gets through.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        edit.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        edit.setFocusable(true);
        edit.requestFocus();
        edit.setImeActionLabel(getString(R.string.redeem_caption_button), EditorInfo.IME_ACTION_DONE);
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go, send, next and done all submit, so the keyboard's action label does not
                // matter.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_SEND:
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_DONE:
                        // Any previous error is cleared before the new check.
                        edit.setError(null);
                        CharSequence editText = edit.getText();
                        CharSequence errorMessage = validate(editText);
                        // An empty message means the code is valid.
                        if (LangUtils.isEmpty(errorMessage)) {
                            controller.onActivateCode(String.valueOf(editText));
                        } else {
                            edit.setError(errorMessage);
                        }
                        break;
                }
                // Returns true for every action id, including ones not handled above, so the event
                // is always consumed.
                return true;
            }
        });
        KeyboardUtils.showSoftKeyboard(edit);
    }

    /**
     * Returns null when the code is valid, and an error message otherwise. For example, "AB12"
     * passes, "AB-12" gets the incorrect-code message, and "" gets the empty-code message.
     * Character.isLetterOrDigit also accepts letters and digits outside ASCII.
     */
    private CharSequence validate(CharSequence code) {
        if (!TextUtils.isEmpty(code)) {
            for (int i = 0, length = code.length(); i < length; i++) {
                char c = code.charAt(i);
                if (!Character.isLetterOrDigit(c)) {
                    return getString(R.string.redeem_input_error_incorrect_code);
                }
            }
          return null;
        }
        return getString(R.string.redeem_input_error_empty_code);
    }

    @Override
    public int onProvideTheme() {
        return R.style.Theme_Obretro_Leanback_GuidedStep;
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new InputGuidedActionsStylist();
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getString(R.string.redeem_caption_message);
        // Only a title is shown. Description, breadcrumb and icon are left null.
        return new GuidanceStylist.Guidance(title, null, null, null);
    }

    /**
     * Supplies the guided-actions layout that contains the text field and keeps a reference to
     * that field.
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
            // Until onCreateView runs, getEdit returns null.
            edit = (MaterialEditText) view.findViewById(R.id.edit);
            return view;
        }

        public MaterialEditText getEdit() {
            return edit;
        }
    }
}

/*
 * First credential step: asks for an email, pre-filled from the shared builder, and rejects empty
 * text. An accepted value is stored in the builder and the password step is pushed.
 */
package net.obretro.tv.auth.fragments;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;

import net.obretro.tv.R;
import net.obretro.utils.LangUtils;

public class EmailInputFragment extends BaseGuidedInputFragment {

    @Override
    protected void onNext(CharSequence text) {
        controller().builder().setEmail(String.valueOf(text));
        controller().addStepFragment(new PasswordInputFragment());
    }

    @NonNull
    @Override
    protected InputConfig createConfig() {
        InputConfig config = new InputConfig();
        config.inputType = InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        config.title = getString(R.string.auth_email_input);
        // Keeps a previously typed email, for example when Retry restarts from this step.
        config.initialValue = controller().builder().getEmail();

        return config;
    }

    @Nullable
    @Override
    protected CharSequence validate(CharSequence text) {
        if (LangUtils.isEmpty(text)) {
            return getString(R.string.auth_email_input);
        }

        return null;
    }
}

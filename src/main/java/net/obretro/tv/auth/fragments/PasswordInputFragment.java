/*
 * Final credential step: stores the password in the shared builder and calls signIn on the
 * activity. When the builder reports registration, a minimum length of six characters is enforced
 * both by the field's character counter and in validation.
 */
package net.obretro.tv.auth.fragments;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;

import com.rengwuxian.materialedittext.MaterialEditText;

import net.obretro.tv.R;
import net.obretro.tv.auth.UserInput;
import net.obretro.utils.LangUtils;

public class PasswordInputFragment extends BaseGuidedInputFragment {

    private static final int PASSWORD_LENGTH_MIN = 6;

    @Override
    protected void onNext(CharSequence text) {
        controller().builder().setPassword(String.valueOf(text));
        controller().signIn();
    }

    @NonNull
    @Override
    protected InputConfig createConfig() {
        InputConfig config = new InputConfig();
        config.inputType = InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        config.title = getString(R.string.auth_password_input);

        return config;
    }

    @Override
    protected void onSetup(MaterialEditText edit) {
        super.onSetup(edit);

        UserInput.Builder input = controller().builder();
        if (input.isRegistration()) {
            // Only registration gets the minimum; a plain login accepts any non-empty password.
            edit.setMinCharacters(PASSWORD_LENGTH_MIN);
        }
    }

    @Nullable
    @Override
    protected CharSequence validate(CharSequence text) {
        if (LangUtils.isEmpty(text)) {
            return getString(R.string.auth_password_input);
        }

        UserInput.Builder input = controller().builder();
        if (input.isRegistration()) {
            // Example: during registration a 5-character password returns auth_min_password
            // formatted with 6, while 6 characters pass.
            if (LangUtils.isNotEmpty(text) && text.length() < PASSWORD_LENGTH_MIN) {
                return getString(R.string.auth_min_password, PASSWORD_LENGTH_MIN);
            }
        }

        return null;
    }
}

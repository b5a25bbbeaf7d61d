/*
 * Full-screen error screen that picks its title and button labels from an error code, or from a
 * caller-supplied title and caption, and returns RESULT_RETRY or RESULT_SKIP with the code echoed
 * back. Callers start it through Builder, which packs the extras onCreate reads and uses
 * REQUEST_CODE. For connection errors the main button opens Wi-Fi settings, and the screen closes
 * with a retry only once NetworkReachability reports a connection.
 */
package net.obretro.tv.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.widget.TitleView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import net.obretro.api.Error;
import net.obretro.api.NetworkReachability;
import net.obretro.tv.R;
import net.obretro.tv.auth.Background;
import net.obretro.utils.LangUtils;
import net.obretro.utils.ViewUtils;

public class ErrorActivity extends ContainerActivity {

    /**
     * Intent extra keys written by Builder.buildAndStart and read back in onCreate; EXTRA_CODE is
     * also put on the result intent.
     */
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_START = "launch";
    public static final String EXTRA_CAPTION = "caption";
    public static final String EXTRA_TITLE = "title";

    /**
     * Builder starts this screen with REQUEST_CODE for matching in the caller's onActivityResult;
     * REQUEST_CODE_NETWORK tags the Wi-Fi settings launch.
     */
    public static final int REQUEST_CODE = 144;
    public static final int REQUEST_CODE_NETWORK = 145;

    /**
     * RESULT_FIRST_USER is 1, so RETRY is 1 and SKIP is 2, clear of RESULT_OK (-1) and
     * RESULT_CANCELED (0).
     */
    public static final int RESULT_RETRY = RESULT_FIRST_USER;
    public static final int RESULT_SKIP = RESULT_FIRST_USER + 1;

    @InjectView(R.id.title) TextView title;
    @InjectView(R.id.message) TextView message;
    @InjectView(R.id.button_retry) Button retryButton;
    @InjectView(R.id.button) Button button;
    @InjectView(R.id.browse_title_group) TitleView badge;

    private int errorCode;
    /**
     * True when the error happened at launch; it turns the IO and API button label into OK and
     * makes that button skip rather than retry.
     */
    private boolean errorOnStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        ButterKnife.inject(this);

        Intent intent = getIntent();

        setupBranding();
        setupBackground();

        ViewUtils.setTextOrHide(message, intent.getStringExtra(EXTRA_MESSAGE));
        // A missing code extra falls back to Error.IO, but Builder always writes the extra, so an
        // unset Builder code arrives as 0 instead.
        errorCode = intent.getIntExtra(EXTRA_CODE, Error.IO);
        errorOnStart = intent.getBooleanExtra(EXTRA_START, false);

        String errorTitle = intent.getStringExtra(EXTRA_TITLE);
        String errorCaption = intent.getStringExtra(EXTRA_CAPTION);
        // A custom title is used only when the caption is also non-empty; otherwise both come from
        // the error code and any single custom value is ignored.
        if (LangUtils.isNotEmpty(errorTitle) && LangUtils.isNotEmpty(errorCaption)) {
            title.setText(errorTitle);
            button.setText(errorCaption);
        } else {
            // Retry is hidden by default and shown again only for connection errors, the one case
            // where the main button leads to settings instead of closing.
            retryButton.setVisibility(View.GONE);

            // Codes not listed here leave the title and button text as the layout defines them.
            switch (errorCode) {
                case Error.CONNECTION:
                    title.setText(R.string.error_network);
                    button.setText(R.string.error_action_network);
                    retryButton.setVisibility(View.VISIBLE);
                    break;
                case Error.IO:
                case Error.PARSING:
                case Error.PLAYER_STREAM:
                case Error.PLAYER_INTERNAL:
                    title.setText(R.string.error_io);
                    // Example: an IO error at launch shows OK, which returns RESULT_SKIP; the same
                    // error later shows the retry label and returns RESULT_RETRY.
                    button.setText(errorOnStart ? R.string.ok : R.string.error_action_retry);
                    break;
                case Error.API:
                    title.setText(R.string.error_api);
                    button.setText(errorOnStart ? R.string.ok : R.string.error_action_retry);
                    break;
                case Error.BILLING:
                    title.setText(R.string.error_billing);
                    button.setText(R.string.ok);
                    break;
                case Error.PLAY_SERVICES:
                    title.setText(R.string.error_player_services);
                    button.setText(R.string.ok);
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Back from Wi-Fi settings: finish with a retry only if a connection now exists;
            // otherwise the screen stays so the user can try again.
            case REQUEST_CODE_NETWORK:
                if (NetworkReachability.isConnected(this)) {
                    setResultInternal(RESULT_RETRY);
                    finish();
                }
                break;
        }
    }

    @OnClick({ R.id.button_retry, R.id.button }) void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.button:
                // For connection errors the main button opens Wi-Fi settings if some activity can
                // handle that intent; if none can, the click does nothing.
                if (errorCode == Error.CONNECTION) {
                    final Intent settingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    if (hasResolution(this, settingsIntent)) {
                        startActivityForResult(settingsIntent, REQUEST_CODE_NETWORK);
                    }
                } else {
                    setResultInternal(errorOnStart ? RESULT_SKIP : RESULT_RETRY);
                    finish();
                }
                break;
            case R.id.button_retry:
                // Under a connection error the retry button closes only once the network is up, so
                // pressing it offline keeps the screen open.
                if (errorCode == Error.CONNECTION) {
                    if (NetworkReachability.isConnected(this)) {
                        setResultInternal(RESULT_RETRY);
                        finish();
                    }
                } else {
                    setResultInternal(RESULT_RETRY);
                    finish();
                }
                break;
        }
    }

    /**
     * Puts errorCode on the result so the caller can tell which error the retry or skip answers.
     */
    private void setResultInternal(int resultCode) {
        Intent data = new Intent();
        data.putExtra(EXTRA_CODE, errorCode);
        setResult(resultCode, data);
    }

    private void setupBranding() {
        Resources res = getResources();
        Drawable banner = res.getDrawable(R.drawable.branding_banner);

        badge.setBadgeDrawable(banner);
    }

    /**
     * Loads the current background image asynchronously, falling back to the primary background
     * color on failure; once the drawable is ready it attaches BackgroundManager to this window
     * and sets it.
     */
    private void setupBackground() {
        Glide.with(this)
                .load(Background.CURRENT.resource())
                .error(R.color.background_primary)
                .into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        final BackgroundManager manager = BackgroundManager.getInstance(ErrorActivity.this);
                        manager.attach(getWindow());
                        manager.setDrawable(resource);
                    }
                });
    }

    /**
     * True when at least one activity resolves the intent, judged by a non-empty
     * queryIntentActivities list.
     */
    private boolean hasResolution(Context context, Intent intent) {
        return LangUtils.isNotEmpty(context.getPackageManager()
                .queryIntentActivities(intent, 0));
    }

    @Override
    public void onBackPressed() {
        // Back skips for every error except connection, which takes the default back path without
        // setting a result, so the caller sees RESULT_CANCELED.
        if (errorCode != Error.CONNECTION) {
            setResultInternal(RESULT_SKIP);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Collects the extras for ErrorActivity; unset strings travel as null, an unset code as 0, and
     * errorOnStart can only be switched on.
     */
    public static final class Builder {
        private String errorTitle;
        private String errorCaption;

        private String errorMessage;
        private int errorCode;
        private boolean errorOnStart;

        public Builder setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public Builder setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder errorOnStart() {
            this.errorOnStart = true;
            return this;
        }

        public Builder setErrorTitle(String errorTitle) {
            this.errorTitle = errorTitle;
            return this;
        }

        public Builder setErrorCaption(String errorCaption) {
            this.errorCaption = errorCaption;
            return this;
        }

        /**
         * Starts the screen for a result with REQUEST_CODE from the given activity; a null
         * activity makes this a no-op.
         */
        public void buildAndStart(Activity activity) {
            if (activity != null) {
                Intent intent = new Intent(activity, ErrorActivity.class);
                intent.putExtra(EXTRA_MESSAGE, errorMessage);
                intent.putExtra(EXTRA_CODE, errorCode);
                intent.putExtra(EXTRA_START, errorOnStart);
                intent.putExtra(EXTRA_TITLE, errorTitle);
                intent.putExtra(EXTRA_CAPTION, errorCaption);
                activity.startActivityForResult(intent, REQUEST_CODE);
            }
        }
    }
}

package net.obretro.tv.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import net.obretro.model.User;
import net.obretro.tv.auth.AuthActivity;

/**
 * Base of the app's screens: a progress view over the content, and the sign-in hook.
 */
public class ContainerActivity extends FragmentActivity {

    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Shows the progress view over whatever the content is now.
     */
    public void showProgress() {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        if (progress == null || progress.getParent() != content) {
            progress = new ProgressBar(this);
            content.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        progress.bringToFront();
        progress.setVisibility(ProgressBar.VISIBLE);
    }

    public void hideProgress() {
        if (progress != null) {
            progress.setVisibility(ProgressBar.GONE);
        }
    }

    /**
     * Called when a sign-in started from this screen ends with a user.
     */
    protected void onUserLogged(User user) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AuthActivity's RESULT_AUTH_SUCCESS, with the user under its EXTRA_USER.
        if (requestCode == RequestCode.AUTHORIZATION && resultCode == AuthActivity.RESULT_AUTH_SUCCESS
                && data != null && data.hasExtra("user")) {
            onUserLogged((User) data.getParcelableExtra("user"));
        }
    }
}

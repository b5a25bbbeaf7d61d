/*
 * Leanback row of settings cards backed by an ArrayObjectAdapter. setup creates four Setting items
 * once and fills the row with sign-in, about and redeem. setUser later clears and refills the row:
 * for a signed-in user it puts first a sign-out card labelled with the user's email, and for null
 * it restores the sign-in card. The sign-out card's avatar loads through Glide, and that card is
 * redrawn when the image is ready.
 */
package net.obretro.tv.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import net.obretro.model.Setting;
import net.obretro.model.User;
import net.obretro.tv.R;
import net.obretro.tv.presenters.SettingCardPresenter;
import net.obretro.utils.LangUtils;

public class SettingsRow extends ListRow {

    private final Context context;

    private Setting signIn;
    private Setting signOut;
    private Setting about;
    private Setting redeem;

    public SettingsRow(Context context) {
        super(new HeaderItem(context.getString(R.string.title_settings)), new ArrayObjectAdapter(new SettingCardPresenter(context)));
        this.context = context;
        setup();
    }

    private void setup() {
        signIn = new Setting(context, R.id.settings_sign_in, R.drawable.ic_sign_in, R.string.title_settings_sign_in);
        // The sign-out item starts with an empty title. setUser fills in the email and subtitle
        // and decides its padding.
        signOut = new Setting(context, R.id.settings_sign_out, R.drawable.ic_sign_in, R.string.empty);
        about = new Setting(context, R.id.settings_about, R.drawable.ic_about, R.string.title_settings_about);
        redeem = new Setting(context, R.id.settings_redeem, R.drawable.ic_redeem, R.string.title_settings_redeem);
        signIn.setPadding(true);
        about.setPadding(true);
        redeem.setPadding(true);

        adapter().add(signIn);
        adapter().add(about);
        adapter().add(redeem);
    }

    /**
     * The parcelable must be a User or null; any other type throws ClassCastException.
     */
    public void setUser(Parcelable parcelable) {
        adapter().clear();
        final User user = (User) parcelable;
        if (user != null) {
            signOut.setTitle(user.getEmail());
            signOut.setSubtitle(context.getString(R.string.title_settings_sign_out));
            if (LangUtils.isNotEmpty(user.getAvatar())) {
                Glide.with(context).load(user.getAvatar()).into(new SimpleTarget<GlideDrawable>() {

                    // Padding stays on while the avatar loads and after a failed load, and is
                    // removed only once an icon is set.
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        signOut.setPadding(true);
                    }

                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        signOut.setIcon(resource);
                        signOut.setPadding(false);
                        // indexOf returns -1 when signOut is not in the adapter, for example after
                        // setUser(null) removed it, and then no change is notified.
                        int index = ((ArrayObjectAdapter)getAdapter()).indexOf(signOut);
                        if(index > -1){
                            ((ArrayObjectAdapter)getAdapter()).notifyArrayItemRangeChanged(index, 1);
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        signOut.setPadding(true);
                    }
                });
            } else {
                signOut.setPadding(false);
                signOut.setIcon(context.getDrawable(R.drawable.ic_sign_out));
            }
            // The adapter was cleared above, so inserting at 0 makes sign-out the first card,
            // followed by about and redeem.
            adapter().add(0, signOut);
            adapter().add(about);
            adapter().add(redeem);
        } else {
            // Clears the icon and title left from the last signed-in user; the subtitle is not
            // reset here.
            signOut.setIcon(null);
            signOut.setTitle(null);
            adapter().add(signIn);
            adapter().add(about);
            adapter().add(redeem);
        }
    }

    /**
     * The cast holds for the ArrayObjectAdapter passed to the ListRow constructor.
     */
    private ArrayObjectAdapter adapter() {
        return (ArrayObjectAdapter) getAdapter();
    }
}

/*
 * Fluent builder for custom toasts. Create it with a context and chain setters, each of which
 * returns the same builder. Then call show, which inflates a full or small layout, fills icon,
 * message and description, hides empty text lines and posts the toast. Unset options default to a
 * long duration, vertically centred gravity and no y offset.
 */
package net.obretro.tv.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.obretro.tv.R;
import net.obretro.utils.LangUtils;

public final class ToastBuilder {

    private final Context context;

    private CharSequence message;
    private CharSequence description;
    private Drawable icon;
    private int duration = Toast.LENGTH_LONG;
    private int gravity = Gravity.NO_GRAVITY;
    /**
     * This is passed as the toast's y offset in show, and the x offset is always 0.
     */
    private int offsetY;
    private boolean small;

    private ToastBuilder(Context context) {
        this.context = context;
    }

    public static ToastBuilder create(Context context) {
        return new ToastBuilder(context);
    }

    public ToastBuilder setIcon(int iconId) {
        setIcon(context.getResources().getDrawable(iconId));
        return this;
    }

    public ToastBuilder setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    /**
     * The string is resolved and formatted with args immediately, using the builder's context.
     */
    public ToastBuilder setMessage(@StringRes int messageId, Object... args) {
        setMessage(context.getString(messageId, args));
        return this;
    }

    public ToastBuilder setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public ToastBuilder setDescription(@StringRes int descId, Object... args) {
        setDescription(context.getString(descId, args));
        return this;
    }

    public ToastBuilder setDescription(CharSequence description) {
        this.description = description;
        return this;
    }

    public ToastBuilder durationLong() {
        duration = Toast.LENGTH_LONG;
        return this;
    }

    public ToastBuilder durationShort() {
        duration = Toast.LENGTH_SHORT;
        return this;
    }

    public ToastBuilder small() {
        this.small = true;
        return this;
    }

    public ToastBuilder gravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ToastBuilder offsetY(int offsetY) {
        this.offsetY = offsetY;
        return this;
    }

    public void show() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        // Both layouts must contain views with the icon, message and description ids, since show
        // uses all three without null checks.
        if (small) {
            view = inflater.inflate(R.layout.toast_small, null);
        } else {
            view = inflater.inflate(R.layout.toast, null);
        }

        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        // A null icon clears the image but leaves the icon view visible.
        iconView.setImageDrawable(icon);

        TextView messageView = (TextView) view.findViewById(R.id.message);
        messageView.setText(message);

        TextView descriptionView = (TextView) view.findViewById(R.id.description);
        descriptionView.setText(description);

        // NO_GRAVITY marks gravity as unset. The replacement is written back to the field, so a
        // later show on the same builder reuses it.
        if (gravity == Gravity.NO_GRAVITY) {
            gravity = Gravity.CENTER_VERTICAL;
        }

        messageView.setVisibility(LangUtils.isNotEmpty(message) ? View.VISIBLE : View.GONE);
        descriptionView.setVisibility(LangUtils.isNotEmpty(description) ? View.VISIBLE : View.GONE);

        // The toast is built on the application context, while its view was inflated from the
        // builder's own context.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setGravity(gravity, 0, offsetY);
        toast.setDuration(duration);
        toast.setView(view);
        toast.show();
    }
}

/*
 * Holds one settings card: a fixed id, plus an icon, title, subtitle and two flags that a screen
 * may change after construction.
 */
package net.obretro.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Settings card. Not parsed from JSON: the icon and title are resolved from resources once, and
 * may be replaced later.
 */
public class Setting {

    private final int id;
    private Drawable icon;
    private String title;
    private String subtitle;
    private boolean padding;
    private boolean hidden;

    /**
     * idRes is stored as the id, while drawableRes and stringRes are resolved at once through the
     * context, so an invalid resource id throws here. subtitle starts null and both flags false.
     */
    public Setting(Context context, int idRes, int drawableRes, int stringRes) {
        this.id = idRes;
        this.icon = context.getDrawable(drawableRes);
        this.title = context.getString(stringRes);
    }

    public int getId() {
        return id;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public boolean isPadding() {
        return padding;
    }

    public void setPadding(boolean padding) {
        this.padding = padding;
    }

    public boolean isHidden() {
        return hidden;
    }
}

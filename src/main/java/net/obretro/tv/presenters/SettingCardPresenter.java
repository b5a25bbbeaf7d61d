/*
 * Shows Setting items as image cards. The constructor sizes the cards from the member image
 * dimensions and uses a transparent placeholder. bind fills in the visibility, icon, icon padding
 * and texts, and updateCardBackgroundColor makes the card color follow selection.
 */
package net.obretro.tv.presenters;

import android.content.Context;
import android.view.View;

import net.obretro.model.Setting;
import net.obretro.tv.R;
import net.obretro.tv.views.ImageCardViewEx;

public class SettingCardPresenter extends CardPresenter<Setting> {

    public SettingCardPresenter(Context context) {
        super(context, getDimension(context, R.dimen.member_image_width),
                getDimension(context, R.dimen.member_image_height), android.R.color.transparent);
    }

    @Override
    protected void updateCardBackgroundColor(ImageCardViewEx view, boolean selected) {
        // The base behaviour runs first, so any background it applies is then replaced: accent
        // while selected, background_secondary otherwise.
        super.updateCardBackgroundColor(view, selected);
        view.setBackgroundColor(view.getResources().getColor(
                selected ? R.color.accent : R.color.background_secondary));
    }

    @Override
    protected void bind(ImageCardViewEx view, Setting setting) {

        // Hidden settings use GONE rather than INVISIBLE, so they take no space in the row.
        view.setVisibility(setting.isHidden() ? View.GONE : View.VISIBLE);
        view.setMainImage(setting.getIcon());
        // bind resets the background, alpha and padding on every call, so a reused card keeps
        // nothing from the item it showed before.
        view.setBackgroundColor(view.getContext().getResources()
                .getColor(R.color.background_secondary));
        view.setAlpha(1f);
        // Icons flagged for padding get padding_double_and_half on all four sides; all other icons
        // are reset to zero padding.
        if (setting.isPadding()) {
            int padding = view.getResources()
                    .getDimensionPixelSize(R.dimen.padding_double_and_half);
            view.getMainImageView().setPadding(padding, padding, padding, padding);
        } else {
            view.getMainImageView().setPadding(0, 0, 0, 0);
        }
        view.setTitleText(setting.getTitle());
        view.setContentText(setting.getSubtitle());
    }
}

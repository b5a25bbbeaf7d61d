/*
 * Logo presenter for a full-width details row. It inflates its own logo layout, enlarged by a
 * fixed zoom factor, and shows the row's image drawable. It sets the exclusive, purchase and
 * subscribe badges from the row's Video item. After binding it calls the parent presenter's
 * notifyOnBindLogo, so the row can lay out the logo.
 */
package net.obretro.tv.presenters;

import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.Presenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.obretro.model.Video;
import net.obretro.tv.R;
import net.obretro.tv.views.Badges;

public class FullWidthVideoLogoPresenter extends DetailsOverviewLogoPresenter {

    /**
     * Applied to both axes of the logo view, so the logo is drawn 14% larger than its laid-out
     * size.
     */
    private static final float ZOOM_FACTOR_MEDIUM = 1.14f;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.fullwidth_details_logo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        DetailsOverviewRow row = (DetailsOverviewRow) item;
        ViewHolder holder = (ViewHolder) viewHolder;
        holder.imageView.setImageDrawable(row.getImageDrawable());

        // Badges are updated only when the row has an item, and any item is assumed to be a Video.
        if(row.getItem() != null) {
            updateBadges(holder.badgesView, (Video)row.getItem());
        }

        ((ViewHolder)viewHolder).getParentPresenter().notifyOnBindLogo(((ViewHolder)viewHolder).getParentViewHolder());
    }

    /**
     * Each badge follows its own flag, so a video can show several badges at once.
     */
    private void updateBadges(Badges badges, Video video) {
        badges.setBadgeExclusiveVisible(video.isExclusive());
        badges.setBadgePurchaseVisible(video.isTvod());
        badges.setBadgeSubscribeVisible(video.isSvod());
    }

    /**
     * ViewHolder for the {@link FullWidthVideoLogoPresenter}.
     */
    static class ViewHolder extends DetailsOverviewLogoPresenter.ViewHolder {

        private ImageView imageView;
        private Badges badgesView;
        
        public ViewHolder(View view) {
            super(view);
            
            // Scale affects drawing only, not layout bounds, so the parent still measures and
            // positions the logo at its unscaled size.
            view.setScaleX(ZOOM_FACTOR_MEDIUM);
            view.setScaleY(ZOOM_FACTOR_MEDIUM);
            
            imageView = (ImageView) view.findViewById(R.id.details_overview_image);
            badgesView = (Badges) view.findViewById(R.id.badges);
        }

        @Override
        public FullWidthDetailsOverviewRowPresenter getParentPresenter() {
            // Narrows the base types to the full-width presenter and holder, which the bind step
            // needs for notifyOnBindLogo.
            return mParentPresenter;
        }

        @Override
        public FullWidthDetailsOverviewRowPresenter.ViewHolder getParentViewHolder() {
            return mParentViewHolder;
        }
    }
}

/*
 * Renders DigestAd promo items as wide slider cards. onCreateViewHolder builds a SliderCardView
 * whose background follows selection. bind first sets the ad's own title and description. When the
 * ad carries a video with details, it replaces them with the video title and a line of year, first
 * country and first genre. It then sets the badges from the video and loads the ad's 1600x520
 * image. The genre name is looked up in the app-wide Configuration from AppConfig.
 */
package net.obretro.tv.presenters;

import android.content.Context;
import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.Presenter;
import android.text.TextUtils;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.obretro.model.Configuration;
import net.obretro.model.DigestAd;
import net.obretro.model.Video;
import net.obretro.model.VideoDetails;
import net.obretro.tv.AppConfig;
import net.obretro.tv.R;
import net.obretro.tv.views.Badges;
import net.obretro.tv.views.ImageCardViewEx;
import net.obretro.tv.views.SliderCardView;
import net.obretro.utils.LangUtils;

public class SliderCardPresenter extends CardPresenter<DigestAd> {

    public SliderCardPresenter(Context context) {
        super(context, getDimension(context, R.dimen.slider_item_width),
                getDimension(context, R.dimen.slider_item_height), R.drawable.ic_no_cover);
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {

        // This anonymous subclass hooks setSelected, so every selection change recolors the card
        // through updateCardBackgroundColor.
        SliderCardView cardView = new SliderCardView(parent.getContext(),
                R.style.ImageCardViewStyle) {
            @Override
            public void setSelected(boolean selected) {
                super.setSelected(selected);
                updateCardBackgroundColor(this, selected);
            }
        };

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        // MAIN_ONLY shows only the main area, with no info or extra region below it.
        cardView.setCardType(BaseCardView.CARD_TYPE_MAIN_ONLY);
        // Sets the unselected color right away, so the card is colored before it is ever selected.
        updateCardBackgroundColor(cardView, false);
        return new Presenter.ViewHolder(cardView);
    }

    @Override
    protected void bind(ImageCardViewEx view, DigestAd slider) {
        SliderCardView sliderCardView = (SliderCardView) view;
        // These are defaults; the details branch below overwrites both when the ad has a video
        // with details.
        sliderCardView.setTitleText(slider.title);
        sliderCardView.setContentText(slider.description);

        // A null video or null details both lead to the plain-description branch.
        VideoDetails videoDetails = slider.video == null ? null : slider.video.getDetails();
        if (videoDetails != null) {
            String genreDetails = getFirstGenre(slider.video);
            // The country string is split on commas and LangUtils.first takes the first part, so
            // "France,Italy" gives "France".
            String countryDetails = LangUtils.first(videoDetails.getCountry().split(","));
            List<String> details = new ArrayList<>();
            // The year is always added, while country and genre are added only when non-empty. For
            // example, year "1999", country "France" and no genre give "1999, France".
            details.add(videoDetails.getYear());
            if (LangUtils.isNotEmpty(countryDetails)) {
                details.add(countryDetails);
            }
            if (LangUtils.isNotEmpty(genreDetails)) {
                details.add(genreDetails);
            }
            sliderCardView.setContentText(TextUtils.join(", ", details));
            sliderCardView.setTitleText(slider.video.getDetails().getTitle());
        } else {
            sliderCardView.setContentText(slider.description);
        }

        sliderCardView.setBackgroundColor(sliderCardView.getResources()
                .getColor(R.color.background_secondary));
        // Passing a null video hides all three badges.
        updateBadges(sliderCardView.getBadges(), slider.video);
        loadImage(sliderCardView.getMainImageView(), slider.image1600x520);
    }

    /**
     * Each badge is visible only when the video exists and has that flag. A null Badges view is
     * skipped, so card layouts without badges are fine.
     */
    private void updateBadges(Badges view, Video video) {
        if (view != null) {
            view.setBadgeExclusiveVisible(video != null && video.isExclusive());
            view.setBadgePurchaseVisible(video != null && video.isTvod());
            view.setBadgeSubscribeVisible(video != null && video.isSvod());
        }
    }

    /**
     * Takes the first genre id, or -1 when the video has none, and resolves it through the
     * configuration. Returns null while no configuration is loaded.
     */
    private String getFirstGenre(Video video) {
        int[] genreIds = video.getGenreIds();
        int genreId = -1;
        if (genreIds.length > 0) {
            genreId = LangUtils.first(genreIds);
        }
        Configuration cft = AppConfig.getConfiguration();
        if (cft == null) {
            return null;
        } else {
            return cft.findGenre(genreId);
        }
    }
}

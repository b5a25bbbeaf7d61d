/*
 * Shows TvChannel items as square image cards in a configurable card style. bind sets the channel
 * title, the name of the channel's first genre, the background color and the channel image. The
 * genre lookup goes through the public static getFirstGenre, which other code can call with its
 * own Configuration.
 */
package net.obretro.tv.presenters;

import android.content.Context;
import androidx.leanback.widget.Presenter;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.obretro.model.Configuration;
import net.obretro.model.TvChannel;
import net.obretro.tv.AppConfig;
import net.obretro.tv.R;
import net.obretro.tv.views.ImageCardViewEx;
import net.obretro.tv.views.VideoCardView;
import net.obretro.utils.LangUtils;

public class TvChannelPresenter extends CardPresenter<TvChannel> {

    /**
     * The card style applied to each VideoCardView; ImageCardViewStyle unless a constructor
     * argument overrides it.
     */
    private int styleResId;

    public TvChannelPresenter(Context context) {
        this(context, R.style.ImageCardViewStyle);
    }

    public TvChannelPresenter(Context context, int cardStyle) {
        // video_image_width is passed for both width and height, so channel cards are square.
        super(context, getDimension(context, R.dimen.video_image_width),
                getDimension(context, R.dimen.video_image_width), R.drawable.ic_no_cover);

        styleResId = cardStyle;
    }

    @Override
    protected ImageView.ScaleType getScaleType() {
        // CENTER_CROP fills the whole square with the logo and crops whatever overflows.
        return ImageView.ScaleType.CENTER_CROP;
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {


        // This anonymous subclass recolors the card on each selection change via
        // updateCardBackgroundColor.
        VideoCardView cardView = new VideoCardView(parent.getContext(), styleResId) {
            @Override
            public void setSelected(boolean selected) {
                super.setSelected(selected);
                updateCardBackgroundColor(this, selected);
            }
        };

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        // Applies the unselected color before the card is first shown.
        updateCardBackgroundColor(cardView, false);
        return new Presenter.ViewHolder(cardView);
    }

    @Override
    protected void bind(ImageCardViewEx view, TvChannel channel) {
        VideoCardView videoCardView = (VideoCardView) view;
        videoCardView.setTitleText(channel.getTitle());
        // May be null when no configuration is loaded, which leaves the content text empty.
        videoCardView.setContentText(getFirstGenre(channel));
        videoCardView.setBackgroundColor(videoCardView.getResources()
                .getColor(R.color.background_secondary));
        loadImage(videoCardView.getMainImageView(), channel.getImageUrl());
    }

    private String getFirstGenre(TvChannel channel) {
        Configuration cft = AppConfig.getConfiguration();
        return getFirstGenre(channel, cft);
    }

    /**
     * Returns null when cft is null. Otherwise it passes the first genre id to findGenre, or -1
     * when the channel lists no genres. For genre ids {7, 3}, it asks for genre 7.
     */
    public static String getFirstGenre(TvChannel channel, Configuration cft) {
        if (cft == null) {
            return null;
        } else {
            int[] genreIds = channel.getGenreIds();
            int genreId = -1;
            if (genreIds.length > 0) {
                genreId = LangUtils.first(genreIds);
            }
            return cft.findGenre(genreId);
        }
    }
}

/*
 * Shows a Video as a focusable card in a Leanback row. onCreateViewHolder builds a VideoCardView
 * whose background colour follows its selected state, and bind fills in the title, a
 * year-and-genre line, the big image and the availability badges. The genre name is looked up in
 * the configuration held by AppConfig, so the line falls back to the year alone when no
 * configuration or genre is found.
 */
package net.obretro.tv.presenters;

import android.content.Context;
import androidx.leanback.widget.Presenter;
import android.text.TextUtils;
import android.view.ViewGroup;

import java.util.Arrays;

import net.obretro.model.Configuration;
import net.obretro.model.Video;
import net.obretro.model.VideoDetails;
import net.obretro.tv.AppConfig;
import net.obretro.tv.R;
import net.obretro.tv.views.Badges;
import net.obretro.tv.views.ImageCardViewEx;
import net.obretro.tv.views.VideoCardView;
import net.obretro.utils.LangUtils;

public class VideoCardPresenter extends CardPresenter<Video>
{

    /**
     * Hands the base class the image width and height from dimension resources, plus the no-cover
     * drawable.
     */
    public VideoCardPresenter(Context context)
    {
        super(context,
              getDimension(context, R.dimen.video_image_width),
              getDimension(context, R.dimen.video_image_height),
              net.obretro.tv.R.drawable.ic_no_cover);
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup viewGroup)
    {
        // The anonymous subclass sends each selection change to updateCardBackgroundColor so the
        // card colour tracks focus; the call below sets the unselected colour before any selection
        // happens.
        VideoCardView cardView = new VideoCardView(viewGroup.getContext(), R.style.ImageCardViewStyle)
        {
            @Override
            public void setSelected(boolean selected)
            {
                super.setSelected(selected);
                VideoCardPresenter.this.updateCardBackgroundColor(this, selected);
            }
        };

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);

        updateCardBackgroundColor(cardView, false);

        return new Presenter.ViewHolder(cardView);
    }

    @Override
    protected void bind(ImageCardViewEx cardView, Video video)
    {
        VideoCardView videoCard = (VideoCardView)cardView;

        VideoDetails videoDetails = video.getDetails();

        videoCard.setTitleText(videoDetails.getTitle());

        // With year "2014" and genre "Drama" the line reads "2014, Drama"; with no genre it is
        // just "2014".
        String genre = getFirstGenre(video);
        String content = LangUtils.isEmpty(genre) ?
                videoDetails.getYear() :
                TextUtils.join(", ", Arrays.asList(videoDetails.getYear(), genre));
        videoCard.setContentText(content);
        videoCard.setBackgroundColor(videoCard.getResources().getColor(R.color.background_secondary));

        loadImage(videoCard.getMainImageView(), videoDetails.getImage().getBigImageUrl());

        Badges badges = videoCard.getBadges();
        if (badges != null)
        {
            updateBadges(badges, video);
        }
    }

    private void updateBadges(Badges badges, Video video)
    {
        badges.setBadgeExclusiveVisible(video.isExclusive());
        badges.setBadgePurchaseVisible(video.isTvod());
        badges.setBadgeSubscribeVisible(video.isSvod());
    }

    private String getFirstGenre(Video video)
    {
        // -1 stands for no genre and is still passed to findGenre; a null configuration gives
        // null, which bind treats as no genre.
        int genreId = -1;
        int[] genres = video.getGenreIds();
        if (genres.length > 0)
        {
            genreId = LangUtils.first(genres);
        }

        Configuration appConfiguration = AppConfig.getConfiguration();
        return appConfiguration == null ? null : appConfiguration.findGenre(genreId);
    }
}

/*
 * Presents Episode items as base image cards sized by the episode image dimensions. Each card
 * shows the episode title and loads the episode image URL, with the no-cover drawable as
 * placeholder and error image. A loaded image keeps the base FIT_XY scale type.
 */
package net.obretro.tv.presenters;

import android.content.Context;

import net.obretro.model.Episode;
import net.obretro.tv.R;
import net.obretro.tv.views.ImageCardViewEx;

public class EpisodeCardPresenter extends CardPresenter<Episode> {

    public EpisodeCardPresenter(Context context) {
        super(context, 
                getDimension(context, R.dimen.episode_image_width), 
                getDimension(context, R.dimen.episode_image_height),
                R.drawable.ic_no_cover);
    }

    @Override
    protected void bind(ImageCardViewEx cardView, Episode episode) {
        cardView.setTitleText(episode.getTitle());
        loadImage(cardView.getMainImageView(), episode.getImage());
    }
}

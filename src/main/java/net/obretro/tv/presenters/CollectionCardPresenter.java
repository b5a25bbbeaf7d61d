/*
 * Presents Collection items as VideoCardView cards sized by the collection dimension resources,
 * showing the title and the big image cropped to fill the card. Card creation follows the base
 * class but builds a VideoCardView instead of an ImageCardViewEx, and it keeps the base selection
 * recoloring.
 */
package net.obretro.tv.presenters;

import android.content.Context;
import androidx.leanback.widget.Presenter;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.obretro.model.Collection;
import net.obretro.tv.R;
import net.obretro.tv.views.ImageCardViewEx;
import net.obretro.tv.views.VideoCardView;

public class CollectionCardPresenter extends CardPresenter<Collection> {

    public CollectionCardPresenter(Context context) {
        super(context,
                getDimension(context, R.dimen.collection_item_width),
                getDimension(context, R.dimen.collection_item_height),
                R.drawable.ic_no_cover);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Overridden so the holder wraps a VideoCardView; the cast in bind depends on it.
        VideoCardView cardView = new VideoCardView(parent.getContext(), R.style.ImageCardViewStyle) {
            @Override
            public void setSelected(boolean selected) {
                super.setSelected(selected);
                updateCardBackgroundColor(this, selected);
            }
        };
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);

        updateCardBackgroundColor(cardView, false);

        return new ViewHolder(cardView);
    }

    @Override
    protected void bind(ImageCardViewEx cardView, Collection collection) {
        VideoCardView card = (VideoCardView) cardView;

        card.setTitleText(collection.getTitle());
        // Sets the whole card background to the same secondary color that
        // updateCardBackgroundColor uses as its default.
        card.setBackgroundColor(card.getResources().getColor(R.color.background_secondary));
        // getImage() is dereferenced directly, so a non-null image is a precondition of bind.
        loadImage(card.getMainImageView(), collection.getImage().getBigImageUrl());
    }

    @Override
    protected ImageView.ScaleType getScaleType() {
        // A loaded cover fills the card and is cropped at the edges; placeholders still use
        // FIT_XY.
        return ImageView.ScaleType.CENTER_CROP;
    }
}

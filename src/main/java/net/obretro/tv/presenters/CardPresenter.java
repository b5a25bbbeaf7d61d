/*
 * Base Leanback presenter for image cards: subclasses choose the item type and fill the card in
 * bind, while this class creates focusable ImageCardViewEx cards, recolors them on selection and
 * loads images through Glide. The constructor reads the card colors from resources once. The
 * setSelected override installed in onCreateViewHolder routes every selection change through
 * updateCardBackgroundColor. onBindViewHolder sizes the main image before it calls bind, and
 * onUnbindViewHolder clears the badge and main images so a recycled card doesn't show an old
 * picture. loadImage uses FIT_XY for placeholder and error drawables and getScaleType() for a
 * loaded image.
 */
package net.obretro.tv.presenters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.Presenter;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import net.obretro.tv.R;
import net.obretro.tv.views.ImageCardViewEx;

public abstract class CardPresenter<T> extends Presenter {

    /**
     * Pixel size applied to the main image on every bind; subclasses pass values from dimension
     * resources.
     */
    private final int mCardImageWidth;
    private final int mCardImageHeight;
    /**
     * Drawable resource used both as the loading placeholder and as the error image.
     */
    private final int mErrorResId;
    private final int mDefaultBackgroundColor;
    private final int mSelectedBackgroundColor;
    private final int mDefaultSubtitleTextColor;
    private final int mSelectedSubtitleTextColor;

    public CardPresenter(Context context, int imageWidth, int imageHeight, int errorResId) {

        mCardImageWidth = imageWidth;
        mCardImageHeight = imageHeight;
        mErrorResId = errorResId;

        // Compute colors for card background and subtitle text
        Resources res = context.getResources();
        // Resolved once here, so a selection change only swaps stored ints and reads no resources.
        mDefaultBackgroundColor = res.getColor(R.color.background_secondary);
        mSelectedBackgroundColor = res.getColor(R.color.background_selected);
        mDefaultSubtitleTextColor = res.getColor(R.color.white_60);
        mSelectedSubtitleTextColor = res.getColor(R.color.white_100);
    }

    /**
     * Scale type for a successfully loaded image only; subclasses may override it. Placeholder and
     * error drawables always use FIT_XY in loadImage.
     */
    protected ImageView.ScaleType getScaleType() {
        return ImageView.ScaleType.FIT_XY;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The anonymous subclass hooks selection, so each focus change recolors the info area and
        // subtitle.
        ImageCardViewEx cardView = new ImageCardViewEx(parent.getContext(), R.style.ImageCardViewStyle) {
            @Override
            public void setSelected(boolean selected) {
                super.setSelected(selected);
                updateCardBackgroundColor(this, selected);
            }
        };
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);

        // Applies the unselected colors at once, so a new card has the right colors before it is
        // first selected.
        updateCardBackgroundColor(cardView, false);

        return new ViewHolder(cardView);
    }

    protected static int getDimension(Context context, int dimenId) {
        return context.getResources().getDimensionPixelSize(dimenId);
    }

    /**
     * Only the info area and subtitle text follow selection; the card background is always reset
     * to the default color. The content view may be null, so its text color is set only when it
     * exists.
     */
    protected void updateCardBackgroundColor(ImageCardViewEx view, boolean selected) {
        int color = selected ? mSelectedBackgroundColor : mDefaultBackgroundColor;

        view.setInfoAreaBackgroundColor(color);
        view.setBackgroundColor(mDefaultBackgroundColor);

        TextView contentView = view.getContentView();
        if (contentView != null) {
            contentView.setTextColor(selected ? mSelectedSubtitleTextColor : mDefaultSubtitleTextColor);
        }
    }

    protected void loadImage(final ImageView imageView, String url) {
        // The error drawable doubles as the placeholder, and dontAnimate turns off Glide's
        // transition when the image appears.
        Glide.with(imageView.getContext()).load(url).error(mErrorResId).placeholder(mErrorResId).dontAnimate().into(new GlideDrawableImageViewTarget(imageView) {
            @Override
            public void onLoadStarted(Drawable placeholder) {
                // A recycled view may still have a loaded image's scale type, so it is forced back
                // to FIT_XY before the placeholder shows.
                if (getView().getScaleType() != ImageView.ScaleType.FIT_XY) {
                    getView().setScaleType(ImageView.ScaleType.FIT_XY);
                }
                super.onLoadStarted(placeholder);
            }

            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                // Switches to the subclass scale type only when the loaded drawable arrives; the
                // value is compared first, so an unchanged type is not set again.
                if (getView().getScaleType() != getScaleType()) {
                    getView().setScaleType(getScaleType());
                }
                super.onResourceReady(resource, animation);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                // Error drawables are shown with FIT_XY, the same as the placeholder.
                if (getView().getScaleType() != ImageView.ScaleType.FIT_XY) {
                    getView().setScaleType(ImageView.ScaleType.FIT_XY);
                }
                super.onLoadFailed(e, errorDrawable);
            }
        });
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ImageCardViewEx cardView = (ImageCardViewEx) viewHolder.view;
        // Dimensions are set before bind, so the image loaded by the subclass goes into a view of
        // the configured size.
        cardView.setMainImageDimensions(mCardImageWidth, mCardImageHeight);
        // The cast to T is unchecked, so an item of the wrong type is not rejected at this line.
        bind(cardView, (T) item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardViewEx cardView = (ImageCardViewEx) viewHolder.view;
        // Both images are cleared, so a card that is reused does not show the previous item's
        // artwork before its next bind.
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }

    protected abstract void bind(ImageCardViewEx cardView, T item);
}

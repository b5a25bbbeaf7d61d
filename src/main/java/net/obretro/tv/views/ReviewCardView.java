/*
 * Leanback card that shows review text and author above an info area, with either an avatar image
 * or a text placeholder of the author's initials. Construction inflates the card layout into the
 * view and binds the fields through ButterKnife. setSelected recolours the info area, and
 * setAvatarImageVisible chooses between the image and the placeholder.
 */
package net.obretro.tv.views;

import android.content.Context;
import android.content.res.Resources;
import androidx.leanback.widget.BaseCardView;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import net.obretro.tv.R;
import net.obretro.utils.LangUtils;
import net.obretro.utils.ViewUtils;

/**
 * XML Usage:
 * <p>
 * &lt;net.obretro.tv.views.ReviewCardView
 * android:layout_height="wrap_content"
 * android:layout_width="wrap_content"/&gt;
 */
public class ReviewCardView extends BaseCardView {

    @InjectView(R.id.review_text)
    TextView reviewText;

    @InjectView(R.id.review_author)
    TextView reviewAuthor;

    @InjectView(R.id.info_field)
    View infoField;

    @InjectView(R.id.review_author_avatar)
    ImageView avatarImageView;

    @InjectView(R.id.review_author_avatar_stub)
    TextView avatarMaskView;

    public ReviewCardView(Context context) {
        this(context, null);
    }

    public ReviewCardView(Context context, AttributeSet attrs) {
        // Only the one- and two-argument constructors wrap the context in ReviewCardViewStyle;
        // callers of the three-argument form get the context unchanged.
        this(new ContextThemeWrapper(context, R.style.ReviewCardViewStyle), attrs, 0);
    }

    public ReviewCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater mInflater = LayoutInflater.from(context);
        View cardView = mInflater.inflate(R.layout.card_review, this);
        ButterKnife.inject(this, cardView);
    }

    public void setText(CharSequence text) {
        reviewText.setText(text);
    }

    public void setAuthor(CharSequence author) {
        reviewAuthor.setText(author);
    }

    public void setInfoAreaBackgroundColor(int color) {
        infoField.setBackgroundColor(color);
    }

    /**
     * Selection recolours the info area: accent while selected, the secondary background
     * otherwise.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        Resources res = getContext().getResources();
        if (selected) {
            setInfoAreaBackgroundColor(res.getColor(R.color.accent));
        } else {
            setInfoAreaBackgroundColor(res.getColor(R.color.background_secondary));
        }
    }

    /**
     * Both arguments are dimension resource ids, not pixels; the width is rounded with
     * getDimensionPixelSize, while the height is truncated with getDimensionPixelOffset.
     */
    public void setDimen(int width, int height) {
        ViewGroup.LayoutParams layoutParams = infoField.getLayoutParams();
        layoutParams.width = getResources().getDimensionPixelSize(width);
        layoutParams.height = getResources().getDimensionPixelOffset(height);
        infoField.setLayoutParams(layoutParams);
    }

    public ImageView getAvatarImageView() {
        return avatarImageView;
    }

    public void showAvatarPlaceholder(String author) {
        String initials = "";
        if (LangUtils.isNotEmpty(author)) {
            // Initials come from the first two whitespace-separated words: " ann  bee cole " trims
            // and splits to ann, bee, cole and yields "AB". A name that is only spaces trims to
            // one empty part, which is skipped, so no initials are shown.
            String[] nameParts = author.trim().split("\\s+");
            int names = nameParts.length < 2 ? nameParts.length : 2;
            for (int i = 0; i < names; i++) {
                if (!nameParts[i].isEmpty()) {
                    initials += nameParts[i].substring(0, 1);
                }
            }
        } else {
            // An author that LangUtils.isNotEmpty rejects shows the fixed letter M.
            initials = "M";
        }
        avatarMaskView.setText(initials.toUpperCase());
    }

    /**
     * Exactly one of the avatar image and the placeholder is VISIBLE, and the other is GONE.
     */
    public void setAvatarImageVisible(boolean isAvatarVisible) {
        ViewUtils.setVisibility(isAvatarVisible ? View.VISIBLE : View.GONE, avatarImageView);
        ViewUtils.setVisibility(isAvatarVisible ? View.GONE : View.VISIBLE, avatarMaskView);
    }
}

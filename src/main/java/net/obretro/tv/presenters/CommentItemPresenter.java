/*
 * Presents Comment items as ReviewCardView cards inflated from a layout. Each card is wrapped in a
 * CommentHolder. The holder sets the info-area color and the card size once, at construction.
 * update fills the text and author, then either loads the avatar URL with Glide or hides the
 * avatar image and shows a placeholder built from the user name. Unbinding does nothing, so a card
 * keeps its previous content until update runs again.
 */
package net.obretro.tv.presenters;

import android.content.Context;
import androidx.leanback.widget.Presenter;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import net.obretro.model.Comment;
import net.obretro.tv.R;
import net.obretro.tv.views.ReviewCardView;
import net.obretro.utils.LangUtils;
import net.obretro.utils.StringUtils;

public class CommentItemPresenter extends Presenter {
    
    private final LayoutInflater mInflater;
    
    public CommentItemPresenter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public CommentHolder onCreateViewHolder(ViewGroup parent) {
        // With a null root, the layout_ attributes on the root of item_comment are not turned into
        // layout params during inflation.
        ReviewCardView card = (ReviewCardView) mInflater.inflate(R.layout.item_comment, null, false);
        return new CommentHolder(card);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((CommentHolder) viewHolder).update((Comment) item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // do nothing
    }
    
    /**
     * Holds the single ReviewCardView, so update can refill it without looking up views again.
     */
    public static class CommentHolder extends ViewHolder {

        private final ReviewCardView mCard;

        public CommentHolder(ReviewCardView view) {
            super(view);
            mCard = view;
            mCard.setInfoAreaBackgroundColor(mCard.getContext().getResources().getColor(R.color.background_secondary));
            // The size is given as dimension resource IDs, not pixels; ReviewCardView resolves
            // them.
            mCard.setDimen(R.dimen.comment_item_width, R.dimen.comment_item_height);
        }

        public void update(Comment comment) {
            mCard.setText(StringUtils.capitalizeFirst(comment.getText()));
            mCard.setAuthor(comment.getUserName());
            
            String url = comment.getUserAvatar();
            // The test is LangUtils.isNotEmpty; when it fails, the placeholder branch runs and no
            // Glide request is made.
            if(LangUtils.isNotEmpty(url)) {
                mCard.setAvatarImageVisible(true);
                Glide.with(mCard.getContext())
                        .load(url)
                        .into(mCard.getAvatarImageView());
            } else {
                mCard.setAvatarImageVisible(false);
                // String.valueOf turns a null user name into the text "null" instead of passing
                // null on.
                mCard.showAvatarPlaceholder(String.valueOf(comment.getUserName()));
            }
        }
    }
}

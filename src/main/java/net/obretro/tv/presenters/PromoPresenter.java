/*
 * Presents PromoWrapper items as PromoCardView cards that show a title and a description read from
 * string resources. At creation the holder makes the card main-only and sets the secondary
 * background and the promo dimensions. An anonymous card subclass switches the background to the
 * accent color while the card is selected. Unbinding does nothing, and update replaces both texts
 * on each bind.
 */
package net.obretro.tv.presenters;

import android.content.Context;
import android.content.res.Resources;
import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.Presenter;
import android.view.View;
import android.view.ViewGroup;

import net.obretro.tv.R;
import net.obretro.tv.promo.PromoWrapper;
import net.obretro.tv.views.PromoCardView;

public class PromoPresenter extends Presenter {
    
    @Override
    public PromoHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        // Selection recolors the whole card background, whereas CardPresenter changes only the
        // info area and subtitle.
        PromoCardView card = new PromoCardView(context) {
            @Override
            public void setSelected(boolean selected) {
                super.setSelected(selected);
                Resources res = context.getResources();
                if(selected) {
                    setBackgroundColor(res.getColor(R.color.accent));
                } else {
                    setBackgroundColor(res.getColor(R.color.background_secondary));
                }
            }
        };
        
        return new PromoHolder(card);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((PromoHolder) viewHolder).update((PromoWrapper) item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
    
    public static class PromoHolder extends ViewHolder {
        
        private final PromoCardView card;
        
        public PromoHolder(PromoCardView card) {
            super(card);
            this.card = card;
            Resources res = card.getContext().getResources();
            
            card.setBackgroundColor(res.getColor(R.color.background_secondary));
            // With the main-only card type, no info or extra region is shown, only the main
            // content.
            card.setCardType(BaseCardView.CARD_TYPE_MAIN_ONLY);
            
            View container = card.getContainerView();
            // Changes the container's existing layout params, so the container must already have
            // params when the holder is built.
            ViewGroup.LayoutParams lp = container.getLayoutParams();
            lp.width = res.getDimensionPixelSize(R.dimen.promo_item_width);
            lp.height = res.getDimensionPixelSize(R.dimen.promo_item_height);
            container.setLayoutParams(lp);
        }

        public void update(PromoWrapper wrapper) {
            Context context = card.getContext();
            
            // Both IDs must be valid string resources; getText returns a CharSequence, so any
            // styling in the strings is kept.
            card.setTitleText(context.getText(wrapper.titleResId));
            card.setDescriptionText(context.getText(wrapper.descriptionResId));
        }
    }
}

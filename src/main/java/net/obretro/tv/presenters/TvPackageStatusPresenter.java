/*
 * Presents TvPackageStatus items as fixed-size text cards. onCreateViewHolder builds a
 * PackageStatusCardView, which inflates layout_tv_status into itself and injects its child views.
 * The card switches between accent and secondary background on selection. It is sized to
 * slider_item_width by video_item_height and wrapped in TvStatusViewHolder, which sets the
 * starting background and the main-only card type. onBindViewHolder sets the title. The subtitle
 * is the channel count alone for purchased packages. For other packages it is the description
 * followed by the count and, when there is one, the price.
 */
package net.obretro.tv.presenters;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.Presenter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.Locale;

import net.obretro.model.TvPackageStatus;
import net.obretro.tv.R;
import net.obretro.utils.LangUtils;

public class TvPackageStatusPresenter extends Presenter {

    public TvPackageStatusPresenter(Context context) {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        final Context context = parent.getContext();
        PackageStatusCardView cardView = new PackageStatusCardView(context) {
            @Override
            public void setSelected(boolean selected) {
                super.setSelected(selected);
                Resources res = context.getResources();
                // Selected cards use the accent color, and all others use background_secondary,
                // which matches what TvStatusViewHolder sets at creation.
                if (selected) {
                    setBackgroundColor(res.getColor(R.color.accent));
                } else {
                    setBackgroundColor(res.getColor(R.color.background_secondary));
                }
            }
        };
        // This works only because init has already injected contentView in the card's constructor.
        cardView.setDimen(R.dimen.slider_item_width, R.dimen.video_item_height);
        return new TvStatusViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object data) {
        TvStatusViewHolder holder = (TvStatusViewHolder) viewHolder;
        TvPackageStatus status = (TvPackageStatus) data;
        Context context = holder.view.getContext();
        PackageStatusCardView cardView = holder.getCardView();

        cardView.setTitle(status.getTitle());
        // Purchased packages show only the count. Otherwise, for example, description "Sports", 12
        // channels and price "5" give "Sports / 12 <plural word> / <month fee text>".
        if (status.isPurchased()) {
            cardView.setSubtitle(getChannelsCountText(context, status));
        } else {
            cardView.setSubtitle(String.format("%s / %s", status.getDescription(),
                    createInfoForPackage(context, status)));
        }
    }

    @NonNull
    private CharSequence createInfoForPackage(Context context, TvPackageStatus status) {
        String countText = getChannelsCountText(context, status);
        Resources res = context.getResources();
        if (status.isPurchased() && LangUtils.isNotEmpty(status.getExpiration())) {
            countText = String.format(Locale.getDefault(), "%1$s / %2$s",
                    countText, res.getString(R.string.expiration_tv_subscription,
                            status.getExpiration()));
        } else if (!status.isPurchased() && LangUtils.isNotEmpty(status.getPrice())) {
            countText = String.format(Locale.getDefault(), "%1$s / %2$s",
                    countText, res.getString(R.string.paid_package_month_fee_template,
                            status.getPrice()));
        }
        return countText;
    }


    private String getChannelsCountText(Context context, TvPackageStatus status) {
        // The count is formatted in the default locale, and the plural word from
        // R.plurals.channels is chosen by the same count.
        return String.format(Locale.getDefault(), "%1$d %2$s", status.getChannelsCount(),
                context.getResources().getQuantityString(R.plurals.channels,
                        status.getChannelsCount()));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

    /**
     * Sets the starting background and the card type once, at creation, and gives typed access to
     * the card.
     */
    public static class TvStatusViewHolder extends ViewHolder {

        public TvStatusViewHolder(PackageStatusCardView cardView) {
            super(cardView);
            cardView.setBackgroundColor(cardView.getContext().getResources()
                    .getColor(R.color.background_secondary));
            // MAIN_ONLY shows only the main area, which holds the inflated status layout.
            cardView.setCardType(BaseCardView.CARD_TYPE_MAIN_ONLY);
        }

        private PackageStatusCardView getCardView() {
            return (PackageStatusCardView) view;
        }
    }

    /**
     * A BaseCardView that shows a title and subtitle inside a content container. That container
     * can be resized through setDimen.
     */
    public static class PackageStatusCardView extends BaseCardView {

        /**
         * The fields are package-private so the injector in this package can assign them.
         */
        @InjectView(R.id.content)
        ViewGroup contentView;

        @InjectView(R.id.title)
        TextView titleView;

        @InjectView(R.id.subtitle)
        TextView subtitleView;

        /**
         * Every constructor ends in init, so the child views exist once construction returns.
         */
        public PackageStatusCardView(Context context) {
            this(context, null);
        }

        public PackageStatusCardView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public PackageStatusCardView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init(context);
        }

        private void init(Context context) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // With a root and attachToRoot true, inflate returns the root, so injection searches
            // this card, which now holds the layout.
            View content = inflater.inflate(R.layout.layout_tv_status, this);
            ButterKnife.inject(this, content);

            // Focusable, and clickable, so leanback can move focus onto the card and deliver
            // clicks to it.
            setFocusable(true);
            setFocusableInTouchMode(true);
            setClickable(true);
        }

        public void setTitle(CharSequence text) {
            titleView.setText(text);
        }

        public void setSubtitle(CharSequence text) {
            subtitleView.setText(text);
        }

        public void setDimen(int widthId, int heightId) {
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            // The width uses getDimensionPixelSize, which rounds and keeps any non-zero size at
            // least one pixel. The height uses getDimensionPixelOffset, which truncates.
            lp.width = getResources().getDimensionPixelSize(widthId);
            lp.height = getResources().getDimensionPixelOffset(heightId);
            contentView.setLayoutParams(lp);
        }
    }
}

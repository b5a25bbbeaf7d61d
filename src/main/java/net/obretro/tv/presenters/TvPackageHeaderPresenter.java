/*
 * Row header presenter for TV package rows. onBindViewHolder reads a TvHeader from the row's
 * header item and hides the whole header when there is none. Otherwise it shows the name as title
 * and builds a description line. The line holds the optional description, the channel count with
 * its plural word, and then either the expiration, for purchased packages, or the monthly price,
 * for unpurchased ones. onUnbindViewHolder clears both texts and resets the select level.
 */
package net.obretro.tv.presenters;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowHeaderView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import net.obretro.tv.R;
import net.obretro.utils.LangUtils;

public class TvPackageHeaderPresenter extends RowHeaderPresenter {

    public TvPackageHeaderPresenter() {
        // The same layout is passed to super, but onCreateViewHolder inflates it itself, so this
        // custom ViewHolder holds the description view.
        super(R.layout.layout_tv_row_header);
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_tv_row_header, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);
        // Select level 0 makes a new header start in the unselected visual state.
        setSelectLevel(viewHolder, 0f);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // A null item means no header. Otherwise the row's header item must be a TvHeader, or the
        // cast throws ClassCastException.
        TvHeader tvHeader = (item == null) ? null : (TvHeader) ((Row) item).getHeaderItem();

        ViewHolder vh = (ViewHolder) viewHolder;
        // The texts are cleared so a reused holder shows nothing stale before it is hidden.
        if (tvHeader == null) {
            vh.title.setText(null);
            vh.description.setText(null);
            viewHolder.view.setVisibility(View.GONE);
        } else {
            viewHolder.view.setVisibility(View.VISIBLE);
            Context context = vh.view.getContext();
            vh.title.setText(tvHeader.getName());
            if (LangUtils.isNotEmpty(tvHeader.getDescription())) {
                // For description "Sports", 12 channels and an unpurchased package priced "5",
                // this gives "Sports / 12 <plural word> / <month fee text>".
                vh.description.setText(String.format("%s / %s", tvHeader.getDescription(),
                        createInfoForPackage(context, tvHeader)));
            } else {
                vh.description.setText(createInfoForPackage(context, tvHeader));
            }
        }
    }

    @NonNull
    private CharSequence createInfoForPackage(Context context, TvHeader tvHeader) {
        String countText = getChannelsCountText(context, tvHeader);
        Resources res = context.getResources();
        // Purchased with an expiration appends the expiration text. Unpurchased with a price
        // appends the fee text. Every other case, including purchased without an expiration,
        // leaves only the count.
        if (tvHeader.isPurchased() && LangUtils.isNotEmpty(tvHeader.getExpiration())) {
            countText = String.format(Locale.getDefault(), "%1$s / %2$s",
                    countText, res.getString(R.string.expiration_tv_subscription,
                            tvHeader.getExpiration()));
        } else if (!tvHeader.isPurchased() && LangUtils.isNotEmpty(tvHeader.getPrice())) {
            countText = String.format(Locale.getDefault(), "%1$s / %2$s",
                    countText, res.getString(R.string.paid_package_month_fee_template,
                            tvHeader.getPrice()));
        }
        return countText;
    }

    private String getChannelsCountText(Context context, TvHeader tvHeader) {
        // The number is formatted in the default locale, and getQuantityString picks the plural
        // word for that same count, so 1 and 12 can use different words.
        return String.format(Locale.getDefault(), "%1$d %2$s",
                tvHeader.getChannelsCount(),
                context.getResources().getQuantityString(
                        R.plurals.channels,
                        tvHeader.getChannelsCount())
        );
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        ViewHolder vh = ((ViewHolder) viewHolder);
        vh.title.setText(null);
        vh.description.setText(null);
        // The select level is reset so a reused header starts unselected.
        setSelectLevel((ViewHolder) viewHolder, 0f);
    }

    /**
     * Holds the title and description views, found by ID once when the holder is created.
     */
    public static class ViewHolder extends RowHeaderPresenter.ViewHolder {

        private RowHeaderView title;
        private TextView description;

        public ViewHolder(View view) {
            super(view);
            title = (RowHeaderView) view.findViewById(R.id.row_header);
            description = (TextView) view.findViewById(R.id.row_description);
        }
    }
}

/*
 * Builds the details view for a TV channel from layout_tv_details and wraps it in TvDetailsHolder.
 * That holder finds the channel logo ImageView once, at construction, and exposes it through
 * getIcon for the code that binds the details.
 */
package net.obretro.tv.presenters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;

import net.obretro.tv.R;

public class TvChannelDetailsPresenter extends BaseVideoDetailsPresenter {

    @Override
    public BaseVideoDetailsPresenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false: the parent only supplies layout params, and the presenter
        // framework adds the view itself.
        View view = inflater.inflate(R.layout.layout_tv_details, parent, false);

        return new TvDetailsHolder(view);
    }

    public static class TvDetailsHolder extends BaseVideoDetailsPresenter.ViewHolder {

        private ImageView icon;

        public TvDetailsHolder(View view) {
            super(view);

            // Looked up once here, so binding does not repeat findViewById for every item.
            icon = (ImageView) ButterKnife.findById(view, R.id.channel_logo);
        }

        public ImageView getIcon() {
            return icon;
        }
    }
}

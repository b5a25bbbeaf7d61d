package net.obretro.tv.presenters;

import androidx.leanback.widget.Presenter;
import android.view.View;
import android.widget.TextView;

import net.obretro.tv.R;

/**
 * Description presenter of a details row, like leanback's AbstractDetailsDescriptionPresenter, but
 * with onCreateViewHolder open to subclasses, which inflate their own layout holding the title,
 * subtitle and body views.
 */
public abstract class BaseVideoDetailsPresenter extends Presenter {

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        onBindDescription((ViewHolder) viewHolder, item);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

    /**
     * Fills the views of the holder from the item. Does nothing here.
     */
    protected void onBindDescription(ViewHolder viewHolder, Object item) {
    }

    /**
     * Finds the title, subtitle and body by leanback's description ids.
     */
    public static class ViewHolder extends Presenter.ViewHolder {

        private final TextView mTitle;
        private final TextView mSubtitle;
        private final TextView mBody;

        public ViewHolder(View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.lb_details_description_title);
            mSubtitle = (TextView) view.findViewById(R.id.lb_details_description_subtitle);
            mBody = (TextView) view.findViewById(R.id.lb_details_description_body);
        }

        public TextView getTitle() {
            return mTitle;
        }

        public TextView getSubtitle() {
            return mSubtitle;
        }

        public TextView getBody() {
            return mBody;
        }
    }
}

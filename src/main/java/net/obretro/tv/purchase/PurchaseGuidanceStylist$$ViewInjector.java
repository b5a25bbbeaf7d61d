/*
 * Binds PurchaseGuidanceStylist's poster, title and subtitle fields to views found under the given
 * source by id. reset nulls the same three fields.
 */
package net.obretro.tv.purchase;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import net.obretro.tv.R;

public class PurchaseGuidanceStylist$$ViewInjector<T extends net.obretro.tv.purchase.PurchaseGuidanceStylist> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when an id is missing, so all three
    // views must exist in the layout.
    view = finder.findRequiredView(source, R.id.poster, "field 'posterView'");
    target.posterView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.title, "field 'titleView'");
    target.titleView = (TextView) view;
    view = finder.findRequiredView(source, R.id.subtitle, "field 'subtitleView'");
    target.subtitleView = (TextView) view;
  }

  @Override public void reset(T target) {
    target.posterView = null;
    target.titleView = null;
    target.subtitleView = null;
  }
}

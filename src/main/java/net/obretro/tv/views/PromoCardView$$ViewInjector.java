/*
 * Binds PromoCardView's three view fields to views found by id through the finder in source,
 * casting title and description to TextView; the quoted field names describe any view that is
 * missing. reset sets all three fields back to null.
 */
package net.obretro.tv.views;

import android.view.View;

import butterknife.ButterKnife;

import net.obretro.tv.R;

public class PromoCardView$$ViewInjector<T extends net.obretro.tv.views.PromoCardView> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.promo_container, "field 'containerView'");
    target.containerView = view;
    view = finder.findRequiredView(source, R.id.promo_title, "field 'titleTextView'");
    target.titleTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.promo_description, "field 'descriptionTextView'");
    target.descriptionTextView = (android.widget.TextView) view;
  }

  @Override public void reset(T target) {
    target.containerView = null;
    target.titleTextView = null;
    target.descriptionTextView = null;
  }
}

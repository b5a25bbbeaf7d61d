package net.obretro.tv.views;

import android.view.View;

import butterknife.ButterKnife;

import net.obretro.tv.R;

public class PromoCardView$$ViewInjector {
  /**
   * Binds each PromoCardView field to its view. findRequiredView fails when an id is missing, and
   * the string names the field in that error.
   */
  public static void inject(ButterKnife.Finder finder, final net.obretro.tv.views.PromoCardView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.promo_container, "field 'containerView'");
    target.containerView = view;
    view = finder.findRequiredView(source, R.id.promo_title, "field 'titleTextView'");
    target.titleTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.promo_description, "field 'descriptionTextView'");
    target.descriptionTextView = (android.widget.TextView) view;
  }

  /**
   * Clears the bindings so the card no longer holds its views.
   */
  public static void reset(net.obretro.tv.views.PromoCardView target) {
    target.containerView = null;
    target.titleTextView = null;
    target.descriptionTextView = null;
  }
}

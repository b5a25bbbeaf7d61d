package net.obretro.tv.purchase;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import net.obretro.tv.R;

/**
 * Binds the stylist's three view fields by id from the given source view.
 */
public class PurchaseGuidanceStylist$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final net.obretro.tv.purchase.PurchaseGuidanceStylist target, Object source) {
    View view;
    // Each view is required, so a missing id makes injection fail instead of leaving a field null.
    view = finder.findRequiredView(source, R.id.poster, "field 'posterView'");
    target.posterView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.title, "field 'titleView'");
    target.titleView = (TextView) view;
    view = finder.findRequiredView(source, R.id.subtitle, "field 'subtitleView'");
    target.subtitleView = (TextView) view;
  }

  /**
   * Nulls the bound fields so the views are no longer referenced.
   */
  public static void reset(net.obretro.tv.purchase.PurchaseGuidanceStylist target) {
    target.posterView = null;
    target.titleView = null;
    target.subtitleView = null;
  }
}

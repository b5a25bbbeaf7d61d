/*
 * Fills PackageStatusCardView's content, title and subtitle fields with views found by ID in the
 * source, through the ButterKnife finder. reset sets all three back to null. The text given to
 * each findRequiredView call names the field, for the error raised when that view is missing.
 */
package net.obretro.tv.presenters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import net.obretro.tv.R;

public class TvPackageStatusPresenter$PackageStatusCardView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final net.obretro.tv.presenters.TvPackageStatusPresenter.PackageStatusCardView target, Object source) {
    View view;
        view = finder.findRequiredView(source, R.id.content, "field 'contentView'");
    // The casts assume the layout defines content as a ViewGroup and title and subtitle as
    // TextViews.
    target.contentView = (ViewGroup) view;
        view = finder.findRequiredView(source, R.id.title, "field 'titleView'");
    target.titleView = (TextView) view;
        view = finder.findRequiredView(source, R.id.subtitle, "field 'subtitleView'");
    target.subtitleView = (TextView) view;
  }

  /**
   * Drops the card's references to its child views.
   */
  public static void reset(net.obretro.tv.presenters.TvPackageStatusPresenter.PackageStatusCardView target) {
    target.contentView = null;
    target.titleView = null;
    target.subtitleView = null;
  }
}

/*
 * Assigns TermsActivity's browser and progress fields from the views with ids browser and
 * progress, each lookup required, and nulls both in reset. Direct assignment works because those
 * fields are package-private and this class shares their package.
 */
package net.obretro.tv.activities;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import net.obretro.tv.R;

public class TermsActivity$$ViewInjector implements ButterKnife.Injector<net.obretro.tv.activities.TermsActivity> {
  public void inject(ButterKnife.Finder finder, net.obretro.tv.activities.TermsActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.browser, "field 'browser'");
    target.browser = (WebView) view;
    view = finder.findRequiredView(source, R.id.progress, "field 'progress'");
    target.progress = (ProgressBar) view;
  }

  public void reset(net.obretro.tv.activities.TermsActivity target) {
    target.browser = null;
    target.progress = null;
  }
}

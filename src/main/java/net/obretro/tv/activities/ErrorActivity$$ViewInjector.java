/*
 * Binds ErrorActivity's view fields to the views found by id and wires both buttons to
 * onButtonClick; reset drops the references again. It assigns the activity's package-private
 * fields directly, which works because it sits in the same package.
 */
package net.obretro.tv.activities;

import androidx.leanback.widget.TitleView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import net.obretro.tv.R;

public class ErrorActivity$$ViewInjector<T extends net.obretro.tv.activities.ErrorActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup is required: a missing id makes findRequiredView throw, with the quoted text
    // naming the field in the message.
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = (TextView) view;
    view = finder.findRequiredView(source, R.id.message, "field 'message'");
    target.message = (TextView) view;
    view = finder.findRequiredView(source, R.id.button_retry, "field 'retryButton' and method 'onButtonClick'");
    target.retryButton = (Button) view;
    // The debouncing listener ignores a click arriving right after another, so a quick double
    // press does not call onButtonClick twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onButtonClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.button, "field 'button' and method 'onButtonClick'");
    target.button = (Button) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onButtonClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.browse_title_group, "field 'badge'");
    target.badge = (TitleView) view;
  }

  @Override public void reset(T target) {
    target.title = null;
    target.message = null;
    target.retryButton = null;
    target.button = null;
    target.badge = null;
  }
}

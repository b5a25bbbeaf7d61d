/*
 * Binds ReviewCardView's five view fields to views found by id through the finder in source. The
 * review text and author are cast to TextView, the info area stays a plain View, the avatar is an
 * ImageView and its placeholder a TextView. reset sets all five back to null, and the quoted field
 * names describe any view that cannot be found.
 */
package net.obretro.tv.views;

import android.view.View;

import butterknife.ButterKnife;

import net.obretro.tv.R;

public class ReviewCardView$$ViewInjector<T extends net.obretro.tv.views.ReviewCardView> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.review_text, "field 'reviewText'");
    target.reviewText = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.review_author, "field 'reviewAuthor'");
    target.reviewAuthor = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.info_field, "field 'infoField'");
    target.infoField = view;
    view = finder.findRequiredView(source, R.id.review_author_avatar, "field 'avatarImageView'");
    target.avatarImageView = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.review_author_avatar_stub, "field 'avatarMaskView'");
    target.avatarMaskView = (android.widget.TextView) view;
  }

  @Override public void reset(T target) {
    target.reviewText = null;
    target.reviewAuthor = null;
    target.infoField = null;
    target.avatarImageView = null;
    target.avatarMaskView = null;
  }
}

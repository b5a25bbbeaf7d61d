/*
 * Connects the seven TextView fields of a VideoDetailsHolder to views in its layout and clears
 * them again. inject looks up each id under source through the ButterKnife finder, casts the view
 * to TextView and stores it in the matching holder field. reset sets every field back to null, so
 * the holder keeps no references to those views afterwards.
 */
package net.obretro.tv.presenters;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import net.obretro.tv.R;

public class VideoDetailsPresenter$VideoDetailsHolder$$ViewInjector<T extends VideoDetailsPresenter.VideoDetailsHolder> implements ButterKnife.Injector<T>
{
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source)
    {
        View view;
        // The quoted text names the field in the error ButterKnife raises when the id is absent
        // from the layout.
        view = finder.findRequiredView(source, R.id.details_drm, "field 'drmView'");
        target.drmView = (TextView)view;
        view = finder.findRequiredView(source, R.id.details_age, "field 'ageView'");
        target.ageView = (TextView)view;
        view = finder.findRequiredView(source, R.id.details_imdb, "field 'imdbView'");
        target.imdbView = (TextView)view;
        view = finder.findRequiredView(source, R.id.details_kinopoisk, "field 'kpView'");
        target.kpView = (TextView)view;
        view = finder.findRequiredView(source, R.id.details_duration, "field 'durationView'");
        target.durationView = (TextView)view;
        view = finder.findRequiredView(source, R.id.details_expiration, "field 'expirationView'");
        target.expirationView = (TextView)view;
        view = finder.findRequiredView(source, R.id.details_restriction, "field 'restrictionView'");
        target.restrictionView = (TextView)view;
    }

    @Override public void reset(T target)
    {
        target.drmView = null;
        target.ageView = null;
        target.imdbView = null;
        target.kpView = null;
        target.durationView = null;
        target.expirationView = null;
        target.restrictionView = null;
    }
}

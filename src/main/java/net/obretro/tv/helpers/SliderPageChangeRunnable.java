/*
 * One-shot Runnable that moves a slider row to its next slide, wrapping from the last slide back
 * to the first. After a single run it drops its references to the view and the presenter, so it
 * holds neither once it has run, and a second run does nothing.
 */
package net.obretro.tv.helpers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;

import net.obretro.tv.presenters.SliderRowPresenter;

public final class SliderPageChangeRunnable implements Runnable {

    @Nullable
    private RecyclerView view;

    @Nullable
    private SliderRowPresenter presenter;

    public SliderPageChangeRunnable(@NonNull RecyclerView view, @NonNull SliderRowPresenter presenter) {
        this.view = view;
        this.presenter = presenter;
    }

    public void start() {
        if(view != null && presenter != null){
            int currentPosition = presenter.getSelectedPosition();
            int nextPosition = currentPosition + 1;

            // Wrap around to the first slide after the last one
            int slidersCount = view.getAdapter().getItemCount();
            // With 5 slides and slide 4 selected, nextPosition is 5, which is greater than 4, so
            // it becomes 0.
            if (nextPosition > slidersCount - 1) {
                nextPosition = 0;
            }

            ((HorizontalGridView)view).setSelectedPositionSmooth(nextPosition);
            presenter.setSelected(nextPosition);
            presenter.scrollToNext(view);
        }
    }

    public void clear() {
        view = null;
        presenter = null;
    }

    @Override
    public void run() {
        start();
        // Clearing after start turns each instance into a one-shot action.
        clear();
    }
}

/*
 * Shows a collection's videos in the paged grid of VideoGridFragment. The collection comes from
 * the host activity's intent, and each page is asked for by the collection's id.
 */
package net.obretro.tv.fragments;

import android.os.Bundle;

import net.obretro.api.RequestManager;
import net.obretro.model.Collection;
import net.obretro.tv.activities.CollectionActivity;

/**
 * The videos of a collection.
 */
public class CollectionFragment extends VideoGridFragment {

    private Collection mCollection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, because VideoGridFragment.onCreate ends in reload(), which
        // calls requestPage and needs mCollection.
        mCollection = getActivity().getIntent().getParcelableExtra(CollectionActivity.EXTRA_COLLECTION);
        super.onCreate(savedInstanceState);
        setTitle(mCollection.getTitle());
    }

    @Override
    protected void requestPage(RequestManager manager, int offset, int limit) {
        manager.getCollectionDetails(mCollection.getId(), offset, limit);
    }
}

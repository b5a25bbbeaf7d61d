/*
 * Opens a collection screen: show puts the Collection into the intent under EXTRA_COLLECTION, and
 * onCreate adds a CollectionFragment to the content view.
 */
package net.obretro.tv.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.obretro.model.Collection;
import net.obretro.tv.fragments.CollectionFragment;

/**
 * The screen of a collection's videos.
 */
public class CollectionActivity extends ContainerActivity {

    public static final String EXTRA_COLLECTION = "collection";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when state is restored, because the restored fragment is already in place and
        // would otherwise be doubled.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new CollectionFragment()).commit();
        }
    }

    public static void show(Activity context, Collection collection) {
        Intent intent = new Intent(context, CollectionActivity.class);
        intent.putExtra(EXTRA_COLLECTION, collection);
        context.startActivity(intent);
    }
}

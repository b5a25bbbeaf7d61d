/*
 * Hosts a VideoSearchFragment in the content view, added only on a fresh start so that recreation
 * does not add a second one.
 */
package net.obretro.tv.activities;

import android.os.Bundle;

import net.obretro.tv.fragments.VideoSearchFragment;

/**
 * In-app search of videos by title.
 */
public class SearchActivity extends ContainerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new VideoSearchFragment()).commit();
        }
    }
}

/*
 * Details screen for a Video that hands search to SearchActivity and passes every activity result
 * on to the fragment with id video_details_fragment. The two show methods differ only in whether
 * the start is animated with a shared element.
 */
package net.obretro.tv.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;

import net.obretro.model.Video;
import net.obretro.tv.R;

public class VideoDetailsActivity extends ContainerActivity {

    public static final String EXTRA_VIDEO = "video";
    public static final String EXTRA_SHARED_ELEMENT = "hero";
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_details);
    }

    @Override
    public boolean onSearchRequested() {
        Intent search = new Intent(this, SearchActivity.class);
        startActivity(search);
        // Returning true marks the search request handled once SearchActivity is opened.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getFragmentManager().findFragmentById(R.id.video_details_fragment)
                .onActivityResult(requestCode, resultCode, data);
    }

    public static void show(Activity context, Video video, View sharedElement) {
        Intent intent = new Intent(context, VideoDetailsActivity.class);
        intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO, video);

        // The transition name is EXTRA_SHARED_ELEMENT, "hero", so the view it should morph into on
        // the new screen needs that same transition name.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(context,
                sharedElement, EXTRA_SHARED_ELEMENT);
        context.startActivity(intent, options.toBundle());
    }

    public static void show(Activity context, Video video) {
        Intent intent = new Intent(context, VideoDetailsActivity.class);
        intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO, video);

        // An empty options bundle starts the screen with no scene transition.
        context.startActivity(intent, new Bundle());
    }
}

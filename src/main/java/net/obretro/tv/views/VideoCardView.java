package net.obretro.tv.views;

import android.content.Context;

import net.obretro.tv.R;

/**
 * Card of a video: the image card with the offer badges over its image.
 */
public class VideoCardView extends ImageCardViewEx {

    private Badges badges;

    public VideoCardView(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void buildImageCardView(int themeResId) {
        super.buildImageCardView(themeResId);
        badges = (Badges) findViewById(R.id.badges);
    }

    @Override
    protected int onProvideLayoutId() {
        return R.layout.layout_video_card_view;
    }

    public Badges getBadges() {
        return badges;
    }
}

/*
 * Starts PlayerActivity for a plain video, a trailer or a series episode. Each method builds a
 * MetadataConfig through its matching factory and puts it in the Intent under the same extra key,
 * "extra_metadata_config".
 */
package net.obretro.tv.player;

import android.content.Context;
import android.content.Intent;

import net.obretro.model.Episode;
import net.obretro.model.Season;
import net.obretro.model.Video;

public class PlayerHelper {

    private final Context mContext;

    public PlayerHelper(Context context) {
        // Each play method calls startActivity on this context directly, without adding extra
        // Intent flags.
        mContext = context;
    }

    public void playVideo(Video video, boolean favorite){
        Intent i = new Intent(mContext, PlayerActivity.class);
        i.putExtra("extra_metadata_config", MetadataConfig.createVideoConfig(video, favorite));
        mContext.startActivity(i);
    }

    public void playTrailer(Video video, boolean favorite){
        Intent i = new Intent(mContext, PlayerActivity.class);
        i.putExtra("extra_metadata_config", MetadataConfig.createTrailerConfig(video, favorite));
        mContext.startActivity(i);
    }

    public void playSeries(Video video, Season season, Episode episode, boolean favorite){
        Intent i = new Intent(mContext, PlayerActivity.class);
        // A null episode or an unknown one starts from the season's first episode, as chosen by
        // createSeriesConfig.
        i.putExtra("extra_metadata_config", MetadataConfig.createSeriesConfig(video, season, episode, favorite));
        mContext.startActivity(i);
    }
}

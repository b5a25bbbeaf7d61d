/*
 * Describes what the player should play: a plain video, its trailer, or one episode within a
 * season. It is built through three factory methods and passed as a Parcelable Intent extra.
 * Series mode takes priority in getId and getTitle, followed by trailer mode and then the plain
 * video. In series mode, episode and currentEpisodePosition point to the same item of
 * season.getEpisodes(), and the select methods update both together.
 */
package net.obretro.tv.player;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import net.obretro.model.Episode;
import net.obretro.model.Season;
import net.obretro.model.Video;
import net.obretro.tv.R;

public class MetadataConfig implements Parcelable {

    public Video video;
    public Season season;
    public Episode episode;

    public boolean favorite;
    public boolean isTrailer;

    public boolean isSeriesMode;
    /**
     * Index into season.getEpisodes(); it is only meaningful in series mode.
     */
    public int currentEpisodePosition;

    public static MetadataConfig createVideoConfig(Video video, boolean favorite) {
        MetadataConfig config = new MetadataConfig();
        config.video = video;
        config.favorite = favorite;
        return config;
    }

    public static MetadataConfig createSeriesConfig(Video video, Season season, Episode episode, boolean favorite) {
        MetadataConfig config = new MetadataConfig();
        config.video = video;

        // The position stays 0, the first episode, when episode is null or its id is not in the
        // season.
        int position = 0;
        if(episode != null) {
            position = findEpisodePosition(season, episode, position);
        }

        config.isSeriesMode = true;
        config.season = season;
        // The episode is taken from the season's list rather than from the argument, so it matches
        // the list item with that id; an empty list throws IndexOutOfBoundsException.
        config.episode = season.getEpisodes().get(position);
        config.currentEpisodePosition = position;
        config.favorite = favorite;

        return config;
    }

    public static MetadataConfig createTrailerConfig(Video video, boolean favorite) {
        MetadataConfig config = new MetadataConfig();
        config.video = video;
        config.isTrailer = true;
        config.favorite = favorite;
        return config;
    }

    public int getId() {
        // Series mode uses the episode id, trailer mode uses the trailer id, and any other mode
        // uses the video id.
        return isSeriesMode ? episode.getId() : isTrailer ? video.getTrailerId() : video.getId();
    }

    public String getTitle(Context context) {
        String title;

        if (isSeriesMode) {
            title = episode.getTitle();
        } else {
            title = video.getDetails().getTitle();
            if(isTrailer){
                // For example, a video titled "Title" gives "Title - " followed by the localized
                // R.string.trailer text.
                title += " - "  + context.getString(R.string.trailer);
            }
        }
        return title;
    }

    public String getSubtitle() {
        // Always read from the video details, even in series mode.
        return video.getDetails().getYear() + ", " + video.getDetails().getCountry();
    }

    public String getImageUrl() {
        return video.getDetails().getImage().getBigImageUrl();
    }

    public boolean isPreviousEpisodeAvailable() {
        return currentEpisodePosition > 0;
    }

    public boolean isNextEpisodeAvailable() {
        // With 3 episodes at position 2, 2 < 2 is false, so there is no next episode.
        return currentEpisodePosition < season.getEpisodes().size() - 1;
    }

    /**
     * Linear scan by id in which the first match wins; when the config is not in series mode, or
     * no episode has that id, the selection stays unchanged and the method returns false.
     */
    public boolean selectEpisode(int id) {
        if(isSeriesMode) {
            List<Episode> episodes = season.getEpisodes();

            int size = episodes.size();
            Episode episode;
            for(int i=0; i<size; i++){
                episode = episodes.get(i);
                if(episode.getId() == id){
                    this.currentEpisodePosition = i;
                    this.episode = episode;
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public boolean selectPreviousEpisode() {
        if (isSeriesMode && isPreviousEpisodeAvailable()) {
            currentEpisodePosition--;
            episode = season.getEpisodes().get(currentEpisodePosition);
            return true;
        }
        return false;
    }

    public boolean selectNextEpisode() {
        if (isSeriesMode && isNextEpisodeAvailable()) {
            currentEpisodePosition++;
            episode = season.getEpisodes().get(currentEpisodePosition);
            return true;
        }
        return false;
    }

    private static int findEpisodePosition(Season season, Episode ep, int defaultValue) {
        // -1 marks "not found" and is replaced by defaultValue below.
        int position = -1;
        for (int i = 0; i < season.getEpisodes().size(); i++) {
            if (ep.getId() == season.getEpisodes().get(i).getId()) {
                position = i;
                break;
            }
        }
        position = position == -1 ? defaultValue : position;
        return position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public MetadataConfig() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; any change to one side must
     * also be made to the other.
     */
    private MetadataConfig(Parcel in) {
        video = in.readParcelable(Video.class.getClassLoader());
        season = in.readParcelable(Season.class.getClassLoader());
        episode = in.readParcelable(Episode.class.getClassLoader());
        // Booleans travel as ints, with 1 for true and 0 for false.
        favorite = in.readInt() > 0;
        isTrailer = in.readInt() > 0;
        isSeriesMode = in.readInt() > 0;
        currentEpisodePosition = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(video, flags);
        dest.writeParcelable(season, flags);
        dest.writeParcelable(episode, flags);
        dest.writeInt(favorite ? 1 : 0);
        dest.writeInt(isTrailer ? 1 : 0);
        dest.writeInt(isSeriesMode ? 1 : 0);
        dest.writeInt(currentEpisodePosition);
    }

    public static final Creator<MetadataConfig> CREATOR = new Creator<MetadataConfig>() {
        @Override
        public MetadataConfig createFromParcel(Parcel in) {
            return new MetadataConfig(in);
        }

        @Override
        public MetadataConfig[] newArray(int size) {
            return new MetadataConfig[size];
        }
    };
}

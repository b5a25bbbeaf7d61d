/*
 * Defines a store of playback positions keyed by media id that can be parcelled and is loaded and
 * saved through a Context. Position is a fixed value holding an id, a position in milliseconds, a
 * season and an episode. Film positions store -1 for season and episode.
 */
package net.obretro.player.utils;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public interface Positioner extends Parcelable {

    void load(Context context);

    void save(Context context);

    Position find(int id);

    void remember(Position position);

    void forget(int id);

    void clear();

    class Position implements Parcelable {

        private final int id;
        private final long position;
        private final int season;
        private final int episode;

        private Position(int id, long position, int season, int episode) {
            this.id = id;
            this.position = position;
            this.season = season;
            this.episode = episode;
        }

        public int getId() {
            return id;
        }

        public long getPosition() {
            return position;
        }

        public int getSeasonId() {
            return season;
        }

        public int getEpisodeId() {
            return episode;
        }

        /**
         * Both season and episode must be above 0, so film positions with -1 are never series.
         */
        public boolean isSeries() {
            return season > 0 && episode > 0;
        }

        public static Position createFilmPosition(int id, long position) {
            return new Position(id, position, -1, -1);
        }

        public static Position createSeriesPosition(int id, long position, int season, int episode) {
            return new Position(id, position, season, episode);
        }

        @Override
        public String toString() {
            return isSeries()
                    ? String.format("%d ms for series '%d': season '%d', episode '%d'", position, id, season, episode)
                    : String.format("%d ms for media '%d'", position, id);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Reads fields in the same order writeToParcel writes them; changing one order without the
         * other corrupts restored positions.
         */
        private Position(Parcel in) {
            id = in.readInt();
            position = in.readLong();
            season = in.readInt();
            episode = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(id);
            out.writeLong(position);
            out.writeInt(season);
            out.writeInt(episode);
        }

        /**
         * The creator lets the Android Parcel framework rebuild Position objects and arrays from a
         * Parcel.
         */
        public static final Creator<Position> CREATOR
                = new Creator<Position>() {
            public Position createFromParcel(Parcel in) {
                return new Position(in);
            }

            public Position[] newArray(int size) {
                return new Position[size];
            }
        };

    }

}

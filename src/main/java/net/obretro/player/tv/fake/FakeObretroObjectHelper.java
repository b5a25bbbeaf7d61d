/*
 * Maps five test channel object ids to VideoStream objects. Each stream is built by
 * VideoStream.createPlaceholderStream from the id and its title, and the map is filled once in a
 * static block at class load. The two static methods only look an id up in that map.
 */
package net.obretro.player.tv.fake;

import android.util.SparseArray;

import net.obretro.model.VideoStream;

public class FakeObretroObjectHelper {

    /**
     * Object ids, passed as the first TvChannel argument in FakeTvChannelHelper; they differ from
     * the external ids that key the fake schedules.
     */
    public static final int TV_CHANNEL_TEST_1_OBRETRO_ID = 7281984;
    public static final String TV_CHANNEL_TEST_1_TITLE = "[M] TEST SOVIET MOVIES";
    public static final int TV_CHANNEL_TEST_2_OBRETRO_ID = 7281985;
    public static final String TV_CHANNEL_TEST_2_TITLE = "[M] TEST EPISODES ONLY";
    public static final int TV_CHANNEL_TEST_3_OBRETRO_ID = 7281986;
    public static final String TV_CHANNEL_TEST_3_TITLE = "[M] TEST CRIMINAL MOVIES";
    public static final int TV_CHANNEL_TEST_4_OBRETRO_ID = 7281987;
    public static final String TV_CHANNEL_TEST_4_TITLE = "[M] TEST 1st QA SCHEDULE";
    public static final int TV_CHANNEL_TEST_5_OBRETRO_ID = 7281989;
    public static final String TV_CHANNEL_TEST_5_TITLE = "[M] TEST 2nd QA SCHEDULE";

    private static final SparseArray<VideoStream> FAKE_OBJECTS = new SparseArray<VideoStream>();

    static {
        FAKE_OBJECTS.put(TV_CHANNEL_TEST_1_OBRETRO_ID, VideoStream.createPlaceholderStream(TV_CHANNEL_TEST_1_OBRETRO_ID, TV_CHANNEL_TEST_1_TITLE));
        FAKE_OBJECTS.put(TV_CHANNEL_TEST_2_OBRETRO_ID, VideoStream.createPlaceholderStream(TV_CHANNEL_TEST_2_OBRETRO_ID, TV_CHANNEL_TEST_2_TITLE));
        FAKE_OBJECTS.put(TV_CHANNEL_TEST_3_OBRETRO_ID, VideoStream.createPlaceholderStream(TV_CHANNEL_TEST_3_OBRETRO_ID, TV_CHANNEL_TEST_3_TITLE));
        FAKE_OBJECTS.put(TV_CHANNEL_TEST_4_OBRETRO_ID, VideoStream.createPlaceholderStream(TV_CHANNEL_TEST_4_OBRETRO_ID, TV_CHANNEL_TEST_4_TITLE));
        FAKE_OBJECTS.put(TV_CHANNEL_TEST_5_OBRETRO_ID, VideoStream.createPlaceholderStream(TV_CHANNEL_TEST_5_OBRETRO_ID, TV_CHANNEL_TEST_5_TITLE));
    }

    /**
     * True only for the five registered ids, because SparseArray.get returns null for any other
     * key.
     */
    public static boolean isFakeVideoObjectStreamRequest(int obretroId) {

        return FAKE_OBJECTS.get(obretroId) != null;
    }

    /**
     * Returns null for an unregistered id; isFakeVideoObjectStreamRequest tells beforehand whether
     * a stream will come back.
     */
    public static VideoStream getFakeVideoObjectStream(int obretroId) {

        return FAKE_OBJECTS.get(obretroId);
    }
}

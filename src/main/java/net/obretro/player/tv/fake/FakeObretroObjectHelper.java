package net.obretro.player.tv.fake;

import android.util.SparseArray;

import net.obretro.model.VideoStream;

/**
 * Maps the object ids of the five test channels to placeholder streams. Any other id gives null
 * from both lookups.
 */
public class FakeObretroObjectHelper {

    /**
     * These ids are separate from the external ids in FakeTvChannelHelper, so a test channel needs
     * an entry in both.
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
        // The literal ids and titles here repeat the constants above. Change both together, or the
        // map key and the stream will disagree.
        FAKE_OBJECTS.put(TV_CHANNEL_TEST_1_OBRETRO_ID, VideoStream.createPlaceholderStream(7281984, "[M] TEST SOVIET MOVIES"));
        FAKE_OBJECTS.put(TV_CHANNEL_TEST_2_OBRETRO_ID, VideoStream.createPlaceholderStream(7281985, "[M] TEST EPISODES ONLY"));
        FAKE_OBJECTS.put(TV_CHANNEL_TEST_3_OBRETRO_ID, VideoStream.createPlaceholderStream(7281986, "[M] TEST CRIMINAL MOVIES"));
        FAKE_OBJECTS.put(TV_CHANNEL_TEST_4_OBRETRO_ID, VideoStream.createPlaceholderStream(7281987, "[M] TEST 1st QA SCHEDULE"));
        FAKE_OBJECTS.put(TV_CHANNEL_TEST_5_OBRETRO_ID, VideoStream.createPlaceholderStream(7281989, "[M] TEST 2nd QA SCHEDULE"));
    }

    public static boolean isFakeVideoObjectStreamRequest(int obretroId) {

        return FAKE_OBJECTS.get(obretroId) != null;
    }

    public static VideoStream getFakeVideoObjectStream(int obretroId) {

        return FAKE_OBJECTS.get(obretroId);
    }
}

/*
 * Registers the five test channels by external id, each with one shared schedule maker. The
 * provider and loader use isTestChannelScheduleRequest and getScheduleMaker to route requests.
 * addFakeData puts the five TvChannels at the front of a loaded list in order 1 to 5. It also
 * appends one EpgChannel per test channel, holding only the programs running at the time of the
 * call.
 */
package net.obretro.player.tv.fake;

import android.util.SparseArray;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.obretro.model.Image;
import net.obretro.model.TvChannel;
import net.obretro.model.TvChannelsList;
import net.obretro.model.epg.EpgChannel;
import net.obretro.model.epg.EpgProgram;

public class FakeTvChannelHelper {

    /**
     * Keys of FAKE_SCHEDULES. This is the channel's external id, distinct from its object id in
     * FakeObretroObjectHelper.
     */
    private static final int TV_CHANNEL_TEST_1_EXTERNAL_ID = 200001;
    private static final int TV_CHANNEL_TEST_2_EXTERNAL_ID = 200002;
    private static final int TV_CHANNEL_TEST_3_EXTERNAL_ID = 200003;
    private static final int TV_CHANNEL_TEST_4_EXTERNAL_ID = 200004;
    private static final int TV_CHANNEL_TEST_5_EXTERNAL_ID = 200005;
    /**
     * All five test channels carry this same genre id.
     */
    private static final int TV_CHANNEL_TEST_GENRE_ID = 6401;

    /**
     * Each maker is a single shared instance whose create stores working state in fields, so every
     * caller of getScheduleMaker uses the same object.
     */
    private static final SparseArray<ScheduleMaker> FAKE_SCHEDULES = new SparseArray<ScheduleMaker>();

    static {
        FAKE_SCHEDULES.put(TV_CHANNEL_TEST_1_EXTERNAL_ID, new FakeChannelWithSovietMoviesScheduleMaker());
        FAKE_SCHEDULES.put(TV_CHANNEL_TEST_2_EXTERNAL_ID, new FakeChannelWithEpisodesScheduleMaker());
        FAKE_SCHEDULES.put(TV_CHANNEL_TEST_3_EXTERNAL_ID, new FakeChannelWithCriminalMoviesScheduleMaker());
        FAKE_SCHEDULES.put(TV_CHANNEL_TEST_4_EXTERNAL_ID, new FakeFirstQaChannelScheduleMaker());
        FAKE_SCHEDULES.put(TV_CHANNEL_TEST_5_EXTERNAL_ID, new FakeSecondQaChannelScheduleMaker());
    }

    /**
     * Builds a new Image for each channel from the same two fixed logo addresses.
     */
    private static Image createChannelLogo() {

        return new Image("http://s10.postimg.org/463f5avyd/mgg_qa_vod_channel_small.png",
                "http://s10.postimg.org/6op45zhop/mgg_qa_vod_channel_big.png");
    }

    static ScheduleMaker getScheduleMaker(int channelExternalId) {

        // Returns null for an external id without a maker.
        return FAKE_SCHEDULES.get(channelExternalId);
    }

    static boolean isTestChannelScheduleRequest(int channelExternalId) {

        return FAKE_SCHEDULES.get(channelExternalId) != null;
    }

    static void addFakeData(TvChannelsList channelsList) {

        // Each insert is at index 0, in reverse order, so test 1 ends at index 0 and test 5 at
        // index 4, ahead of the loaded channels.
        channelsList.tvChannels.add(0, new TvChannel(FakeObretroObjectHelper.TV_CHANNEL_TEST_5_OBRETRO_ID, TV_CHANNEL_TEST_5_EXTERNAL_ID, FakeObretroObjectHelper.TV_CHANNEL_TEST_5_TITLE, true, createChannelLogo(), TV_CHANNEL_TEST_GENRE_ID));
        channelsList.tvChannels.add(0, new TvChannel(FakeObretroObjectHelper.TV_CHANNEL_TEST_4_OBRETRO_ID, TV_CHANNEL_TEST_4_EXTERNAL_ID, FakeObretroObjectHelper.TV_CHANNEL_TEST_4_TITLE, true, createChannelLogo(), TV_CHANNEL_TEST_GENRE_ID));
        channelsList.tvChannels.add(0, new TvChannel(FakeObretroObjectHelper.TV_CHANNEL_TEST_3_OBRETRO_ID, TV_CHANNEL_TEST_3_EXTERNAL_ID, FakeObretroObjectHelper.TV_CHANNEL_TEST_3_TITLE, true, createChannelLogo(), TV_CHANNEL_TEST_GENRE_ID));
        channelsList.tvChannels.add(0, new TvChannel(FakeObretroObjectHelper.TV_CHANNEL_TEST_2_OBRETRO_ID, TV_CHANNEL_TEST_2_EXTERNAL_ID, FakeObretroObjectHelper.TV_CHANNEL_TEST_2_TITLE, true, createChannelLogo(), TV_CHANNEL_TEST_GENRE_ID));
        channelsList.tvChannels.add(0, new TvChannel(FakeObretroObjectHelper.TV_CHANNEL_TEST_1_OBRETRO_ID, TV_CHANNEL_TEST_1_EXTERNAL_ID, FakeObretroObjectHelper.TV_CHANNEL_TEST_1_TITLE, true, createChannelLogo(), TV_CHANNEL_TEST_GENRE_ID));

        // EPG entries are appended after the loaded ones, in order 1 to 5.
        channelsList.epgChannels.add(createFakeEpgChannel(TV_CHANNEL_TEST_1_EXTERNAL_ID, FakeObretroObjectHelper.TV_CHANNEL_TEST_1_TITLE));
        channelsList.epgChannels.add(createFakeEpgChannel(TV_CHANNEL_TEST_2_EXTERNAL_ID, FakeObretroObjectHelper.TV_CHANNEL_TEST_2_TITLE));
        channelsList.epgChannels.add(createFakeEpgChannel(TV_CHANNEL_TEST_3_EXTERNAL_ID, FakeObretroObjectHelper.TV_CHANNEL_TEST_3_TITLE));
        channelsList.epgChannels.add(createFakeEpgChannel(TV_CHANNEL_TEST_4_EXTERNAL_ID, FakeObretroObjectHelper.TV_CHANNEL_TEST_4_TITLE));
        channelsList.epgChannels.add(createFakeEpgChannel(TV_CHANNEL_TEST_5_EXTERNAL_ID, FakeObretroObjectHelper.TV_CHANNEL_TEST_5_TITLE));
    }

    private static EpgChannel createFakeEpgChannel(int channelExternalId, String channelTitle) {

        // Read once so every program is compared against the same moment.
        long now = System.currentTimeMillis();
        List<EpgProgram> sourceList = getScheduleMaker(channelExternalId).create();
        Iterator<EpgProgram> iterator = sourceList.iterator();
        while (iterator.hasNext()) {
            EpgProgram program = iterator.next();

            Date start = program.getStartDate();
            Date end = program.getEndDate();

            // Both ends are inclusive. Example with the first QA maker: at 07:32 both
            // 07:25:00–07:35:05 and 07:30:00–07:35:19 stay, while at 07:12 nothing stays and the
            // channel gets an empty list.
            boolean isCurrent = (now >= start.getTime() && now <= end.getTime());
            if (!isCurrent) {
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                iterator.remove();
            }
        }
        return new EpgChannel(channelExternalId, channelTitle, sourceList);
    }
}

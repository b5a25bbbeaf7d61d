/*
 * Resolves a TV channel into a playable stream config and hands it to a listener, together with a
 * pending action that says when playback must be invalidated or the schedule refreshed. Live
 * channels load the channel stream directly. VOD channels first ask a schedule provider for the
 * current program, then load either that program's object stream or a placeholder stream for the
 * channel. Each stream load either reuses the current config, when its id matches, or cleans the
 * registered helpers and starts a fresh StreamLoader. The builder-style setters and setSecureType
 * must be called before load. Once clean() has run, late callbacks are ignored because the
 * listener is null.
 */
package net.obretro.player.loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.obretro.model.TvChannel;
import net.obretro.model.VideoStream;
import net.obretro.model.epg.EpgProgram;
import net.obretro.player.PlaybackConfig;
import net.obretro.player.SecureType;
import net.obretro.player.utils.Cleanable;
import net.obretro.player.utils.ExpiringTvProgram;

public class TvStreamLoader implements Cleanable {

    /**
     * Default schedule refresh delay of 5 minutes, i.e. 300,000 ms. It is used only when a
     * placeholder stream is loaded and no program is known.
     */
    private static final long SCHEDULE_REFRESH_INTERVAL_IN_MILLIS = 5 * 60_000;

    /**
     * Stream modes are stored in mStreamMode. The stream callbacks use the mode to choose the seek
     * offset, the pending action and the failure fallback.
     */
    private static final int MODE_VOD_OBJECT_STREAM = 1;
    private static final int MODE_PLACEHOLDER_STREAM = 2;
    private static final int MODE_TV_CHANNEL_STREAM = 3;

    private static final SecureType DEFAULT_SECURE_TYPE = SecureType.WIDEVINE_MODULAR;
    /**
     * Schedule providers and stream loaders started by this instance. They are cleaned and removed
     * on clean() and before every fresh stream load.
     */
    private final List<Cleanable> mCleanables;
    private final StreamLoader.StreamLoaderFactory mStreamLoaderFactory;
    private final ScheduleProvider.Factory mScheduleProviderFactory;
    private long mScheduleRefreshInterval = SCHEDULE_REFRESH_INTERVAL_IN_MILLIS;
    private TvStreamLoaderListener mListener;
    private Context mContext;
    private TvChannel mChannel;
    private ExpiringTvProgram mProgram;
    private PlaybackConfig mCurrentConfig;
    /**
     * Set by placeholder(). When true, the placeholder stream is used even if the current program
     * has an object id.
     */
    private boolean mForcefullyUsePlaceholderStream;
    private int mStreamMode;
    private SecureType secureType = DEFAULT_SECURE_TYPE;

    public TvStreamLoader(Context context, StreamLoader.StreamLoaderFactory streamLoaderFactory, ScheduleProvider.Factory scheduleProviderFactory) {
        mContext = context;
        mStreamLoaderFactory = streamLoaderFactory;
        mScheduleProviderFactory = scheduleProviderFactory;
        mCleanables = new ArrayList<>();
    }

    public TvStreamLoader(Context context) {
        this(context, new DefaultStreamLoader.Factory(), new DefaultScheduleProvider.Factory());
    }

    public void setSecureType(SecureType type) {
        this.secureType = type;
    }

    /**
     * Cleans the helpers, then nulls the listener so that any callback still in flight sees null
     * and does nothing. The context is nulled as well.
     */
    @Override
    public void clean() {
        cleanInternal();
        mListener = null;
        mContext = null;
    }

    private void cleanInternal() {
        for (int i = 0; i < mCleanables.size(); i++) {
            mCleanables.get(i).clean();
        }
        mCleanables.clear();
    }

    private void registerCleanable(Cleanable cleanable) {
        mCleanables.add(cleanable);
    }

    /**
     * Builder-style options that return this. They take effect on the next load.
     */
    public TvStreamLoader placeholder() {
        mForcefullyUsePlaceholderStream = true;
        return this;
    }

    public TvStreamLoader refreshInterval(long intervalInMillis) {
        mScheduleRefreshInterval = intervalInMillis;
        return this;
    }

    public TvStreamLoader config(PlaybackConfig config) {
        mCurrentConfig = config;
        return this;
    }

    /**
     * The VOD path is asynchronous through the schedule provider. The live path may call the
     * listener synchronously if the current config already matches the channel id.
     */
    public void load(TvChannel channel, TvStreamLoaderListener listener) {
        mChannel = channel;
        mListener = listener;

        if (channel.isVod()) {
            findCurrentEpgProgram();
        } else {
            loadLiveChannelStream();
        }
    }

    private void findCurrentEpgProgram() {
        // The provider is registered so that clean(), or the cleanInternal call at the start of a
        // fresh stream load, releases it.
        ScheduleProvider provider = mScheduleProviderFactory.create(mContext);
        registerCleanable(provider);

        provider.getCurrentProgram(mChannel, new ScheduleProvider.ScheduleProviderListener() {
            @Override
            public void onProgramLoaded(TvChannel channel, ExpiringTvProgram program) {
                // The null check drops results that arrive after clean().
                if (mListener != null) {
                    onProgramLoadedInternal(program);
                }
            }

            @Override
            public void onProgramFailed(TvChannel channel, int errorCode) {
                if (mListener != null) {
                    // If no program can be found, the code falls back to the placeholder. If no
                    // program was stored earlier, mProgram stays null and the placeholder gets a
                    // RefreshScheduleAction.
                    loadVodChannelPlaceholderStream();
                }
            }
        });
    }

    private void onProgramLoadedInternal(ExpiringTvProgram program) {
        // mProgram is stored before any stream load, because onStreamLoadedInternal reads its
        // start date and expiration time.
        mProgram = program;
        EpgProgram epgProgram = program.getEpgProgram();
        // The placeholder is chosen when it is forced, when the program is a gap, or when the
        // program has no object id. Otherwise the program's own object is loaded.
        if (mForcefullyUsePlaceholderStream ||
                epgProgram.isGap() ||
                !epgProgram.hasObjectId()) {
            loadVodChannelPlaceholderStream();
        } else {
            loadVodObjectStream();
        }
    }

    private void loadLiveChannelStream() {
        mStreamMode = MODE_TV_CHANNEL_STREAM;
        int channelId = mChannel.getId();
        loadStream(channelId);
    }

    private void loadVodChannelPlaceholderStream() {
        mStreamMode = MODE_PLACEHOLDER_STREAM;
        int channelId = mChannel.getId();
        loadStream(channelId);
    }

    private void loadVodObjectStream() {
        mStreamMode = MODE_VOD_OBJECT_STREAM;
        int objectId = mProgram.getEpgProgram().getObjectId();
        loadStream(objectId);
    }

    private void loadStream(int id) {

        // Reuse path: if the current config's id equals the requested id, it is delivered
        // immediately and no loader is created. For example, a config with id 1207671 and a
        // program with object id 1207671 skip the network entirely.
        if (isPreparedConfigAvailable(mCurrentConfig, id)) {
            onStreamLoadedInternal(mCurrentConfig);
        } else {
            // Cleaning first leaves only the new loader registered. This also cleans the schedule
            // provider whose callback may be running right now.
            cleanInternal();
            StreamLoader loader = mStreamLoaderFactory.create(mContext);
            // The secure type must be set before load so the request uses it.
            loader.setSecureType(secureType);
            registerCleanable(loader);

            loader.load(id, new StreamLoader.StreamLoaderEventListener() {
                @Override
                public void onStreamLoaded(VideoStream stream) {
                    if (mListener != null) {
                        PlaybackConfig newConfig = new PlaybackConfig(stream);
                        onStreamLoadedInternal(newConfig);
                    }
                }

                @Override
                public void onStreamFailed(int id, int errorCode) {
                    if (mListener != null) {
                        onStreamFailedInternal();
                    }
                }
            });
        }
    }

    private static boolean isPreparedConfigAvailable(PlaybackConfig config, int id) {
        // A null config never matches, so the first load always goes through a StreamLoader.
        return config != null && config.getId() == id;
    }

    private void onStreamLoadedInternal(PlaybackConfig config) {
        long seekOffsetInMillis = 0;
        PlayerPendingAction pendingAction = null;

        if (mStreamMode == MODE_VOD_OBJECT_STREAM) {
            if (!config.isLive()) {
                // For a non-live object stream, playback is offset to the current time within the
                // program. A program that started at 10:00:00, watched at 10:12:30, gives 750,000
                // ms. Math.max keeps the offset at 0 if the clock is before the start.
                seekOffsetInMillis = Math.max(0, System.currentTimeMillis() - mProgram.getEpgProgram().getStartDate().getTime());
            }
            // The stream is invalidated when the program expires, so the next program can be
            // resolved.
            pendingAction = new InvalidateStreamAction(mProgram.getExpirationTime());
        } else if (mStreamMode == MODE_PLACEHOLDER_STREAM) {
            if (mProgram != null) {
                pendingAction = new InvalidateStreamAction(mProgram.getExpirationTime());
            } else {
                // With no program, a schedule refresh is scheduled for now plus the interval, i.e.
                // 300,000 ms ahead by default.
                long refreshTime = System.currentTimeMillis() + mScheduleRefreshInterval;
                pendingAction = new RefreshScheduleAction(refreshTime);
            }
        }

        // Live channel mode leaves the offset at 0 and the pending action null.
        config.setPositionOverride(seekOffsetInMillis);
        mListener.onTvStreamLoaded(mChannel, config, pendingAction);
    }

    private void onStreamFailedInternal() {
        // If an object stream fails, the code retries once with the placeholder for the same
        // channel. If a placeholder or live stream fails, the failure is reported with error code
        // 0.
        if (mStreamMode == MODE_VOD_OBJECT_STREAM) {
            loadVodChannelPlaceholderStream();
        } else {
            mListener.onTvStreamFailed(mChannel, 0);
        }
    }

    public interface TvStreamLoaderListener {
        void onTvStreamLoaded(TvChannel channel, PlaybackConfig config, PlayerPendingAction pendingAction);

        void onTvStreamFailed(TvChannel channel, int errorCode);
    }
}

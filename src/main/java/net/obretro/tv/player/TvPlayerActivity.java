/*
 * Plays a TV channel in full screen: on resume it loads the channel's config, then a stream
 * description, then builds an ExoPlayer-based VideoPlayer that draws on a SurfaceView. The stage
 * in progress is kept in mState and saved across recreation, so onResume restarts whichever stage
 * was interrupted, while clean() drops loaders, the player, timers and queued messages on pause or
 * stop without touching mState. A MediaSession carries play, pause and channel switching; a switch
 * changes the selection inside mTvConfig and reloads the stream. For channels whose VOD flag is
 * set, the stream result carries a pending action that a Handler message runs at its trigger time
 * before the stream is reloaded. Any failure moves to an error state and opens ErrorActivity,
 * whose result either finishes this activity or rewinds mState so the next onResume retries.
 */
package net.obretro.tv.player;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.BehindLiveWindowException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.util.Util;

import java.lang.ref.WeakReference;

import net.obretro.api.Error;
import net.obretro.model.TvChannel;
import net.obretro.player.PlaybackConfig;
import net.obretro.player.SecureType;
import net.obretro.player.TvConfig;
import net.obretro.player.exo.DashRendererBuilder;
import net.obretro.player.exo.EventLogger;
import net.obretro.player.exo.ExtractorRendererBuilder;
import net.obretro.player.exo.HlsRendererBuilder;
import net.obretro.player.exo.SmoothStreamingRendererBuilder;
import net.obretro.player.exo.VideoPlayer;
import net.obretro.player.exo.WidevineMediaDrmCallback;
import net.obretro.player.fake.FakeStreamLoader;
import net.obretro.player.loader.PlayerPendingAction;
import net.obretro.player.loader.TvConfigLoader;
import net.obretro.player.loader.TvStreamLoader;
import net.obretro.player.tv.fake.FakeScheduleProvider;
import net.obretro.player.tv.fake.FakeTvChannelsLoader;
import net.obretro.player.utils.PendingTimerHelper;
import net.obretro.player.utils.PlayerUtils;
import net.obretro.player.utils.VodTimerHelper;
import net.obretro.player.utils.WatchStatHelper;
import net.obretro.tv.AppConfig;
import net.obretro.tv.R;
import net.obretro.tv.activities.ContainerActivity;
import net.obretro.tv.activities.ErrorActivity;
import net.obretro.tv.activities.SearchActivity;
import net.obretro.tv.presenters.TvChannelPresenter;
import net.obretro.utils.DeviceInfo;
import net.obretro.utils.DeviceInfoProvider;

/**
 * The activity is its own listener for config and stream loader results, surface lifecycle, player
 * events and audio capability changes, so all of these arrive on the same object that owns the
 * state fields.
 */
public class TvPlayerActivity extends ContainerActivity
        implements TvConfigLoader.TvConfigLoaderListener
                 , TvStreamLoader.TvStreamLoaderListener
                 , SurfaceHolder.Callback, VideoPlayer.Listener
                 , AudioCapabilitiesReceiver.Listener
{
    /**
     * When true, both loaders are built with the fake channel, stream and schedule factories
     * instead of their default constructors.
     */
    static final boolean IS_FAKE_VOD_CHANNELS_ENABLED = false;

    private static final String TAG = "TvPlayerActivity";
    private static final boolean DEBUG = false;

    /**
     * The channel travels as a parcelable extra; onCreate reads it into mCurrentChannel, and its
     * id is what loadTvConfig requests.
     */
    public static void play(Context ctx, TvChannel channel) {
        Intent intent = new Intent(ctx, TvPlayerActivity.class);
        intent.putExtra(EXTRA_TV_CHANNEL, channel);
        ctx.startActivity(intent);
    }

    /**
     * Values 0 to 2 are progress stages that onResume restarts; values 3 to 5 are error states
     * that retry() maps back to the stage that failed.
     */
    private static final int STATE_LOADING_CONFIG   = 0;
    private static final int STATE_LOADING_STREAM   = 1;
    private static final int STATE_PLAYING          = 2;
    private static final int STATE_ERROR_CONFIG     = 3;
    private static final int STATE_ERROR_STREAM     = 4;
    private static final int STATE_ERROR_PLAYER     = 5;

    /**
     * The only message MessageHandler acts on; schedulePendingAction queues it for the pending
     * action's trigger time.
     */
    private static final int MESSAGE_VOD_CHANNEL_PENDING_ACTION = 2;

    /**
     * Passed to setPlayWhenReady on every preparePlayer call, so a pause from the session also
     * keeps a rebuilt player paused until a play command sets it back to true.
     */
    private boolean mAutoPlay = true;

    private VideoPlayer         mPlayer;
    private WatchStatHelper     mStatWatcher;
    private PlaybackConfig      mPlaybackConfig;
    private Handler             mHandler;
    private VodTimerHelper      mCurrentTimeHelper;
    private PendingTimerHelper  mPendingTimeHelper;

    private TvConfigLoader mTvConfigLoader;

    private static final String EXTRA_TV_CHANNEL    = "extra_tv_channel";
    private static final String EXTRA_PLAYBACK_STATE = "extra_playback_state";
    private static final String EXTRA_TV_CONFIG      = "extra_tv_config";
    private static final String EXTRA_PLAYBACK_CONFIG = "extra_playback_config";

    private TvChannel       mCurrentChannel; // may be out of date
    private TvConfig        mTvConfig;
    private TvStreamLoader  mTvStreamLoader;
    /**
     * Saved in onSaveInstanceState; only changeState and retry() write it after onCreate.
     */
    private int             mState;
    private MediaSession    mSession;
    /**
     * Cached poster for the current channel; while it is non-null updateMetadata publishes at once
     * instead of loading again.
     */
    private Bitmap          mPosterBitmap;
    /**
     * Non-null only while a Glide load is in flight, which keeps loadPoster from starting a second
     * one.
     */
    private SimpleTarget<Bitmap> mPosterLoadingTarget;
    /**
     * Set by schedulePendingAction and cleared by clean() and onChannelSelected, so a timer
     * message that fires after either finds nothing to run.
     */
    private PlayerPendingAction mPlayerPendingAction;
    private AudioCapabilitiesReceiver mAudioCapabilitiesReceiver;


    private AspectRatioFrameLayout mVideoFrame;
    private View mShutterView;
    private SurfaceView mSurfaceView;
    private ProgressBar mProgressBar;

    // player must be prepared before playback starts
    private boolean     mPlayerNeedsPrepare;

    // cached player states
    private boolean mCachedPlayWhenReady;
    /**
     * Used only to show the previous-to-new transition in the debug text of onStateChanged.
     */
    private int mCachedExoPlayerState;

    // async playback state observer
    private WatchStatHelper.PlaybackObservable mPlaybackObservable = new WatchStatHelper.PlaybackObservable() {
        @Override
        public boolean isPlaying() {
            // Polled by the stat watcher; a player waiting to buffer with play-when-ready set
            // counts as playing here.
            return mPlayer != null && mPlayer.getPlayWhenReady();
        }

        @Override
        public long getPosition() {
            // position is not reported for TV channels
            return -1;
        }
    };

    // debug
    private TextView mInternalStateDebugText;
    /**
     * The debug views may be absent from the layout, so every write to them is guarded by a null
     * check.
     */
    private TextView mExoStateDebugText;
    private TextView mResolutionDebugText;
    private TextView mMediaPathDebugText;
    private EventLogger mEventLogger;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first because clean() and schedulePendingAction use it.
        mHandler = new MessageHandler(this);

        // The session must exist before updateMetadata below and before any setPlaybackState call,
        // since both write to it.
        createMediaSession();
        mAudioCapabilitiesReceiver = new AudioCapabilitiesReceiver(this, this);

        // Read on every creation, including recreation; it is the shown channel only until
        // mTvConfig is loaded.
        mCurrentChannel = getIntent().getParcelableExtra(EXTRA_TV_CHANNEL);
        // A fresh start begins with the config load; a recreated activity restores its stage and
        // both configs so onResume can skip finished stages.
        if (savedInstanceState == null) {
            mState = STATE_LOADING_CONFIG;
        } else {
            mState = savedInstanceState.getInt(EXTRA_PLAYBACK_STATE);
            mTvConfig = savedInstanceState.getParcelable(EXTRA_TV_CONFIG);
            mPlaybackConfig = savedInstanceState.getParcelable(EXTRA_PLAYBACK_CONFIG);
        }

        setContentView(R.layout.activity_tv_player);
        setupViews();
        updateMetadata();
    }

    /**
     * Null until onTvConfigLoaded has run or a saved config was restored.
     */
    TvConfig getTvConfig() {
        return mTvConfig;
    }

    private TvChannel getCurrentChannel() {
        // Prefers the config's selected channel because session switches change that selection and
        // never mCurrentChannel.
        return mTvConfig == null ? mCurrentChannel : mTvConfig.getChannel();
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(TvPlayerActivity.this, SearchActivity.class));
        return true;
    }

    private void createMediaSession() {
        mSession = new MediaSession(this, "ObretroTvApp");
        mSession.setCallback(new MediaSessionCallback());
        // These flags let the session receive media keys and transport controls; the controller
        // set on the activity routes them to MediaSessionCallback.
        mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);
        setMediaController(new MediaController(this, mSession.getSessionToken()));
        setPlaybackState(PlaybackState.STATE_NONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(EXTRA_TV_CONFIG, mTvConfig);
        outState.putParcelable(EXTRA_PLAYBACK_CONFIG, mPlaybackConfig);
        outState.putInt(EXTRA_PLAYBACK_STATE, mState);
    }

    private void setupViews() {
        mVideoFrame = (AspectRatioFrameLayout) findViewById(R.id.player__video_frame);
        mSurfaceView = (SurfaceView) findViewById(R.id.player__surface_view);
        // Registering here makes surface creation and destruction reach the player through
        // surfaceCreated and surfaceDestroyed.
        mSurfaceView.getHolder().addCallback(this);
        mProgressBar = (ProgressBar) findViewById(R.id.player__progress);
        mShutterView = findViewById(R.id.player__shutter);

        mInternalStateDebugText = (TextView) findViewById(R.id.player__debug_global_state);
        mExoStateDebugText = (TextView) findViewById(R.id.player__debug_exo_state);
        mResolutionDebugText = (TextView) findViewById(R.id.player__debug_resolution);
        mMediaPathDebugText = (TextView) findViewById(R.id.player__debug_media);

        TextView currentTimeText = (TextView) findViewById(R.id.player__current_position);
        // Both helpers are created once here and later cleaned or set up again, never replaced, so
        // clean() can call them unconditionally.
        mCurrentTimeHelper = VodTimerHelper.create(currentTimeText);
        TextView pendingTimeText = (TextView) findViewById(R.id.player__current_pending_action);
        mPendingTimeHelper = PendingTimerHelper.create(pendingTimeText);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Because clean() leaves mState alone, a resume restarts the interrupted stage;
        // STATE_PLAYING with no player rebuilds it from the restored mPlaybackConfig, and error
        // states wait here for the error screen's result.
        if (mState == STATE_LOADING_CONFIG) {
            loadTvConfig();
        } else if (mState == STATE_LOADING_STREAM) {
            loadStream();
        } else if (mState == STATE_PLAYING && mPlayer == null) {
            preparePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // keep playing behind other activities when allowed
        if (mState == STATE_PLAYING) {
            if (!requestVisibleBehind(true)) {
                clean();
            }
        } else {
            requestVisibleBehind(false);
            clean();
        }
    }

    @Override
    public void onVisibleBehindCanceled() {
        super.onVisibleBehindCanceled();
        clean();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop.
        mAudioCapabilitiesReceiver.register();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAudioCapabilitiesReceiver.unregister();
        // Also covers playback that kept running behind another activity after onPause.
        clean();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The session lives for the whole activity, unlike the player, so only onDestroy releases
        // it; a poster load still in flight is cancelled with it.
        mSession.release();

        if (mPosterLoadingTarget != null) {
            Glide.clear(mPosterLoadingTarget);
        }
    }

    /**
     * retry() writes mState directly, so its transitions are not shown in this debug text.
     */
    private void changeState(int newState) {
        String message = String.format("INTERNAL [%s \u2192 %s]", getStateName(mState).toLowerCase(), getStateName(newState).toLowerCase());
        if (mInternalStateDebugText != null) {
            mInternalStateDebugText.setText(message);
        }
        mState = newState;
    }

    /**
     * Names states for the debug text only; any other value prints STATE_UNKNOWN.
     */
    private static String getStateName(int state) {
        String result;
        switch (state) {
            case STATE_LOADING_CONFIG :
                result = "STATE_LOADING_CONFIG";
                break;
            case STATE_LOADING_STREAM :
                result = "STATE_LOADING_STREAM";
                break;
            case STATE_ERROR_CONFIG :
                result = "STATE_ERROR_CONFIG";
                break;
            case STATE_ERROR_STREAM :
                result = "STATE_ERROR_STREAM";
                break;
            case STATE_ERROR_PLAYER :
                result = "STATE_ERROR_PLAYER";
                break;
            case STATE_PLAYING :
                result = "STATE_PLAYING";
                break;
            default :
                result = "STATE_UNKNOWN";
        }

        return result;
    }

    private void clean() {
        // The order matters: the pending action and every queued message go first so no timer runs
        // during teardown, loaders are nulled so isLoadingStream turns false, then the player and
        // its stat watcher are released.
        setPlaybackState(PlaybackState.STATE_NONE);

        mPlayerPendingAction = null;
        mHandler.removeCallbacksAndMessages(null);

        if (mTvConfigLoader != null) {
            mTvConfigLoader.clean();
            mTvConfigLoader = null;
        }

        if (mTvStreamLoader != null) {
            mTvStreamLoader.clean();
            mTvStreamLoader = null;
        }

        if (mPlayer != null) releasePlayer();

        mCurrentTimeHelper.clean();
        mPendingTimeHelper.clean();
    }

    /**
     * The result arrives through onTvConfigLoaded or onTvConfigFailed; the requested id is always
     * the intent's channel, not a later selection.
     */
    private void loadTvConfig() {
        if (mProgressBar.getVisibility() != View.VISIBLE) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        Context ctx = getApplicationContext();
        mTvConfigLoader = IS_FAKE_VOD_CHANNELS_ENABLED
                ? new TvConfigLoader(ctx, new FakeTvChannelsLoader.Factory()) : new TvConfigLoader(ctx);
        mTvConfigLoader.load(mCurrentChannel.getId(), this);
    }

    @Override
    public void onTvConfigLoaded(TvConfig tvConfig) {
        // mState stays at STATE_LOADING_CONFIG here; loadStream moves it on, so a pause between
        // these lines reloads the config on resume.
        this.mTvConfig = tvConfig;

        attachOverlay();
        loadStream();
    }

    /**
     * Adds the overlay fragment only if the container is empty, so repeated config loads or a
     * recreated activity never stack a second overlay.
     */
    private void attachOverlay() {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment overlay = fragmentManager.findFragmentById(R.id.playback_controls_fragment);
        if (overlay == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            overlay = new TvPlayerOverlayFragment();
            transaction.add(R.id.playback_controls_fragment, overlay);
            transaction.commit();
        }
    }

    @Override
    public void onTvConfigFailed() {
        changeState(STATE_ERROR_CONFIG);
        setPlaybackState(PlaybackState.STATE_ERROR);

        openErrorActivity(Error.PLAYER_TV_CONFIG);
    }

    private void loadStream() {
        loadStreamInternal(false);
    }

    /**
     * Any loader still running for an earlier request is cleaned first, so only the newest request
     * keeps a loader. Widevine modular is preferred when a device supports both DRM systems; with
     * neither, no secure type is set. The current mPlaybackConfig goes along, which is null right
     * after a channel switch, and a forced placeholder is used after VOD playback ends.
     */
    private void loadStreamInternal(boolean forcefullyUsePlaceholder) {
        changeState(STATE_LOADING_STREAM);

        TvChannel channel = mTvConfig.getChannel();

        if (mTvStreamLoader != null) {
            mTvStreamLoader.clean();
            mTvStreamLoader = null;
        }

        Context ctx = getApplicationContext();
        mTvStreamLoader = IS_FAKE_VOD_CHANNELS_ENABLED
                ? new TvStreamLoader(ctx, new FakeStreamLoader.Factory(), new FakeScheduleProvider.Factory())
                : new TvStreamLoader(ctx);

        DeviceInfo dInfo = ((DeviceInfoProvider)getApplication()).getDeviceInfo();
        if (dInfo.isWidevineModularDrmSupported()) {
            mTvStreamLoader.setSecureType(SecureType.WIDEVINE_MODULAR);
        } else if (dInfo.isPlayreadyDrmSupported()) {
            mTvStreamLoader.setSecureType(SecureType.PLAYREADY);
        }

        mTvStreamLoader.config(mPlaybackConfig);

        if (forcefullyUsePlaceholder) {
            mTvStreamLoader.placeholder();
        }

        mTvStreamLoader.load(channel, this);
    }

    private void onChannelSelected() {
        // Clearing the config makes onTvStreamLoaded treat the next result as new and restart the
        // player. Clearing the poster, and dropping a load still in flight for the last channel,
        // makes updateMetadata fetch the new channel's art.
        mPlaybackConfig = null;
        mPosterBitmap = null;
        if (mPosterLoadingTarget != null) {
            Glide.clear(mPosterLoadingTarget);
            mPosterLoadingTarget = null;
        }
        updateMetadata();

        // Stops the old channel's pending action timer and both text timers so nothing from the
        // previous channel fires after the switch.
        mHandler.removeMessages(MESSAGE_VOD_CHANNEL_PENDING_ACTION);
        mCurrentTimeHelper.clean();
        mPendingTimeHelper.clean();
        mPlayerPendingAction = null;

        loadStream();
    }

    @Override
    public void onTvStreamLoaded(TvChannel channel, PlaybackConfig playbackConfig, PlayerPendingAction action) {
        if (mTvStreamLoader != null) {
            mTvStreamLoader.clean();
            mTvStreamLoader = null;
        }

        TvChannel currentChannel = getTvConfig().getChannel();
        if (currentChannel.getId() == channel.getId()) {
            if (channel.isVod()) {
                if (action == null) {
                    throw new IllegalStateException("TV channel with VOD objects must provide pending action.");
                }

                if (action.isStale()) {
                    loadStream();
                    return;
                }

                schedulePendingAction(action);
            }

            // start playback if it's new config
            if (mPlayer == null || mPlaybackConfig == null || mPlaybackConfig.getId() != playbackConfig.getId()) {
                mPlaybackConfig = playbackConfig;
                changeState(STATE_PLAYING);
                releasePlayer();
                preparePlayer();

                if (channel.isVod()) {
                    updateCurrentProgram();
                }
            }
        }
    }

    /**
     * Makes the overlay refresh its program description after a VOD restart; with no overlay
     * attached nothing happens.
     */
    private void updateCurrentProgram() {
        // update fixed program time
        TvPlayerOverlayFragment overlay =
                (TvPlayerOverlayFragment)
                        getFragmentManager().findFragmentById(R.id.playback_controls_fragment);
        if (overlay != null) {
            overlay.invalidateDescription();
        }
    }

    private void schedulePendingAction(PlayerPendingAction action) {
        mPlayerPendingAction = action;
        mPendingTimeHelper.setup(action);

        // Delay is trigger time minus now: a trigger 90,000 ms ahead fires in 90 seconds, and a
        // time already passed gives a negative delay, which Handler treats as zero, so it fires at
        // once.
        long time = action.getTriggerTime() - System.currentTimeMillis();
        mHandler.sendEmptyMessageDelayed(MESSAGE_VOD_CHANNEL_PENDING_ACTION, time);
    }

    /**
     * Runs the action and then reloads the stream, whose result decides whether playback restarts;
     * if clean() or a switch cleared the action, nothing happens.
     */
    private void executePlayerPendingAction() {
        if (mPlayerPendingAction != null) {
            mPlayerPendingAction.execute();
            loadStream();
        }
    }

    @Override
    public void onTvStreamFailed(TvChannel channel, int responseCode) {
        // As in onTvStreamLoaded, a failure for a channel no longer selected is ignored.
        if (mTvConfig.getChannelId() == channel.getId()) {
            changeState(STATE_ERROR_STREAM);
            setPlaybackState(PlaybackState.STATE_ERROR);

            openErrorActivity(Error.PLAYER_TV_STREAM);
        }
    }

    /**
     * Requires mPlaybackConfig and mTvConfig to be set. A new player is created only when none
     * exists, with its seek issued before prepare; an existing player is prepared again only when
     * onError or retry() set mPlayerNeedsPrepare. The surface and play-when-ready are applied on
     * every call.
     */
    private void preparePlayer() {
        if (mMediaPathDebugText != null) {
            mMediaPathDebugText.setText(mPlaybackConfig.getMediaUri().toString());
        }

        if (mPlayer == null) {
            // setup stat watcher
            Context ctx = getApplicationContext();
            mStatWatcher = PlayerUtils.createTvChannelWatchStatHelper(ctx, mPlaybackConfig, mTvConfig.getChannel());
            mStatWatcher.attach(mPlaybackObservable);

            mPlayer = new VideoPlayer(getRendererBuilder());
            mPlayer.addListener(this);

            if (mPlaybackConfig.hasPosition()) {
                mPlayer.seekTo(mPlaybackConfig.getPosition());
            }

            mPlayerNeedsPrepare = true;

            mEventLogger = new EventLogger();
            mEventLogger.startSession();
            mPlayer.addListener(mEventLogger);
            mPlayer.setInfoListener(mEventLogger);
            mPlayer.setInternalErrorListener(mEventLogger);
        }

        mCurrentTimeHelper.setup(mPlayer, mPlaybackConfig.isLive());

        if (mPlayerNeedsPrepare) {
            mPlayer.prepare();
            mPlayerNeedsPrepare = false;
        }

        mPlayer.setSurface(mSurfaceView.getHolder().getSurface());
        mPlayer.setPlayWhenReady(mAutoPlay);
    }

    /**
     * Each part is skipped when already null, so onTvStreamLoaded calls it before a first prepare
     * without checking. Stat reporting stops before the player goes, since the observer reads
     * mPlayer.
     */
    private void releasePlayer() {
        if (mStatWatcher != null) {
            // stop watch stat reporting
            mStatWatcher.onStop();
            mStatWatcher.detach();
            mStatWatcher = null;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            mEventLogger.endSession();
            mEventLogger = null;
        }
    }

    /**
     * Secure DASH gets a WidevineMediaDrmCallback built from the config's license server together
     * with the config's secure type; non-secure DASH passes nulls for both. Any other format value
     * ends in the exception below.
     */
    private VideoPlayer.RendererBuilder getRendererBuilder() {
        String userAgent = Util.getUserAgent(this, "ObretroAndroidTv");
        Uri contentUri = mPlaybackConfig.getMediaUri();
        int type = mPlaybackConfig.getMediaFormat();
        // media formats: 0 - DASH, 1 - Smooth Streaming, 2 - HLS, 3 - other (extractor)
        switch (type) {
            case PlayerUtils.TYPE_SS :
                return new SmoothStreamingRendererBuilder(this, userAgent, contentUri.toString(), null);
            case PlayerUtils.TYPE_HLS :
                return new HlsRendererBuilder(this, userAgent, contentUri.toString(), mPlaybackConfig.getSubtitles());
            case PlayerUtils.TYPE_OTHER :
                return new ExtractorRendererBuilder(this, userAgent, contentUri);
            case PlayerUtils.TYPE_DASH : {
                MediaDrmCallback mediaDrmCallback = null;
                SecureType secureType = null;
                if (mPlaybackConfig.isSecure()) {
                    secureType = mPlaybackConfig.getSecureInfo().getType();
                    String licenseServer = mPlaybackConfig.getSecureInfo().getLicenseServer();

                    mediaDrmCallback = new WidevineMediaDrmCallback(licenseServer);
                }
                return new DashRendererBuilder(this, userAgent, contentUri.toString(), secureType, mediaDrmCallback);
            }
        }
        throw new IllegalStateException("Unsupported type: " + type);
    }

    /**
     * Does nothing without a player, and a play command leaves a playing player as it is.
     */
    private void playPause(boolean forcePlay) {
        // A pause command always applies, even to a paused player, and mAutoPlay records the
        // choice for later rebuilds.
        if (mPlayer != null) {
            if (forcePlay && !mPlayer.getPlayWhenReady()) {
                mPlayer.setPlayWhenReady(true);
                mAutoPlay = true;

                setPlaybackState(PlaybackState.STATE_PLAYING);
            } else if (!forcePlay) {
                mPlayer.setPlayWhenReady(false);
                mAutoPlay = false;

                setPlaybackState(PlaybackState.STATE_PAUSED);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface may appear after preparePlayer ran; preparePlayer also sets it, so whichever
        // happens later attaches it.
        if (mPlayer != null) {
            mPlayer.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { /* nothing to do for surface change*/ }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player must stop drawing to this surface before the view destroys it.
        if (mPlayer != null) {
            mPlayer.blockingClearSurface();
        }
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        if (mExoStateDebugText != null) {
            String stateSt = String.format("EXO [%s \u2192 %s], [play when ready: %b \u2192 %b]",
                    PlayerUtils.getExoPlayerState(mCachedExoPlayerState).toLowerCase(), PlayerUtils.getExoPlayerState(playbackState).toLowerCase(),
                    mCachedPlayWhenReady, playWhenReady);
            mExoStateDebugText.setText(stateSt);
        }

        mCachedPlayWhenReady = playWhenReady;
        mCachedExoPlayerState = playbackState;

        if (mStatWatcher != null) {
            mStatWatcher.onExoPlayerStateChanged(playWhenReady, playbackState);
        }

        if (playbackState == ExoPlayer.STATE_ENDED) {
            onPlaybackCompleted();
        } else if (playbackState == ExoPlayer.STATE_BUFFERING) {
            setPlaybackState(PlaybackState.STATE_BUFFERING);
            onBufferingStarted();
        } else if (playbackState == ExoPlayer.STATE_PREPARING) {
            setPlaybackState(PlaybackState.STATE_CONNECTING);
            onBufferingStarted();
        } else if (playbackState == ExoPlayer.STATE_READY) {
            setPlaybackState(playWhenReady ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED);
            onBufferingEnded();
        }
    }

    private void onPlaybackCompleted() {
        // Only VOD channels reload, with a forced placeholder; a live channel that ends stays
        // ended.
        if (mTvConfig.getChannel().isVod()) {
            loadStreamInternal(true);
        }
    }

    private void onBufferingStarted() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void onBufferingEnded() {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onError(Exception e) {
        // handle stopped playback timers
        mCurrentTimeHelper.clean();
        mPendingTimeHelper.clean();

        // A BehindLiveWindowException cause means playback fell out of the live window; the same
        // player is kept and prepared again rather than treated as an error.
        if (e.getCause() instanceof BehindLiveWindowException) {
            onBufferingStarted();
            // We had a catchup failure, so re-prepare the player
            mPlayerNeedsPrepare = true;
            preparePlayer();
        } else {
            changeState(STATE_ERROR_PLAYER);
            setPlaybackState(PlaybackState.STATE_ERROR);

            openErrorActivity(Error.PLAYER_INTERNAL);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        if (mPlayer != null) {
            if (mResolutionDebugText != null) {
                mResolutionDebugText.setText(String.format("%d x %d", width, height));
            }

            mShutterView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);

            mVideoFrame.setAspectRatio(
                    height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);

            if (mPlayer.getPlayWhenReady()) {
                setPlaybackState(PlaybackState.STATE_PLAYING);
            }
        }
    }

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        // releasePlayer nulls mPlayer, so preparePlayer builds a new player and renderer builder
        // for the changed audio output.
        if (mPlayer != null) {
            releasePlayer();
            preparePlayer();
        }
    }

    private void setPlaybackState(int newState) {
        // Position 0 and speed 1.0 are always reported, since a TV channel has no position here.
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                .setActions(getAvailableActions(newState))
                .setState(newState, 0, 1.0f);
        mSession.setPlaybackState(stateBuilder.build());
    }

    private long getAvailableActions(int state) {
        // Play is offered in every state and pause only while playing; for STATE_PAUSED the
        // actions are just ACTION_PLAY.
        long actions = PlaybackState.ACTION_PLAY;

        if (state == PlaybackState.STATE_PLAYING) {
            actions |= PlaybackState.ACTION_PAUSE;
        }

        return actions;
    }

    private void updateMetadata() {
        final TvChannel channel = getCurrentChannel();

        final MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

        final String title = channel.getTitle();
        String subtitle = TvChannelPresenter.getFirstGenre(channel, AppConfig.getConfiguration());
        String imageUri = channel.getImageUrl();

        // The media id is the channel id in decimal, the same form onPlayFromMediaId parses back.
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, Integer.toString(channel.getId()));

        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, imageUri);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, title);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, subtitle);

        // Without a cached poster nothing is published now; the metadata reaches the session
        // together with the bitmap in loadPoster.
        if (mPosterBitmap == null) {
            loadPoster(imageUri, metadataBuilder);
        } else {
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, mPosterBitmap);
            mSession.setMetadata(metadataBuilder.build());
        }
    }

    private void loadPoster(String imageUri, final MediaMetadata.Builder metadataBuilder) {
        // While a load is in flight, later builders are dropped and the in-flight target publishes
        // its own; onChannelSelected clears the target first so the new channel gets its own load.
        if (mPosterLoadingTarget == null) {
            // Requests a 500 by 500 bitmap; on success it is cached so later updateMetadata calls
            // publish immediately.
            mPosterLoadingTarget = new SimpleTarget<Bitmap>(500, 500) {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                    mPosterLoadingTarget = null;
                    mPosterBitmap = resource;
                    metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, resource);
                    mSession.setMetadata(metadataBuilder.build());
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    mPosterLoadingTarget = null;
                }
            };

            Glide.with(this)
                    .load(imageUri)
                    .asBitmap()
                    .into(mPosterLoadingTarget);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // result of the error screen
        if (requestCode == ErrorActivity.REQUEST_CODE) {
            // RESULT_SKIP closes the player; any other result, including a cancel, retries.
            if (resultCode == ErrorActivity.RESULT_SKIP) {
                finish();
            } else {
                retry();
            }
        }
    }

    /**
     * With STATE_ERROR_STREAM the state becomes STATE_LOADING_STREAM and onResume calls
     * loadStream. For a player error, onPause already released the player, so onResume's
     * STATE_PLAYING branch builds a fresh one.
     */
    private void retry() {
        if (mState == STATE_ERROR_CONFIG) {
            mState = STATE_LOADING_CONFIG;
        } else if (mState == STATE_ERROR_STREAM) {
            mState = STATE_LOADING_STREAM;
        } else if (mState == STATE_ERROR_PLAYER) {
            mState = STATE_PLAYING;
            mPlayerNeedsPrepare = true;
        }
    }

    private void openErrorActivity(int errorCode) {
        new ErrorActivity.Builder()
                .setErrorCode(errorCode)
                .buildAndStart(this);
    }

    private void openErrorActivity(int errorCode, String message) {
        new ErrorActivity.Builder()
                .setErrorCode(errorCode)
                .setErrorMessage(message)
                .buildAndStart(this);
    }

    /**
     * True from loader creation until its result arrives or clean() drops it.
     */
    boolean isLoadingStream() {
        return mTvStreamLoader != null;
    }

    /**
     * Channel commands change the selection inside mTvConfig and then reload through
     * onChannelSelected, so they need a loaded config.
     */
    private class MediaSessionCallback extends MediaSession.Callback {
        @Override
        public void onPlay() {
            playPause(true);
        }

        @Override
        public void onPause() {
            playPause(false);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle bundle) {
            // The media id is parsed as a decimal integer, matching what updateMetadata writes.
            mTvConfig.selectChannel(Integer.parseInt(mediaId));
            setPlaybackState(PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM);
            onChannelSelected();
        }

        @Override
        public void onSkipToPrevious() {
            mTvConfig.selectPreviousChannel(false);
            setPlaybackState(PlaybackState.STATE_SKIPPING_TO_PREVIOUS);
            onChannelSelected();
        }

        @Override
        public void onSkipToNext() {
            mTvConfig.selectNextChannel(false);
            setPlaybackState(PlaybackState.STATE_SKIPPING_TO_NEXT);
            onChannelSelected();
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive; a
     * message arriving after it was collected is dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<TvPlayerActivity> mActivity;

        private MessageHandler(TvPlayerActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TvPlayerActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case MESSAGE_VOD_CHANNEL_PENDING_ACTION : {
                        activity.executePlayerPendingAction();
                        break;
                    }
                }
            }
        }
    }
}

/*
 * Plays one video title, or a series of episodes, on a TV screen: it fetches a stream description,
 * builds an ExoPlayer-based VideoPlayer for its format, and mirrors playback into a MediaSession
 * so remote controls and the overlay fragment can drive it. The flow runs loadStream, then
 * onStreamLoaded, then preparePlayer; after that, player callbacks (onStateChanged,
 * onVideoSizeChanged, onError) update the UI and the session state. mState records which step to
 * resume after a pause or recreation: onResume either reloads the stream or rebuilds the player
 * from the saved PlaybackConfig. Each release goes through releasePlayer, which stores the watch
 * position so that the next preparePlayer can seek back to it.
 */
package net.obretro.tv.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.accessibility.CaptioningManager;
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
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.CaptionStyleCompat;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.SubtitleLayout;
import com.google.android.exoplayer.util.Util;

import java.util.List;

import net.obretro.api.Error;
import net.obretro.model.VideoStream;
import net.obretro.player.PlaybackConfig;
import net.obretro.player.SecureType;
import net.obretro.player.exo.DashRendererBuilder;
import net.obretro.player.exo.EventLogger;
import net.obretro.player.exo.ExtractorRendererBuilder;
import net.obretro.player.exo.HlsRendererBuilder;
import net.obretro.player.exo.SmoothStreamingRendererBuilder;
import net.obretro.player.exo.VideoPlayer;
import net.obretro.player.exo.WidevineMediaDrmCallback;
import net.obretro.player.loader.DefaultStreamLoader;
import net.obretro.player.loader.StreamLoader;
import net.obretro.player.utils.PlayerUtils;
import net.obretro.player.utils.Positioner;
import net.obretro.player.utils.StatefulPositioner;
import net.obretro.player.utils.WatchStatHelper;
import net.obretro.tv.R;
import net.obretro.tv.UserSession;
import net.obretro.tv.activities.ContainerActivity;
import net.obretro.tv.activities.ErrorActivity;
import net.obretro.tv.activities.SearchActivity;
import net.obretro.tv.player.settings.PlaybackSettingsHelper;
import net.obretro.utils.DeviceInfo;
import net.obretro.utils.DeviceInfoProvider;

/**
 * Each listener interface points back at this activity, so player, caption, audio-capability and
 * stream-loader events all arrive on these same methods and share the fields below.
 */
public class PlayerActivity extends ContainerActivity implements
        SurfaceHolder.Callback, VideoPlayer.Listener, VideoPlayer.CaptionListener,
        VideoPlayer.Id3MetadataListener, AudioCapabilitiesReceiver.Listener, StreamLoader.StreamLoaderEventListener {

    private static final String TAG = "PlayerActivity";
    private static final boolean DEBUG = false;

    /**
     * Intent and instance-state key for the MetadataConfig; it is also reused as the Bundle key
     * when state is saved.
     */
    public static final String EXTRA_METADATA_CONFIG = "extra_metadata_config";
    private static final String EXTRA_PLAYBACK_CONFIG = "extra_playback_config";
    private static final String EXTRA_PLAYBACK_STATE = "extra_playback_state";

    /**
     * Internal lifecycle states, saved in onSaveInstanceState; onResume and retry branch on them
     * to decide whether to load the stream again or only rebuild the player.
     */
    private static final int STATE_LOADING = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_ERROR_STREAM = 2;
    private static final int STATE_ERROR_PLAYER = 3;

    /**
     * Sentinel for a duration that has not yet been read from the player; onSeekTo refuses to seek
     * while mDuration still holds it.
     */
    private static final long UNKNOWN_DURATION_MS = -1L;

    /**
     * While false, preparePlayer looks up a locally stored resume position for on-demand,
     * non-trailer content.
     */
    private static final boolean IS_API_PLAY_START_TIME_ENABLED = false;

    private AspectRatioFrameLayout mVideoFrame;
    private View mShutterView;
    private SurfaceView mSurfaceView;
    private SubtitleLayout mSubtitleLayout;
    private ProgressBar mProgressBar;

    /**
     * These debug views may be absent from the layout, so findViewById can return null and every
     * write to them checks for null first.
     */
    private TextView mResolutionDebugText;
    private TextView mInternalStateDebugText;
    private TextView mExoStateDebugText;
    private TextView mMediaPathDebugText;
    private TextView mPlaybackSettingsDebugText;

    /**
     * Last values seen in onStateChanged, kept only so the debug text can show the transition from
     * the old state to the new one.
     */
    private boolean mCachedPlayWhenReady;
    private int mCachedExoPlayerState;

    private EventLogger mEventLogger;

    private int mState;

    /**
     * Play-when-ready flag that is applied to every new or re-prepared player; playPause updates
     * it so a rebuilt player keeps the user's last choice.
     */
    private boolean mAutoPlay = true;
    /**
     * Set whenever prepare() must run on the next preparePlayer call; preparePlayer clears it
     * after calling prepare().
     */
    private boolean mPlayerNeedsPrepare;
    /**
     * Read once from the player on the first video size change, then published in the session
     * metadata; onEpisodeSelected resets it.
     */
    private long mDuration = UNKNOWN_DURATION_MS;
    /**
     * Set when playback reaches the end so that releasePlayer does not store a resume position for
     * a title that was finished.
     */
    private boolean mIsEnded;

    /**
     * Track choices kept outside the player so that they can be applied again after the player is
     * rebuilt; text starts disabled and video starts at index 0.
     */
    private int mSelectedVideoTrackIndex = 0;
    private int mSelectedTextTrackIndex = ExoPlayer.TRACK_DISABLED;

    private VideoPlayer mPlayer;
    private StreamLoader mStreamLoader;
    private PlaybackConfig mPlaybackConfig;
    private Positioner mPositioner;
    private AudioCapabilitiesReceiver mAudioCapabilitiesReceiver;
    private MetadataConfig mMetadataConfig;
    private MediaSession mSession;
    private Bitmap mPosterBitmap;
    private WatchStatHelper mStatWatcher;
    private SimpleTarget<Bitmap> mPosterLoadingTarget;
    /**
     * Lets the watch-stat helper poll whether playback is active and where it is, reading the
     * current player each time it is called.
     */
    private WatchStatHelper.PlaybackObservable mPlaybackObservable = new WatchStatHelper.PlaybackObservable() {
        @Override
        public boolean isPlaying() {
            return (mPlayer != null && mPlayer.getPlayWhenReady());
        }

        @Override
        public long getPosition() {
            return getCurrentPosition();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is created before updateMetadata runs below, because updateMetadata and
        // every setPlaybackState call write to mSession.
        createMediaSession();

        mPositioner = StatefulPositioner.from(getApplicationContext());
        mAudioCapabilitiesReceiver = new AudioCapabilitiesReceiver(this, this);

        // On a fresh start only the metadata is known and the stream must still be fetched; after
        // recreation the playback config and state are restored as well, so onResume can rebuild
        // the player without loading the stream again.
        if (savedInstanceState == null) {
            mMetadataConfig = getIntent().getParcelableExtra(EXTRA_METADATA_CONFIG);
            mState = STATE_LOADING;
        } else {
            mMetadataConfig = savedInstanceState.getParcelable(EXTRA_METADATA_CONFIG);
            mPlaybackConfig = savedInstanceState.getParcelable(EXTRA_PLAYBACK_CONFIG);
            mState = savedInstanceState.getInt(EXTRA_PLAYBACK_STATE);
        }

        setContentView(R.layout.activity_player);
        setupViews();

        // Needs mMetadataConfig, so it must run after the intent or the saved state has been read.
        updateMetadata();
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(this, SearchActivity.class));
        return true;
    }

    PlaybackConfig getPlaybackConfig() {
        return mPlaybackConfig;
    }

    MetadataConfig getMetadataConfig() {
        return mMetadataConfig;
    }

    VideoPlayer getVideoPlayer() {
        return mPlayer;
    }

    /**
     * Declares that the session handles media buttons and transport controls, so remote key
     * presses arrive in MediaSessionCallback; the controller is bound to this activity so that its
     * media keys reach the session.
     */
    private void createMediaSession() {
        mSession = new MediaSession(this, "ObretroTvApp");
        mSession.setCallback(new MediaSessionCallback());
        mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);
        setMediaController(new MediaController(this, mSession.getSessionToken()));
        setPlaybackState(PlaybackState.STATE_NONE);
    }

    /**
     * mPlaybackConfig is null before the stream loads, so a restore taken in that case brings back
     * a null config together with STATE_LOADING.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(EXTRA_METADATA_CONFIG, mMetadataConfig);
        outState.putParcelable(EXTRA_PLAYBACK_CONFIG, mPlaybackConfig);
        outState.putInt(EXTRA_PLAYBACK_STATE, mState);
    }

    private void setupViews() {
        mVideoFrame = (AspectRatioFrameLayout) findViewById(R.id.player__video_frame);
        mSurfaceView = (SurfaceView) findViewById(R.id.player__surface_view);
        // Surface lifecycle events come to this activity, which passes the surface to the player
        // or clears it.
        mSurfaceView.getHolder().addCallback(this);
        mSubtitleLayout = (SubtitleLayout) findViewById(R.id.player__subtitles);
        mProgressBar = (ProgressBar) findViewById(R.id.player__progress);
        mShutterView = findViewById(R.id.player__shutter);

        mInternalStateDebugText = (TextView) findViewById(R.id.player__debug_global_state);
        mExoStateDebugText = (TextView) findViewById(R.id.player__debug_exo_state);
        mPlaybackSettingsDebugText = (TextView) findViewById(R.id.player__debug_playback_settings);
        mResolutionDebugText = (TextView) findViewById(R.id.player__debug_resolution);
        mMediaPathDebugText = (TextView) findViewById(R.id.player__debug_media);
    }

    /**
     * In an error state neither branch runs; the activity waits for the error screen's result to
     * reset mState through retry.
     */
    @Override
    public void onResume() {
        super.onResume();

        configureSubtitleView();
        if (mState == STATE_LOADING) {
            loadStream();
        } else if (mState == STATE_PLAYING) {
            if (mPlayer == null) {
                preparePlayer();
            }
        }
    }

    /**
     * While playing, the activity asks to stay visible behind other activities and keeps playing
     * if that is granted; otherwise, or when not playing, the player and loader are torn down, but
     * mState is kept so that onResume can restart.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mState == STATE_PLAYING) {
            if (!requestVisibleBehind(true)) {
                clean();
            }
        } else {
            requestVisibleBehind(false);
            clean();
        }
    }

    /**
     * The system has withdrawn the visible-behind permission, so playback that was allowed to
     * continue in onPause is stopped now.
     */
    @Override
    public void onVisibleBehindCanceled() {
        super.onVisibleBehindCanceled();
        clean();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAudioCapabilitiesReceiver.register();
    }

    /**
     * clean() here also covers the case where onPause kept playback running behind other
     * activities.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mAudioCapabilitiesReceiver.unregister();
        clean();
    }

    /**
     * Saving the positioner here writes to storage the positions recorded by keepPosition during
     * this activity's life.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSession.release();
        mPositioner.save(getApplicationContext());

        if (mPosterLoadingTarget != null) {
            Glide.clear(mPosterLoadingTarget);
        }
    }

    // SurfaceHolder.Callback

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The player may not exist yet; preparePlayer sets the surface itself when it creates the
        // player.
        if (mPlayer != null) {
            mPlayer.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Do nothing.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mPlayer != null) {
            // Blocks until the player stops drawing to the surface, so the surface is not used
            // after this callback returns.
            mPlayer.blockingClearSurface();
        }
    }

    // VideoPlayer.Listener implementation

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // Reads the cached values before they are overwritten below, so the text shows both the
        // old and the new state.
        if (mExoStateDebugText != null) {
            String stateSt = String.format("EXO [%s → %s], [play when ready: %b → %b]",
                    PlayerUtils.getExoPlayerState(mCachedExoPlayerState).toLowerCase(),
                    PlayerUtils.getExoPlayerState(playbackState).toLowerCase(),
                    mCachedPlayWhenReady, playWhenReady);
            mExoStateDebugText.setText(stateSt);
        }

        mCachedPlayWhenReady = playWhenReady;
        mCachedExoPlayerState = playbackState;

        if (mStatWatcher != null) {
            mStatWatcher.onExoPlayerStateChanged(playWhenReady, playbackState);
        }

        // Maps ExoPlayer states onto MediaSession states; any other state, such as idle, leaves
        // the last published session state as it is.
        if (playbackState == ExoPlayer.STATE_ENDED) {
            setPlaybackState(PlaybackState.STATE_STOPPED);
            onPlaybackCompleted();
        } else if (playbackState == ExoPlayer.STATE_BUFFERING) {
            setPlaybackState(PlaybackState.STATE_BUFFERING);
            onBufferingStarted();
        } else if (playbackState == ExoPlayer.STATE_PREPARING) {
            setPlaybackState(PlaybackState.STATE_CONNECTING);
            onBufferingStarted();
        } else if (playbackState == ExoPlayer.STATE_READY) {
            // READY is reported both while playing and while paused, so playWhenReady decides
            // which one the session shows.
            setPlaybackState(playWhenReady ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED);
            onBufferingEnded();
        }
    }

    /**
     * Clears the stored position so that a finished title starts from the beginning next time; in
     * series mode it moves on to the next episode when one exists, and finishes the activity
     * otherwise.
     */
    private void onPlaybackCompleted() {
        mIsEnded = true;
        mPositioner.forget(mMetadataConfig.getId());

        if (mMetadataConfig.isSeriesMode && mMetadataConfig.selectNextEpisode()) {
            setPlaybackState(PlaybackState.STATE_SKIPPING_TO_NEXT);
            onEpisodeSelected();
        } else {
            finish();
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
        // A live stream that fell behind the live window is recovered by preparing the same player
        // again; mPlayerNeedsPrepare makes preparePlayer call prepare() even though the player
        // already exists.
        if (e.getCause() instanceof BehindLiveWindowException) {
            onBufferingStarted();
            mPlayerNeedsPrepare = true;
            preparePlayer();
        } else {
            // The error screen's result comes back through onActivityResult, where retry() uses
            // STATE_ERROR_PLAYER to rebuild the player.
            changeState(STATE_ERROR_PLAYER);
            setPlaybackState(PlaybackState.STATE_ERROR);
            // Player error code
            openErrorActivity(Error.PLAYER_INTERNAL, e.getMessage());
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthAspectRatio) {
        if (mPlayer != null) {
            if (mResolutionDebugText != null) {
                mResolutionDebugText.setText(String.format("%d x %d", width, height));
            }

            debugPlaybackSettings();

            // The first decoded frame size means video is showing, so the shutter and the spinner
            // are hidden.
            mShutterView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);

            // Display aspect equals the width corrected by the pixel aspect, divided by the
            // height: 1440 × 1.333 / 1080 ≈ 1.78; a zero height falls back to 1 so there is no
            // division by zero.
            mVideoFrame.setAspectRatio(
                    height == 0 ? 1 : (width * pixelWidthAspectRatio) / height);

            if (this.mPlayer.getPlayWhenReady()) {
                setPlaybackState(PlaybackState.STATE_PLAYING);
            }

            // Runs only until a duration has been captured; if the value read still equals
            // UNKNOWN_DURATION_MS, it runs again on the next size change.
            if (mDuration == UNKNOWN_DURATION_MS) {
                mDuration = this.mPlayer.getDuration();

                updateMetadata();
                updateSecondaryActions();
            }
        }
    }

    /**
     * On API 19 and above the user's system caption size scales the default text fraction, so a
     * font scale of 1.5 gives 1.5 times DEFAULT_TEXT_SIZE_FRACTION; older versions use 1.0.
     */
    private void configureSubtitleView() {
        CaptionStyleCompat captionStyle = createCaptionStyle();
        float captionFontScale;
        if (Util.SDK_INT >= 19) {
            captionFontScale = getUserCaptionFontScaleV19();
        } else {
            captionFontScale = 1.0f;
        }
        mSubtitleLayout.setStyle(captionStyle);
        mSubtitleLayout.setFractionalTextSize(SubtitleLayout.DEFAULT_TEXT_SIZE_FRACTION * captionFontScale);
    }

    /**
     * White text with a transparent background and window, outlined by a drop shadow in the
     * resource color; the null typeface leaves the default font in place.
     */
    private CaptionStyleCompat createCaptionStyle() {
        int edgeColor = getResources().getColor(R.color.subtitles_edge_color);
        return new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, edgeColor, null);
    }

    @TargetApi(19)
    private float getUserCaptionFontScaleV19() {
        CaptioningManager captioningManager =
                (CaptioningManager) getSystemService(Context.CAPTIONING_SERVICE);
        return captioningManager.getFontScale();
    }

    // VideoPlayer.CaptionListener implementation

    @Override
    public void onCues(List<Cue> cues) {
        mSubtitleLayout.setCues(cues);
    }

    // VideoPlayer.Id3MetadataListener implementation

    @Override
    public void onId3Metadata(List<Id3Frame> id3Frames) {
    }

    // AudioCapabilitiesReceiver.Listener methods

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        // A new player is built so that its renderers pick up the new audio capabilities;
        // releasePlayer stores the position and preparePlayer seeks back to it, except for live
        // streams and trailers.
        if (mPlayer != null) {
            releasePlayer();
            preparePlayer();
        }
    }

    // Internal methods

    private void changeState(int newState) {
        String message = String.format("INTERNAL [%s → %s]",
                getStateName(mState).toLowerCase(),
                getStateName(newState).toLowerCase());

        if (mInternalStateDebugText != null) {
            mInternalStateDebugText.setText(message);
        }

        mState = newState;
    }

    private static String getStateName(int state) {
        String result;

        switch (state) {
            case STATE_LOADING: {
                result = "STATE_LOADING";
                break;
            }
            case STATE_PLAYING: {
                result = "STATE_PLAYING";
                break;
            }
            case STATE_ERROR_STREAM: {
                result = "STATE_ERROR_STREAM";
                break;
            }
            case STATE_ERROR_PLAYER: {
                result = "STATE_ERROR_PLAYER";
                break;
            }
            default: {
                result = "STATE_UNKNOWN";
                break;
            }
        }

        return result;
    }

    /**
     * Any earlier loader is cleaned before being replaced so that its results can't reach this
     * listener after a new load starts.
     */
    private void loadStream() {
        if (mProgressBar.getVisibility() != View.VISIBLE) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        if (mStreamLoader != null) {
            mStreamLoader.clean();
            mStreamLoader = null;
        }

        Context context = getApplicationContext();

        mStreamLoader = new DefaultStreamLoader(context);

        DeviceInfo dInfo = ((DeviceInfoProvider) getApplication()).getDeviceInfo();
        // Widevine is preferred over PlayReady when both are supported; with neither, the loader
        // keeps its default secure type.
        if (dInfo.isWidevineModularDrmSupported()) {
            mStreamLoader.setSecureType(SecureType.WIDEVINE_MODULAR);
        } else if (dInfo.isPlayreadyDrmSupported()) {
            mStreamLoader.setSecureType(SecureType.PLAYREADY);
        }

        // The result arrives through onStreamLoaded or onStreamFailed, because this activity is
        // passed in as the listener.
        mStreamLoader.load(mMetadataConfig.getId(), this);
    }

    /**
     * Needs a non-null mPlaybackConfig. The first call after a release builds a new player and
     * schedules prepare(); later calls on the same player reapply only the track choices, the
     * surface and the play flag.
     */
    private void preparePlayer() {
        if (mMediaPathDebugText != null) {
            mMediaPathDebugText.setText(mPlaybackConfig.getMediaUri().toString());
        }

        if (mPlayer == null) {
            Context context = getApplicationContext();

            mStatWatcher = PlayerUtils.createWatchStatHelper(context, mPlaybackConfig);
            mStatWatcher.attach(mPlaybackObservable);

            mPlayer = new VideoPlayer(getRendererBuilder());
            mPlayer.addListener(this);
            mPlayer.setCaptionListener(this);
            mPlayer.setMetadataListener(this);

            // Resume positions apply only to on-demand, non-trailer content; live streams and
            // trailers start wherever the stream begins.
            if (!mPlaybackConfig.isLive() && !mMetadataConfig.isTrailer && !IS_API_PLAY_START_TIME_ENABLED) {
                if (UserSession.isLoggedIn()) {
                    // TODO: fetch user's current position
                }

                // A position stored under this title's id replaces the one in the config, and 0 is
                // used when none is stored; seekTo runs before prepare() so that playback starts
                // at that point.
                Positioner.Position position = mPositioner.find(mMetadataConfig.getId());

                if (position != null) {
                    mPlaybackConfig.setPositionOverride(position.getPosition());
                } else {
                    mPlaybackConfig.setPositionOverride(0);
                }

                if (mPlaybackConfig.hasPosition()) {
                    mPlayer.seekTo(mPlaybackConfig.getPosition());
                }
            }

            mPlayerNeedsPrepare = true;

            // A new logger session is started with each new player and ended in releasePlayer, so
            // the logged events belong to one player instance.
            mEventLogger = new EventLogger();
            mEventLogger.startSession();
            mPlayer.addListener(mEventLogger);
            mPlayer.setInfoListener(mEventLogger);
            mPlayer.setInternalErrorListener(mEventLogger);
        }

        if (mPlayerNeedsPrepare) {
            mPlayer.prepare();
            mPlayerNeedsPrepare = false;
        }

        // Track types: 0 - video, 2 - text
        mPlayer.setSelectedTrack(0, mSelectedVideoTrackIndex);
        mPlayer.setSelectedTrack(2, mSelectedTextTrackIndex);
        mPlayer.setSurface(mSurfaceView.getHolder().getSurface());
        // mAutoPlay carries over a pause: a player rebuilt after the user paused stays paused.
        mPlayer.setPlayWhenReady(mAutoPlay);
    }

    /**
     * The stat helper is stopped before the player is released so that its final poll still sees
     * the player; the position is stored before release() for the same reason.
     */
    private void releasePlayer() {
        if (mStatWatcher != null) {
            mStatWatcher.onStop();
            mStatWatcher.detach();
            mStatWatcher = null;
        }

        if (mPlayer != null) {
            if (!mIsEnded) {
                keepPosition();
            }

            mPlayer.release();
            mPlayer = null;
            mEventLogger.endSession();
            mEventLogger = null;
        }
    }

    /**
     * The position is stored under mMetadataConfig.getId(), so callers that switch episodes call
     * this first, while the id still refers to the episode being left.
     */
    private void keepPosition() {
        if (mPlayer != null && mPlaybackConfig != null && !mPlaybackConfig.isLive() && !mMetadataConfig.isTrailer) {
            long position = mPlayer.getCurrentPosition();

            Positioner.Position film = Positioner.Position.createFilmPosition(mMetadataConfig.getId(), position);
            mPositioner.remember(film);
        }
    }

    /**
     * Releases resources but leaves mState untouched, so that onResume can pick up again from
     * either a load or a prepare.
     */
    private void clean() {
        setPlaybackState(PlaybackState.STATE_NONE);

        if (mStreamLoader != null) {
            mStreamLoader.clean();
            mStreamLoader = null;
        }

        if (mPlayer != null) {
            releasePlayer();
        }
    }

    // StreamLoader.StreamLoaderEventListener implementation

    @Override
    public void onStreamLoaded(VideoStream stream) {
        // The new config and STATE_PLAYING are set before preparePlayer, which reads
        // mPlaybackConfig and builds the player from it.
        mPlaybackConfig = new PlaybackConfig(stream);
        changeState(STATE_PLAYING);

        preparePlayer();
    }

    /**
     * The overlay fragment may not be attached, in which case nothing is refreshed.
     */
    private void updateSecondaryActions() {
        PlayerOverlayFragment fragment = (PlayerOverlayFragment)
                getFragmentManager().findFragmentById(R.id.playback_controls_fragment);

        if (fragment != null) {
            fragment.invalidateSecondaryActions();
        }
    }

    @Override
    public void onStreamFailed(int id, int errorCode) {
        // retry() later turns STATE_ERROR_STREAM back into STATE_LOADING, so the stream is fetched
        // again on the next resume.
        changeState(STATE_ERROR_STREAM);
        setPlaybackState(PlaybackState.STATE_ERROR);
        // Stream loader error code
        openErrorActivity(Error.PLAYER_STREAM);
    }

    // Internal methods

    private VideoPlayer.RendererBuilder getRendererBuilder() {
        // Chooses the renderer builder from the config's media format; a format outside the four
        // known types throws IllegalStateException, which propagates out of preparePlayer.
        String userAgent = Util.getUserAgent(this, "ObretroAndroidTv");
        Uri contentUri = mPlaybackConfig.getMediaUri();
        int mediaFormat = mPlaybackConfig.getMediaFormat();

        VideoPlayer.RendererBuilder builder;

        switch (mediaFormat) {
            case PlayerUtils.TYPE_DASH: { // DASH
                MediaDrmCallback mediaDrmCallback = null;
                SecureType secureType = null;

                // DRM is set up only for secure DASH streams, with a Widevine callback pointed at
                // the config's license server; an unsecured DASH stream gets null for both.
                if (mPlaybackConfig.isSecure()) {
                    secureType = mPlaybackConfig.getSecureInfo().getType();
                    String licenseServer = mPlaybackConfig.getSecureInfo().getLicenseServer();
                    mediaDrmCallback = new WidevineMediaDrmCallback(licenseServer);
                }

                builder = new DashRendererBuilder(this, userAgent, contentUri.toString(),
                        secureType, mediaDrmCallback);
                break;
            }
            case PlayerUtils.TYPE_SS: { // Smooth Streaming
                builder = new SmoothStreamingRendererBuilder(this, userAgent, contentUri.toString(), null);
                break;
            }
            case PlayerUtils.TYPE_HLS: { // HLS
                // HLS receives the config's subtitle list alongside the stream URL.
                builder = new HlsRendererBuilder(this, userAgent, contentUri.toString(),
                        mPlaybackConfig.getSubtitles());
                break;
            }
            case PlayerUtils.TYPE_OTHER: { // other formats
                builder = new ExtractorRendererBuilder(this, userAgent, contentUri);
                break;
            }
            default: {
                throw new IllegalStateException("Unsupported type: " + mediaFormat);
            }
        }

        return builder;
    }

    /**
     * mPlaybackConfig is cleared before releasePlayer, so keepPosition inside it does nothing;
     * callers store the old episode's position before changing the selection. mIsEnded is reset so
     * that the next episode's position can be saved.
     */
    private void onEpisodeSelected() {
        mDuration = UNKNOWN_DURATION_MS;
        mIsEnded = false;
        mPlaybackConfig = null;

        updateSecondaryActions();
        releasePlayer();

        loadStream();
        updateMetadata();
    }

    /**
     * Play acts only if the player is not already playing, while pause always applies; mAutoPlay
     * follows the choice so that a later rebuild respects it.
     */
    private void playPause(boolean play) {
        if (mPlayer != null) {
            if (play && !mPlayer.getPlayWhenReady()) {
                mPlayer.setPlayWhenReady(true);
                mAutoPlay = true;
                setPlaybackState(PlaybackState.STATE_PLAYING);
            } else if (!play) {
                mPlayer.setPlayWhenReady(false);
                mAutoPlay = false;
                setPlaybackState(PlaybackState.STATE_PAUSED);
            }
        }
    }

    // Media Session Support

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
        public void onSeekTo(long position) {
            // Seeks are ignored until the duration is known; a target past the end is clamped to
            // the end, for example 7,200,000 ms becomes 5,400,000 ms for a 90-minute title.
            if (mPlayer != null && mDuration != UNKNOWN_DURATION_MS) {
                long newPosition = position;
                if (newPosition > mDuration) {
                    newPosition = mDuration;
                }

                // A target equal to the current position is reported as fast-forwarding.
                int seekState =
                        (newPosition < mPlayer.getCurrentPosition()) ?
                                PlaybackState.STATE_REWINDING :
                                PlaybackState.STATE_FAST_FORWARDING;

                setPlaybackState(seekState);

                mPlayer.seekTo(newPosition);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // The position is stored before the selection changes so that it is saved under the
            // episode being left.
            keepPosition();

            // The media id is the episode id in decimal form; a non-numeric id throws
            // NumberFormatException.
            int episodeId = Integer.parseInt(mediaId);

            if (mMetadataConfig.selectEpisode(episodeId)) {
                setPlaybackState(PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM);
                onEpisodeSelected();
            }
        }

        @Override
        public void onSkipToPrevious() {
            keepPosition();

            // When there is no previous episode, nothing changes and the current playback
            // continues.
            if (mMetadataConfig.selectPreviousEpisode()) {
                setPlaybackState(PlaybackState.STATE_SKIPPING_TO_PREVIOUS);
                onEpisodeSelected();
            }
        }

        @Override
        public void onSkipToNext() {
            keepPosition();

            if (mMetadataConfig.selectNextEpisode()) {
                setPlaybackState(PlaybackState.STATE_SKIPPING_TO_NEXT);
                onEpisodeSelected();
            }
        }
    }

    /**
     * Every session state update carries the current position (-1 without a player) at normal
     * speed, along with the actions allowed in that state.
     */
    private void setPlaybackState(int state) {
        final PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                .setActions(getAvailableActions(state))
                .setState(state, getCurrentPosition(), 1.0f);

        mSession.setPlaybackState(stateBuilder.build());
    }

    long getCurrentPosition() {
        return (mPlayer == null ? -1 : mPlayer.getCurrentPosition());
    }

    long getDuration() {
        return mPlayer == null ? -1 : mPlayer.getDuration();
    }

    /**
     * Buffered position is derived from the percentage: a 600,000 ms duration at 25% buffered
     * gives 150,000 ms; live streams, an unknown duration or a missing player or config give 0.
     */
    long getBufferedPosition() {
        return (mPlaybackConfig == null || mPlaybackConfig.isLive() || mPlayer == null ||
                mPlayer.getDuration() == UNKNOWN_DURATION_MS) ?
                0 : ((mPlayer.getDuration() * mPlayer.getBufferedPercentage()) / 100);
    }

    /**
     * Play is always offered, and pause is offered only while playing.
     */
    private long getAvailableActions(int state) {
        long actions = PlaybackState.ACTION_PLAY;

        if (state == PlaybackState.STATE_PLAYING) {
            actions |= PlaybackState.ACTION_PAUSE;
        }

        return actions;
    }

    /**
     * Needs mMetadataConfig to be set. The duration is included only once a positive value is
     * known.
     */
    private void updateMetadata() {
        final MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

        String title = mMetadataConfig.getTitle(this);
        String subtitle = mMetadataConfig.getSubtitle();
        String imageUri = mMetadataConfig.getImageUrl();

        metadataBuilder.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, Integer.toString(mMetadataConfig.getId()));
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, imageUri);

        if (mDuration > 0) {
            metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, mDuration);
        }

        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, title);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, subtitle);

        // Once a poster bitmap has been loaded it is attached directly and no new image is
        // fetched; until then the metadata is published only from the poster-load callback.
        if (mPosterBitmap == null) {
            loadPoster(imageUri, metadataBuilder);
        } else {
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, mPosterBitmap);
            mSession.setMetadata(metadataBuilder.build());
        }
    }

    /**
     * Only one load runs at a time: while a target is pending, further calls return without doing
     * anything, so the builder captured by the first call is the one that gets published.
     */
    private void loadPoster(String imageUrl, final MediaMetadata.Builder metadataBuilder) {
        if (mPosterLoadingTarget == null) {
            mPosterLoadingTarget = new SimpleTarget<Bitmap>(500, 500) {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                    // The target field is cleared on both success and failure, so a later
                    // updateMetadata can start another load if no bitmap was cached.
                    mPosterLoadingTarget = null;
                    mPosterBitmap = bitmap;
                    metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, bitmap);
                    mSession.setMetadata(metadataBuilder.build());
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    mPosterLoadingTarget = null;
                }
            };

            Glide.with(this)
                    .load(imageUrl)
                    .asBitmap()
                    .into(mPosterLoadingTarget);
        }
    }

    /**
     * Results other than skip, including a cancelled error screen, trigger a retry; the activity's
     * onResume runs after this and acts on the reset mState.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the error screen
        if (requestCode == ErrorActivity.REQUEST_CODE) {
            if (resultCode == ErrorActivity.RESULT_SKIP) {
                finish();
            } else {
                retry();
            }
        }
    }

    /**
     * Ignored until a stream has loaded; the change type and variant index must both be present,
     * and unknown change types fall through doing nothing.
     */
    void onPlaybackSettingsChanged(Intent data) {
        if (mPlaybackConfig != null) {
            int changeType = data.getIntExtra("extra_change_type", PlaybackSettingsHelper.CHANGE_UNKNOWN);
            int variantIndex = data.getIntExtra("extra_variant_index", PlaybackSettingsHelper.UNKNOWN_VARIANT_INDEX);

            // Change types: 1 - bitrate, 2 - audio track, 3 - subtitles
            if (changeType != PlaybackSettingsHelper.CHANGE_UNKNOWN && variantIndex != PlaybackSettingsHelper.UNKNOWN_VARIANT_INDEX) {
                switch (changeType) {
                    case PlaybackSettingsHelper.CHANGE_BITRATE: {
                        onBitrateChanged(variantIndex);
                        break;
                    }
                    case PlaybackSettingsHelper.CHANGE_AUDIOTRACK: {
                        onAudioTrackChanged(variantIndex);
                        break;
                    }
                    case PlaybackSettingsHelper.CHANGE_SUBTITLES: {
                        onSubtitlesChanged(variantIndex);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The index is kept in the field so that it is reapplied if the player is rebuilt, and it is
     * applied at once to a live player.
     */
    private void onBitrateChanged(int videoTrackIndex) {
        mSelectedVideoTrackIndex = videoTrackIndex;
        if (mPlayer != null) {
            mPlayer.setSelectedTrack(0, videoTrackIndex);
        }

        debugPlaybackSettings();
    }

    private void onSubtitlesChanged(int subtitleTrackIndex) {
        mSelectedTextTrackIndex = subtitleTrackIndex;
        if (mPlayer != null) {
            mPlayer.setSelectedTrack(2, subtitleTrackIndex);
        }

        debugPlaybackSettings();
    }

    /**
     * The audio track is set on the config, so the player has to be rebuilt for it to take effect;
     * the current video and text choices are read first so that preparePlayer can apply them again
     * to the new player.
     */
    private void onAudioTrackChanged(int audioTrackIndex) {
        mPlaybackConfig.selectAudioTrackByIndex(audioTrackIndex);
        debugPlaybackSettings();

        if (mPlayer != null) {
            mSelectedVideoTrackIndex = mPlayer.getSelectedTrack(0);
            mSelectedTextTrackIndex = mPlayer.getSelectedTrack(2);
        }

        // The rebuild resumes at the stored position, except for live streams and trailers.
        releasePlayer();
        preparePlayer();
    }

    private void debugPlaybackSettings() {
        if (mPlaybackSettingsDebugText != null) {
            String text = PlayerUtils.createDebugStatusText(mPlayer, mPlaybackConfig);
            mPlaybackSettingsDebugText.setText(text);
        }
    }

    /**
     * Only mState and the prepare flag change here; the actual reload or rebuild happens in
     * onResume.
     */
    private void retry() {
        if (mState == STATE_ERROR_STREAM) {
            mState = STATE_LOADING;
        } else if (mState == STATE_ERROR_PLAYER) {
            mState = STATE_PLAYING;
            mPlayerNeedsPrepare = true;
        }
    }

    /**
     * Opens the error screen without a message; its result is handled in onActivityResult.
     */
    private void openErrorActivity(int errorCode) {
        new ErrorActivity.Builder()
                .setErrorCode(errorCode)
                .buildAndStart(this);
    }

    /**
     * Same as the overload above, but also passes the exception message to the error screen.
     */
    private void openErrorActivity(int errorCode, String message) {
        new ErrorActivity.Builder()
                .setErrorCode(errorCode)
                .setErrorMessage(message)
                .buildAndStart(this);
    }
}

/*
 * Builds the leanback playback overlay for PlayerActivity and keeps it in step with the activity's
 * MediaController. The overlay holds a controls row with transport, settings and favorite buttons,
 * followed by a row of the season's episodes or of related videos. Button clicks become
 * transport-control calls or open the settings screen, and controller callbacks update the
 * play/pause icon, skip buttons and duration. A Handler loop polls the activity every second for
 * the current and buffered positions. Holding D-pad center on rewind or fast-forward moves the
 * progress marker locally every 30 ms, then seeks once on release. onAttach must run before
 * onCreate, which reads the activity's metadata config.
 */
package net.obretro.tv.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import androidx.leanback.app.CustomPlaybackOverlayFragment;
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.Gravity;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.model.Episode;
import net.obretro.model.Pair;
import net.obretro.model.Season;
import net.obretro.model.Video;
import net.obretro.player.PlaybackConfig;
import net.obretro.player.exo.VideoPlayer;
import net.obretro.tv.R;
import net.obretro.tv.UserSession;
import net.obretro.tv.activities.VideoDetailsActivity;
import net.obretro.tv.player.settings.PlaybackSettingsActivity;
import net.obretro.tv.player.settings.PlaybackSettingsChangeRequest;
import net.obretro.tv.player.settings.PlaybackSettingsHelper;
import net.obretro.tv.presenters.EpisodeCardPresenter;
import net.obretro.tv.presenters.VideoCardPresenter;
import net.obretro.tv.utils.AddRemoveFavoriteAction;
import net.obretro.tv.utils.Constants;
import net.obretro.tv.utils.CustomSkipNextAction;
import net.obretro.tv.utils.CustomSkipPreviousAction;
import net.obretro.tv.utils.SelectAudioTrackAction;
import net.obretro.tv.utils.SelectBitrateAction;
import net.obretro.tv.utils.SelectSubtitlesAction;
import net.obretro.tv.utils.ToastBuilder;
import net.obretro.tv.views.ImageCardViewEx;

public class PlayerOverlayFragment extends CustomPlaybackOverlayFragment {

    private static final long ONE_SECOND_IN_MILLIS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
    private static final long POSITION_UPDATE_INTERVAL_IN_MILLIS = ONE_SECOND_IN_MILLIS;
    private static final long DISCRETE_SEEK_STEP_IN_MILLIS = 10 * ONE_SECOND_IN_MILLIS; // 10 seconds
    private static final long CONTINUOUS_SEEK_STEP_IN_MILLIS = DISCRETE_SEEK_STEP_IN_MILLIS; // 10 seconds
    /**
     * With a 10-second step on each 30 ms tick, holding the key moves the marker about 333 seconds
     * of media per real second (10000 / 30).
     */
    private static final long CONTINUOUS_SEEK_UPDATE_INTERVAL_IN_MILLIS = 30;

    /**
     * Matched in onActivityResult to recognise the result of the settings screen opened by
     * changePlaybackSettings.
     */
    private static final int CHANGE_PLAYBACK_SETTINGS_REQUEST_CODE = 1001;

    /**
     * Message codes dispatched by MessageHandler; each kind is removed on its own, so the
     * position, buffered and seek loops can be stopped separately.
     */
    private static final int MSG_UPDATE_POSITION = 1;
    private static final int MSG_UPDATE_BUFFERED = 2;
    private static final int MSG_SEEK_FF = 3;
    private static final int MSG_SEEK_RW = 4;

    /**
     * Set by ItemViewSelectedListener from the focused button; handleKeyEvent ignores the center
     * key unless this is rewind or fast-forward.
     */
    private static final int SEEKING_MODE_NONE = 0;
    private static final int SEEKING_MODE_REWIND = 1;
    private static final int SEEKING_MODE_FAST_FORWARD = 2;

    private PlayerActivity mActivity;
    private Handler mHandler;
    private ArrayObjectAdapter mRowsAdapter;
    private ArrayObjectAdapter mPrimaryActionsAdapter;
    private ArrayObjectAdapter mSecondaryActionsAdapter;
    private PlaybackControlsRow mPlaybackControlsRow;
    private MetadataConfig mMetadataConfig;
    private MediaController mMediaController;
    /**
     * Local favorite flag, seeded from the metadata config, flipped at once by addRemoveFavorite
     * and reverted by addRemoveFavoriteCallback when the request fails.
     */
    private boolean favorite;

    private PlaybackControlsRow.PlayPauseAction mPlayPauseAction;
    private PlaybackControlsRow.FastForwardAction mFastForwardAction;
    private PlaybackControlsRow.RewindAction mRewindAction;
    private CustomSkipPreviousAction mSkipPreviousAction;
    private CustomSkipNextAction mSkipNextAction;

    private PlaybackControlsRow.MultiAction mSelectBitrateAction;
    private PlaybackControlsRow.MultiAction mSelectAudioTrackAction;
    private PlaybackControlsRow.MultiAction mSelectSubtitlesAction;

    private AddRemoveFavoriteAction addRemoveFavoriteAction;

    /**
     * Registered in onAttach and unregistered in onDetach, so state and metadata updates arrive
     * only while the fragment is attached.
     */
    private MediaController.Callback mMediaControllerCallback = new MediaControllerCallback();

    /**
     * True while a continuous seek loop runs; it stops a PLAYING callback from restarting position
     * polling, which would pull the marker back to the real position.
     */
    private boolean mIsSeekingStarted = false;
    private int mSeekingMode = SEEKING_MODE_NONE;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast requires the host to be a PlayerActivity; any other host throws
        // ClassCastException here.
        mActivity = (PlayerActivity) activity;
        mMediaController = getActivity().getMediaController();
        mMediaController.registerCallback(mMediaControllerCallback);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mMediaController.unregisterCallback(mMediaControllerCallback);
        mActivity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler holds only a weak reference to the fragment, and every loop below posts its
        // messages through it.
        mHandler = new MessageHandler(this);

        setBackgroundType(BG_LIGHT);
        // Fading stays off until MediaControllerCallback sees STATE_PLAYING, so the overlay
        // remains on screen while playback has not yet started.
        setFadingEnabled(false);

        mMetadataConfig = mActivity.getMetadataConfig();
        favorite = mMetadataConfig.favorite;

        setupRows();

        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());

        // Returning true consumes the key, so the default overlay handling does not also act on a
        // press that started or ended a continuous seek.
        setInputEventHandler(new InputEventHandler() {
            @Override
            public boolean handleInputEvent(InputEvent event) {
                if (event instanceof KeyEvent) {
                    KeyEvent keyEvent = (KeyEvent) event;
                    if (PlayerOverlayFragment.this.handleKeyEvent(keyEvent)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after setupRows has created the settings actions, and enables each one according to
        // what the current player and config offer.
        invalidateSecondaryActions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing every message ends all four loops, so no delayed message reaches the fragment
        // after it is destroyed.
        setInputEventHandler(null);
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Live streams show no buffered progress, so the buffered loop is only started for
        // on-demand content.
        if (!isLive()) {
            startTrackingBufferedPosition();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The position loop is not stopped here; it ends through the PAUSED callback or when
        // playback reaches the end.
        stopTrackingBufferedPosition();
    }

    /**
     * Acts only on D-pad center while rewind or fast-forward has focus. A held key (ACTION_DOWN
     * with repeat count above 0) starts continuous seeking, and the release ends it. The first
     * press (repeat 0), and a release when no continuous seek began, are not consumed, so the
     * focused button still gets its normal click and single 10-second step.
     */
    private boolean handleKeyEvent(KeyEvent event) {

        if ((event.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER) || mSeekingMode == SEEKING_MODE_NONE) {
            return false;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() > 0) {
            startSeeking();
            return true;
        } else if (event.getAction() == KeyEvent.ACTION_UP && mIsSeekingStarted) {
            stopSeeking();
            return true;
        }

        return false;
    }

    private void startSeeking() {

        // Key repeats keep arriving while the key is held; the guard starts only one seek loop.
        // Position polling is removed first so it cannot overwrite the marker.
        if (!mIsSeekingStarted){
            mIsSeekingStarted = true;
            mHandler.removeMessages(MSG_UPDATE_POSITION);

            if (mSeekingMode == SEEKING_MODE_REWIND) {
                mHandler.sendEmptyMessage(MSG_SEEK_RW);
            } else if (mSeekingMode == SEEKING_MODE_FAST_FORWARD) {
                mHandler.sendEmptyMessage(MSG_SEEK_FF);
            }
        }

    }

    /**
     * Seeks the player once, to wherever the marker was moved. Position polling is not restarted
     * here; it resumes only on a later STATE_PLAYING callback.
     */
    private void stopSeeking() {

        mIsSeekingStarted = false;

        mHandler.removeMessages(MSG_SEEK_FF);
        mHandler.removeMessages(MSG_SEEK_RW);

        int position = mPlaybackControlsRow.getCurrentTime();
        seekTo(position);
    }

    private void startTrackingBufferedPosition() {
        mHandler.sendEmptyMessage(MSG_UPDATE_BUFFERED);
    }

    private void stopTrackingBufferedPosition() {
        mHandler.removeMessages(MSG_UPDATE_BUFFERED);
    }

    /**
     * ClassPresenterSelector picks a presenter by row class: the controls row with its
     * description, and list rows as card rows. The controls row must stay at index 0, because
     * onMetadataChanged refreshes exactly index 0.
     */
    private void setupRows() {

        ClassPresenterSelector ps = new ClassPresenterSelector();

        PlaybackControlsRowPresenter playbackControlsRowPresenter = new PlaybackControlsRowPresenter(new DescriptionPresenter());
        int progressColor = getResources().getColor(R.color.accent);
        playbackControlsRowPresenter.setProgressColor(progressColor);
        int backgroundColor = getResources().getColor(R.color.background_secondary);
        playbackControlsRowPresenter.setBackgroundColor(backgroundColor);
        playbackControlsRowPresenter.setOnActionClickedListener(onActionClickedListener);
        playbackControlsRowPresenter.setSecondaryActionsHidden(false);

        ps.addClassPresenter(PlaybackControlsRow.class, playbackControlsRowPresenter);
        ps.addClassPresenter(ListRow.class, new ListRowPresenter());

        mRowsAdapter = new ArrayObjectAdapter(ps);

        addPlaybackControlsRow();

        // In series mode the season's episodes are shown. Otherwise a related row is added only
        // when the video has recommendations, so an empty list adds no row.
        if (mMetadataConfig.isSeriesMode) {
            addSeasonRow(mMetadataConfig.season);
        } else {
            if (!mMetadataConfig.video.getRecommended().isEmpty()) {
                addRelatedRow(mMetadataConfig.video.getRecommended());
            }
        }

        setAdapter(mRowsAdapter);
    }

    // changeType: 1 - bitrate, 2 - audio track, 3 - subtitles.
    public void changePlaybackSettings(int changeType) {
        PlaybackConfig playbackConfig = mActivity.getPlaybackConfig();
        VideoPlayer player = mActivity.getVideoPlayer();

        PlaybackSettingsChangeRequest changeRequest = null;
        switch (changeType) {
            case PlaybackSettingsHelper.CHANGE_BITRATE:
                changeRequest = PlaybackSettingsHelper.changeBitrate(player, playbackConfig);
                break;
            case PlaybackSettingsHelper.CHANGE_AUDIOTRACK:
                changeRequest = PlaybackSettingsHelper.changeAudioTrack(playbackConfig);
                break;
            case PlaybackSettingsHelper.CHANGE_SUBTITLES:
                changeRequest = PlaybackSettingsHelper.changeSubtitles(player, playbackConfig);
                break;
        }
        if (changeRequest != null) {
            tickle();
            fade(false);
            Activity activity = getActivity();
            Intent intent = new Intent(activity, PlaybackSettingsActivity.class);
            // The request travels as an extra; the settings screen's result returns to
            // onActivityResult with CHANGE_PLAYBACK_SETTINGS_REQUEST_CODE.
            intent.putExtra("extra_change_request", changeRequest);
            Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle();
            startActivityForResult(intent, CHANGE_PLAYBACK_SETTINGS_REQUEST_CODE, bundle);
        }
    }

    /**
     * Optimistic toggle: the toast and the flag change at once, without waiting for the server,
     * and addRemoveFavoriteCallback restores the flag if the request reports an error. The request
     * manager is told to invalidate the favorites list and this video's entry, so later reads
     * reflect the change.
     */
    private void addRemoveFavorite() {

        RequestManager requestManager = RequestManager.create(getActivity(), addRemoveFavoriteCallback);

        requestManager.invalidateByTypeAfter(DataType.FAVORITES_MOVIES);
        requestManager.invalidateByValueAfter(DataType.VIDEO, new Pair<>("id", Integer.toString(mMetadataConfig.video.getId())));

        int videoId = mMetadataConfig.video.getId();
        if (favorite) {
            requestManager.removeFromFavorites(videoId);
            showFavoriteActionToast(R.string.toast_removed_from_favorite, R.drawable.ic_favorite_remove);
        } else {
            requestManager.addToFavorites(videoId);
            showFavoriteActionToast(R.string.toast_added_to_favorite, R.drawable.ic_favorite_add);
        }
        // Flipped after the request is chosen, so the flag holds the expected new state when
        // invalidateSecondaryActions redraws the button.
        favorite = !favorite;

        invalidateSecondaryActions();
    }

    private void showFavoriteActionToast(@StringRes int messageResId, @DrawableRes int iconResId) {
        ToastBuilder.create(getActivity())
                .setMessage(messageResId)
                .setIcon(iconResId)
                .small()
                .offsetY((int) getResources().getDimension(R.dimen.padding_double))
                .gravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                .durationShort()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        tickle();
        switch (requestCode) {
            case CHANGE_PLAYBACK_SETTINGS_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    Activity activity = getActivity();
                    if (activity instanceof PlayerActivity) {
                        ((PlayerActivity) activity).onPlaybackSettingsChanged(data);
                    }
                }
                break;
        }
    }

    private void addPlaybackControlsRow() {

        ControlButtonPresenterSelector presenterSelector = new ControlButtonPresenterSelector();

        // The metadata config is the row's item, and it is what DescriptionPresenter later
        // receives to bind the title and subtitle.
        mPlaybackControlsRow = new PlaybackControlsRow(mActivity.getMetadataConfig());
        mRowsAdapter.add(mPlaybackControlsRow);

        addPrimaryActions(presenterSelector);
        addSecondaryActions(presenterSelector);
    }

    /**
     * The play/pause button starts on its PAUSE icon, which matches playback already running;
     * clicks read this index to decide between play and pause. The skip actions are always created
     * disabled, so the click listener and the enable setters have objects to use. In series mode
     * they are replaced by new instances whose index follows episode availability, and only then
     * added to the adapter, giving the order previous, rewind, play/pause, fast-forward, next.
     */
    private void addPrimaryActions(ControlButtonPresenterSelector presenterSelector) {

        mPlayPauseAction = new PlaybackControlsRow.PlayPauseAction(getActivity());
        mPlayPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PAUSE);
        mPlayPauseAction.setIcon(mPlayPauseAction.getDrawable(PlaybackControlsRow.PlayPauseAction.PAUSE));
        mRewindAction = new PlaybackControlsRow.RewindAction(getActivity());
        mFastForwardAction = new PlaybackControlsRow.FastForwardAction(getActivity());
        // Skip actions are disabled by default (index 1 - disabled, index 0 - enabled).
        mSkipPreviousAction = new CustomSkipPreviousAction(getActivity());
        mSkipPreviousAction.setIndex(Constants.ACTION_INDEX_DISABLED);
        mSkipNextAction = new CustomSkipNextAction(getActivity());
        mSkipNextAction.setIndex(Constants.ACTION_INDEX_DISABLED);

        mPrimaryActionsAdapter = new ArrayObjectAdapter(presenterSelector);
        if (mMetadataConfig.isSeriesMode) {
            mSkipPreviousAction = new CustomSkipPreviousAction(getActivity());
            boolean previousAvailable = mMetadataConfig.isPreviousEpisodeAvailable();
            mSkipPreviousAction.setIndex(previousAvailable ? Constants.ACTION_INDEX_ENABLED : Constants.ACTION_INDEX_DISABLED);
            mPrimaryActionsAdapter.add(mSkipPreviousAction);
        }
        mPrimaryActionsAdapter.add(mRewindAction);
        mPrimaryActionsAdapter.add(mPlayPauseAction);
        mPrimaryActionsAdapter.add(mFastForwardAction);
        if (mMetadataConfig.isSeriesMode) {
            mSkipNextAction = new CustomSkipNextAction(getActivity());
            boolean nextAvailable = mMetadataConfig.isNextEpisodeAvailable();
            mSkipNextAction.setIndex(nextAvailable ? Constants.ACTION_INDEX_ENABLED : Constants.ACTION_INDEX_DISABLED);
            mPrimaryActionsAdapter.add(mSkipNextAction);
        }
        mPlaybackControlsRow.setPrimaryActionsAdapter(mPrimaryActionsAdapter);
    }

    /**
     * Buttons are added in the order favorite (when shown), audio, subtitles, bitrate: four or
     * three items, the count invalidateSecondaryActions and disableSecondaryActions redraw. The
     * three settings buttons start disabled until invalidateSecondaryActions checks them.
     */
    private void addSecondaryActions(ControlButtonPresenterSelector presenterSelector) {

        Context context = getActivity();

        mSecondaryActionsAdapter = new ArrayObjectAdapter(presenterSelector);
        if (hasFavoriteButton()) {
            addRemoveFavoriteAction = new AddRemoveFavoriteAction(context);
            addRemoveFavoriteAction.setIndex(favorite ? Constants.ACTION_INDEX_REMOVE : Constants.ACTION_INDEX_ADD);
            mSecondaryActionsAdapter.add(addRemoveFavoriteAction);
        }
        mSelectAudioTrackAction = new SelectAudioTrackAction(context);
        mSelectAudioTrackAction.setIndex(Constants.ACTION_INDEX_DISABLED);
        mSecondaryActionsAdapter.add(mSelectAudioTrackAction);
        mSelectSubtitlesAction = new SelectSubtitlesAction(context);
        mSelectSubtitlesAction.setIndex(Constants.ACTION_INDEX_DISABLED);
        mSecondaryActionsAdapter.add(mSelectSubtitlesAction);
        mSelectBitrateAction = new SelectBitrateAction(context);
        mSelectBitrateAction.setIndex(Constants.ACTION_INDEX_DISABLED);
        mSecondaryActionsAdapter.add(mSelectBitrateAction);
        mPlaybackControlsRow.setSecondaryActionsAdapter(mSecondaryActionsAdapter);

    }

    /**
     * The favorite button needs a logged-in user and a video loaded with full data.
     */
    private boolean hasFavoriteButton() {
        return UserSession.isLoggedIn() && mMetadataConfig.video != null && mMetadataConfig.video.hasFullData();
    }

    /**
     * Enables each settings button exactly when its helper returns a non-null request, the same
     * test changePlaybackSettings uses before opening the settings screen. It then redraws the
     * whole secondary adapter. With the favorite button, indexOf returns 0 and the range is (0,
     * 4). Without it, indexOf returns -1, which is clamped to 0, and the range is (0, 3).
     */
    void invalidateSecondaryActions() {
        PlaybackConfig playbackConfig = mActivity.getPlaybackConfig();
        VideoPlayer player = mActivity.getVideoPlayer();

        mSelectBitrateAction.setIndex(PlaybackSettingsHelper.changeBitrate(player, playbackConfig) != null ? Constants.ACTION_INDEX_ENABLED : Constants.ACTION_INDEX_DISABLED);
        mSelectAudioTrackAction.setIndex(PlaybackSettingsHelper.changeAudioTrack(playbackConfig) != null ? Constants.ACTION_INDEX_ENABLED : Constants.ACTION_INDEX_DISABLED);
        mSelectSubtitlesAction.setIndex(PlaybackSettingsHelper.changeSubtitles(player, playbackConfig) != null ? Constants.ACTION_INDEX_ENABLED : Constants.ACTION_INDEX_DISABLED);
        if (hasFavoriteButton()) {
            addRemoveFavoriteAction.setIndex(favorite ? Constants.ACTION_INDEX_REMOVE : Constants.ACTION_INDEX_ADD);
        }

        int index = mSecondaryActionsAdapter.indexOf(addRemoveFavoriteAction);
        if (index < 0) index = 0;
        mSecondaryActionsAdapter.notifyArrayItemRangeChanged(index, hasFavoriteButton() ? 4 : 3);
    }

    private void addSeasonRow(Season season) {
        // Episode cards from this row are handled by ItemViewClickedListener, which switches
        // playback to the episode.
        HeaderItem header = new HeaderItem(0, season.getTitle());
        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new EpisodeCardPresenter(getActivity()));
        listRowAdapter.addAll(0, season.getEpisodes());
        ListRow listRow = new ListRow(header, listRowAdapter);
        mRowsAdapter.add(listRow);
    }


    private void addRelatedRow(List<Video> related) {
        // Video cards from this row open the details screen, anchored on the clicked card.
        HeaderItem header = new HeaderItem(0, getString(R.string.title_related));
        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new VideoCardPresenter(getActivity()));
        listRowAdapter.addAll(0, related);
        ListRow listRow = new ListRow(header, listRowAdapter);
        mRowsAdapter.add(listRow);
    }

    /**
     * Restores the favorite flag and its button to their state before the failed request. A null
     * action is ignored.
     */
    private final RequestCallback addRemoveFavoriteCallback = new RequestCallback() {
        @Override
        public void onError(DataType action, int code, String message) {
            // Any other action value leaves the flag as it is but still redraws the buttons. The
            // mActivity check skips that redraw after onDetach, because invalidateSecondaryActions
            // reads the activity's player and config.
            if (action == null) return;
            switch (action) {
                case FAVORITE_ADD:
                    favorite = false;
                    break;
                case FAVORITE_REMOVE:
                    favorite = true;
                    break;
            }
            if (mActivity != null) invalidateSecondaryActions();
        }
    };

    /**
     * Actions are matched by id. Skip and settings buttons act only while their index is ENABLED,
     * so clicks on disabled buttons do nothing. An index of PLAY means the button shows play, that
     * is, playback is paused, so the click requests play. The icon itself is flipped later by
     * MediaControllerCallback when the new state arrives.
     */
    private final OnActionClickedListener onActionClickedListener = new OnActionClickedListener() {
        @Override
        public void onActionClicked(Action action) {
            if (action.getId() == mPlayPauseAction.getId()) {
                boolean play = mPlayPauseAction.getIndex() == PlaybackControlsRow.PlayPauseAction.PLAY;
                togglePlayback(play);
            } else if (action.getId() == mFastForwardAction.getId()) {
                fastForward();
            } else if (action.getId() == mRewindAction.getId()) {
                rewind();
            } else if (mSkipPreviousAction != null && action.getId() == mSkipPreviousAction.getId()
                    && mSkipPreviousAction.getIndex() == Constants.ACTION_INDEX_ENABLED) {
                previousEpisode();
            } else if (mSkipNextAction != null && action.getId() == mSkipNextAction.getId()
                    && mSkipNextAction.getIndex() == Constants.ACTION_INDEX_ENABLED) {
                nextEpisode();
            } else if (action.getId() == mSelectBitrateAction.getId()
                    && mSelectBitrateAction.getIndex() == Constants.ACTION_INDEX_ENABLED) {
                changePlaybackSettings(PlaybackSettingsHelper.CHANGE_BITRATE);
            } else if (action.getId() == mSelectAudioTrackAction.getId()
                    && mSelectAudioTrackAction.getIndex() == Constants.ACTION_INDEX_ENABLED) {
                changePlaybackSettings(PlaybackSettingsHelper.CHANGE_AUDIOTRACK);
            } else if (action.getId() == mSelectSubtitlesAction.getId()
                    && mSelectSubtitlesAction.getIndex() == Constants.ACTION_INDEX_ENABLED) {
                changePlaybackSettings(PlaybackSettingsHelper.CHANGE_SUBTITLES);
            } else if (addRemoveFavoriteAction != null && action.getId() == addRemoveFavoriteAction.getId()) {
                addRemoveFavorite();
            }
            // Redraws the clicked multi-state button. For actions outside the primary adapter,
            // notifyPrimaryActionChanged finds no index and does nothing.
            if (action instanceof PlaybackControlsRow.MultiAction) {
                notifyPrimaryActionChanged(action);
            }
        }
    };

    /**
     * true requests play and false requests pause, both through the controller's transport
     * controls.
     */
    public void togglePlayback(boolean playPause) {
        if (playPause) {
            mMediaController.getTransportControls().play();
        } else {
            mMediaController.getTransportControls().pause();
        }
    }

    private void notifyPrimaryActionChanged(Action action) {
        final ArrayObjectAdapter adapter = mPrimaryActionsAdapter;
        // Secondary actions, and skip actions outside series mode, are not in this adapter;
        // indexOf returns -1 for them and no redraw happens.
        if (adapter.indexOf(action) >= 0) {
            adapter.notifyArrayItemRangeChanged(adapter.indexOf(action), 1);
        }
    }

    private void setPreviousEpisodeActionEnabled(boolean enabled) {
        mSkipPreviousAction.setIndex(enabled ? Constants.ACTION_INDEX_ENABLED : Constants.ACTION_INDEX_DISABLED);
        notifyPrimaryActionChanged(mSkipPreviousAction);
    }

    private void setNextEpisodeActionEnabled(boolean enabled) {
        mSkipNextAction.setIndex(enabled ? Constants.ACTION_INDEX_ENABLED : Constants.ACTION_INDEX_DISABLED);
        notifyPrimaryActionChanged(mSkipNextAction);
    }

    private class DescriptionPresenter extends AbstractDetailsDescriptionPresenter {

        @Override
        protected void onBindDescription(ViewHolder viewHolder, Object item) {
            // The item is the MetadataConfig given to the PlaybackControlsRow constructor in
            // addPlaybackControlsRow.
            MetadataConfig metadataConfig = (MetadataConfig) item;

            viewHolder.getTitle().setText(metadataConfig.getTitle(getActivity()));
            viewHolder.getSubtitle().setText(metadataConfig.getSubtitle());
        }
    }

    private class MediaControllerCallback extends MediaController.Callback {

        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackState state) {
            // Only PLAYING and PAUSED change the overlay; other states are ignored. A repeated
            // PLAYING callback adds a second position message, but updateCurrentPosition removes
            // pending ones before rescheduling, so one loop remains.
            if (state.getState() == PlaybackState.STATE_PLAYING) {
                if (!isLive() && !mIsSeekingStarted) {
                    mHandler.sendEmptyMessage(MSG_UPDATE_POSITION);
                }
                setFadingEnabled(true);
                mPlayPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PAUSE);
                notifyPrimaryActionChanged(mPlayPauseAction);
            } else if (state.getState() == PlaybackState.STATE_PAUSED) {
                mHandler.removeMessages(MSG_UPDATE_POSITION);
                mPlayPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PLAY);
                notifyPrimaryActionChanged(mPlayPauseAction);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            // A new item has arrived: the skip buttons follow its neighbours in series mode, and
            // the progress restarts at 0.
            MetadataConfig metadataConfig = mActivity.getMetadataConfig();
            if (metadataConfig.isSeriesMode) {
                setPreviousEpisodeActionEnabled(metadataConfig.isPreviousEpisodeAvailable());
                setNextEpisodeActionEnabled(metadataConfig.isNextEpisodeAvailable());
            }

            mPlaybackControlsRow.setCurrentTime(0);
            mPlaybackControlsRow.setBufferedProgress(0);

            // The duration in milliseconds is cast to int below. Live content gets a total of 0,
            // which also makes fastForward and emulateFastForward return without moving.
            long totalTime = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
            if (isLive()) {
                mPlaybackControlsRow.setTotalTime(0);

            } else {
                mPlaybackControlsRow.setTotalTime((int) totalTime);
            }

            // Index 0 is the controls row, so this redraws its times and description.
            mRowsAdapter.notifyArrayItemRangeChanged(0, 1);
        }
    }

    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Any other focused item, such as a card in the list row, resets the mode, so the
            // center key no longer seeks.
            if (item instanceof PlaybackControlsRow.FastForwardAction) {
                onFastForwardSelected();
            } else if (item instanceof PlaybackControlsRow.RewindAction) {
                onRewindSelected();
            } else {
                onSeekingUnselected();
            }
        }
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof Video) {
                // Video cards are expected to be ImageCardViewEx views; their card parent serves
                // as the anchor view for opening the details screen.
                View anchor = ((ImageCardViewEx) itemViewHolder.view).getCardParent();
                openVideoDetails((Video) item, anchor);
            } else if (item instanceof Episode) {
                switchToEpisode((Episode) item);
            }
        }
    }

    private void onSeekingUnselected() {
        mSeekingMode = SEEKING_MODE_NONE;
    }

    private void onRewindSelected() {
        mSeekingMode = SEEKING_MODE_REWIND;
    }

    private void onFastForwardSelected() {
        mSeekingMode = SEEKING_MODE_FAST_FORWARD;
    }

    private void openVideoDetails(Video video, View anchor) {
        VideoDetailsActivity.show(getActivity(), video, anchor);
    }

    private void switchToEpisode(Episode episode) {
        // Clicking the episode already playing is ignored, so playback does not restart; otherwise
        // the episode id is sent as the media id string.
        if (episode.getId() != mActivity.getMetadataConfig().getId()) {
            mMediaController.getTransportControls().playFromMediaId(Integer.toString(episode.getId()), null);
        }
    }

    private boolean isLive() {
        // Returns false until the activity has a playback config, so early calls treat content as
        // on-demand.
        return mActivity.getPlaybackConfig() != null && mActivity.getPlaybackConfig().isLive();
    }

    /**
     * The weak reference lets a queued delayed message outlive the fragment without keeping it in
     * memory; messages that arrive after it is collected are dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<PlayerOverlayFragment> mFragment;

        private MessageHandler(PlayerOverlayFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerOverlayFragment playerOverlayFragment = mFragment.get();
            if (playerOverlayFragment != null) {
                switch (msg.what) {
                    case MSG_UPDATE_POSITION:
                        playerOverlayFragment.updateCurrentPosition();
                        break;
                    case MSG_UPDATE_BUFFERED:
                        playerOverlayFragment.updateBufferedPosition();
                        break;
                    case MSG_SEEK_FF:
                        playerOverlayFragment.emulateFastForward();
                        break;
                    case MSG_SEEK_RW:
                        playerOverlayFragment.emulateRewind();
                        break;
                }
            }
        }
    }

    private void emulateRewind() {

        // Moves only the marker, not the player, and reschedules every 30 ms until stopSeeking
        // removes the message. It clamps at 0: from 5000 ms the step gives -5000, which becomes 0,
        // and the loop keeps running at 0.
        int currentTime = mPlaybackControlsRow.getCurrentTime();
        int newCurrentTime = (int) (currentTime - CONTINUOUS_SEEK_STEP_IN_MILLIS);

        newCurrentTime = newCurrentTime < 0 ? 0 : newCurrentTime;
        mPlaybackControlsRow.setCurrentTime(newCurrentTime);
        mHandler.sendEmptyMessageDelayed(MSG_SEEK_RW, CONTINUOUS_SEEK_UPDATE_INTERVAL_IN_MILLIS);

    }

    private void emulateFastForward() {
        int totalTime = mPlaybackControlsRow.getTotalTime();
        // With no known total (live content or no metadata yet) the loop ends at once, because
        // nothing is rescheduled.
        if (totalTime == 0) return;

        int currentTime = mPlaybackControlsRow.getCurrentTime();
        int newCurrentTime = (int) (currentTime + CONTINUOUS_SEEK_STEP_IN_MILLIS);

        // The marker is clamped to the end: with a total of 60000 and a current time of 55000, the
        // step gives 65000, which becomes 60000.
        newCurrentTime = newCurrentTime > totalTime ? totalTime : newCurrentTime;
        mPlaybackControlsRow.setCurrentTime(newCurrentTime);
        mHandler.sendEmptyMessageDelayed(MSG_SEEK_FF, CONTINUOUS_SEEK_UPDATE_INTERVAL_IN_MILLIS);
    }

    private void updateCurrentPosition() {
        // After onDetach mActivity is null and the loop ends without rescheduling.
        if (mActivity == null) {
            return;
        }
        long currentPosition = mActivity.getCurrentPosition();
        long duration = mActivity.getDuration();
        mPlaybackControlsRow.setCurrentTime((int) currentPosition);
        // Keep the UI Progress bar in sync with the playback position.
        if (duration == -1 || currentPosition < duration) {
            mHandler.removeMessages(MSG_UPDATE_POSITION);
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_POSITION, POSITION_UPDATE_INTERVAL_IN_MILLIS);
        }
    }

    private void updateBufferedPosition() {
        if (mActivity == null) {
            return;
        }
        long bufferedPosition = mActivity.getBufferedPosition();
        mPlaybackControlsRow.setBufferedProgress((int) bufferedPosition);
        // Keep the UI Progress bar in sync with the buffered position.
        mHandler.removeMessages(MSG_UPDATE_BUFFERED);
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_BUFFERED, POSITION_UPDATE_INTERVAL_IN_MILLIS);
    }

    /**
     * A single 10-second step: the marker moves at once and the player is asked to seek to the
     * same point. With a total of 60000 and a current time of 53000, the step gives 63000, which
     * is clamped to 60000. A total of 0 does nothing.
     */
    private void fastForward() {
        int totalTime = mPlaybackControlsRow.getTotalTime();
        if (totalTime == 0) return;

        int currentTime = mPlaybackControlsRow.getCurrentTime();
        int newCurrentTime = (int) (currentTime + DISCRETE_SEEK_STEP_IN_MILLIS);

        newCurrentTime = newCurrentTime > totalTime ? totalTime : newCurrentTime;

        mPlaybackControlsRow.setCurrentTime(newCurrentTime);
        mMediaController.getTransportControls().seekTo(newCurrentTime);
    }

    private void rewind() {
        int currentTime = mPlaybackControlsRow.getCurrentTime();
        // With a current time of 4000 the step gives -6000, which is clamped to 0.
        int newCurrentTime = (int) (currentTime - DISCRETE_SEEK_STEP_IN_MILLIS);

        newCurrentTime = newCurrentTime < 0 ? 0 : newCurrentTime;

        mPlaybackControlsRow.setCurrentTime(newCurrentTime);
        mMediaController.getTransportControls().seekTo(newCurrentTime);
    }

    private void seekTo(int destinationMs) {
        mMediaController.getTransportControls().seekTo(destinationMs);
    }

    private void previousEpisode() {
        // The settings buttons are disabled before skipping, because the options of the current
        // item may not apply to the next one; they stay disabled until invalidateSecondaryActions
        // runs again.
        this.disableSecondaryActions();
        mMediaController.getTransportControls().skipToPrevious();
    }

    private void nextEpisode() {
        this.disableSecondaryActions();
        mMediaController.getTransportControls().skipToNext();
    }

    private void disableSecondaryActions() {
        mSelectBitrateAction.setIndex(Constants.ACTION_INDEX_DISABLED);
        mSelectAudioTrackAction.setIndex(Constants.ACTION_INDEX_DISABLED);
        mSelectSubtitlesAction.setIndex(Constants.ACTION_INDEX_DISABLED);

        // The favorite button keeps its index here, but the redraw covers the same range that
        // invalidateSecondaryActions uses.
        int index = mSecondaryActionsAdapter.indexOf(addRemoveFavoriteAction);
        if (index < 0) index = 0;
        mSecondaryActionsAdapter.notifyArrayItemRangeChanged(index, hasFavoriteButton() ? 4 : 3);
    }
}

/*
 * Runs the Leanback overlay for live TV playback, made of a controls row with previous, play/pause
 * and next buttons plus a favorite toggle for logged-in users, then a favorites row and channel
 * rows grouped by genre. Button and card clicks become MediaController transport commands. The
 * controller callback feeds playback state and channel changes back into the buttons and the
 * description. The description shows the channel and its current EPG program from ScheduleCache;
 * when the cache has none, a schedule loader is started and its completion rebinds the
 * description. onAttach must set the activity and controller before onCreate builds the rows.
 */
package net.obretro.tv.player;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import androidx.leanback.app.CustomPlaybackOverlayFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.model.TvChannel;
import net.obretro.model.epg.EpgProgram;
import net.obretro.player.loader.DefaultTodayScheduleLoader;
import net.obretro.player.loader.TodayScheduleLoader;
import net.obretro.player.tv.fake.FakeTodayScheduleLoader;
import net.obretro.player.utils.ExpiringTvProgram;
import net.obretro.player.utils.ScheduleCache;
import net.obretro.tv.AppConfig;
import net.obretro.tv.R;
import net.obretro.tv.UserSession;
import net.obretro.tv.presenters.BaseVideoDetailsPresenter;
import net.obretro.tv.presenters.TvChannelDetailsPresenter;
import net.obretro.tv.presenters.TvChannelPresenter;
import net.obretro.tv.utils.AddRemoveFavoriteAction;
import net.obretro.tv.utils.Constants;
import net.obretro.tv.utils.CustomSkipNextAction;
import net.obretro.tv.utils.CustomSkipPreviousAction;
import net.obretro.tv.utils.ToastBuilder;

public class TvPlayerOverlayFragment extends CustomPlaybackOverlayFragment
        implements TodayScheduleLoader.TodayScheduleLoaderListener {

    /**
     * How long the overlay stays visible before it fades, in milliseconds; fading itself is
     * enabled only once playback reaches the playing state.
     */
    private static final int CUSTOM_SHOW_TIME_IN_MILLIS = 4000;

    /**
     * Favorite state of the channel now playing, as the toggle shows it; flipped right away on a
     * click and reverted by addRemoveFavoriteCallback if the request fails.
     */
    private boolean favorite;
    /**
     * Favorites shown in the favorites row. It stays null until addChannelRows first runs and is
     * then kept for the session, so local additions and removals outlive channel switches.
     */
    private List<TvChannel> favoriteChannels;

    private TvPlayerActivity mActivity;
    private PlaybackControlsRow mPlaybackControlsRow;
    private ArrayObjectAdapter mRowsAdapter;
    private ArrayObjectAdapter mPrimaryActionsAdapter;
    private ArrayObjectAdapter secondaryActionsAdapter;
    private PlaybackControlsRow.PlayPauseAction mPlayPauseAction;
    private CustomSkipNextAction mSkipNextAction;
    private CustomSkipPreviousAction mSkipPreviousAction;
    private AddRemoveFavoriteAction addRemoveFavoriteAction;

    private MediaController mMediaController;
    private MediaController.Callback mMediaControllerCallback = new MediaControllerCallback();
    /**
     * The favorites ListRow currently in mRowsAdapter, or null when no favorites row is shown.
     */
    private Row favoritesRow;

    private DateFormat mProgramDateFormat;
    /**
     * Loader for the schedule being fetched, kept so repeated description binds for one channel
     * don't start duplicate loads; null when no load is running.
     */
    private TodayScheduleLoader mTodayScheduleLoader;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The pattern comes from resources and uses the default locale; DescriptionPresenter uses
        // this format for the program time range.
        String dateFormatPattern = getString(R.string.tv_program_date_format_pattern);
        mProgramDateFormat = new SimpleDateFormat(dateFormatPattern, Locale.getDefault());

        mActivity = (TvPlayerActivity) activity;
        // The callback is registered only if the activity already has a controller; without one,
        // play/pause icons and channel changes won't reach this overlay.
        mMediaController = getActivity().getMediaController();
        if (mMediaController != null) {
            mMediaController.registerCallback(mMediaControllerCallback);
        }
    }

    @Override
    public void onDetach() {
        // Unregisters the callback and drops any running schedule load. mActivity is cleared last,
        // so delayed row building, schedule results and description binds that arrive later return
        // early.
        super.onDetach();
        if (mMediaController != null) {
            mMediaController.unregisterCallback(mMediaControllerCallback);
        }
        if (mTodayScheduleLoader != null) {
            mTodayScheduleLoader.clean();
            mTodayScheduleLoader = null;
        }
        mActivity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setShowTime(CUSTOM_SHOW_TIME_IN_MILLIS);
        setBackgroundType(BG_LIGHT);
        // Fading starts disabled so the overlay stays up until MediaControllerCallback sees
        // STATE_PLAYING.
        setFadingEnabled(false);

        // setupRows is skipped when no activity is attached, because it needs the channel config
        // to build the controls row.
        if (mActivity != null) {
            favorite = mActivity.getTvConfig().getChannel().isFavorite();
            setupRows();
        }

        setOnItemViewClickedListener(new ItemViewClickedListener());
        setFadeCompleteListener(mOnFadeCompleteListener);
    }

    private void setupRows() {
        // Maps the controls row and the channel rows to their own presenters, so one rows adapter
        // can hold both kinds of row.
        ClassPresenterSelector ps = new ClassPresenterSelector();

        PlaybackControlsRowPresenter playbackControlsRowPresenter =
                new PlaybackControlsRowPresenter(new DescriptionPresenter()) {
            @Override
            protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
                super.onBindRowViewHolder(holder, item);
                PlaybackControlsRowPresenter.ViewHolder vh =
                        (PlaybackControlsRowPresenter.ViewHolder) holder;
                if (vh.view != null) {
                    // hide current time TextView from predefined library layout
                    View currentTimeText = vh.view.findViewById(R.id.current_time);
                    if (currentTimeText != null) {
                        currentTimeText.setVisibility(View.GONE);
                    }
                }
            }
        };
        final int progressColor = getResources().getColor(R.color.accent);
        playbackControlsRowPresenter.setProgressColor(progressColor);
        final int backgroundColor = getResources().getColor(R.color.background_secondary);
        playbackControlsRowPresenter.setBackgroundColor(backgroundColor);
        playbackControlsRowPresenter.setOnActionClickedListener(onActionClickedListener);
        playbackControlsRowPresenter.setSecondaryActionsHidden(false);

        // The controls row is added first, so it sits at position 0, which invalidateDescription
        // and the favorites row insertion at index 1 depend on.
        ps.addClassPresenter(PlaybackControlsRow.class, playbackControlsRowPresenter);
        ps.addClassPresenter(ListRow.class, new ListRowPresenter());
        mRowsAdapter = new ArrayObjectAdapter(ps);

        addPlaybackControlsRow();

        setAdapter(mRowsAdapter);

        // channel rows are added after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                addChannelRows();
            }
        }, 500);
    }

    private void addPlaybackControlsRow() {
        ControlButtonPresenterSelector presenterSelector = new ControlButtonPresenterSelector();

        if (mActivity != null) {
            // The row's item is the channel config, which DescriptionPresenter ignores in favor of
            // mActivity's current channel.
            mPlaybackControlsRow = new PlaybackControlsRow(mActivity.getTvConfig());
            mRowsAdapter.add(mPlaybackControlsRow);
        }

        addPrimaryActions(presenterSelector);
        // The favorite toggle and its secondary adapter exist only if the user is logged in when
        // the rows are built.
        if (hasFavoriteButton()) {
            addSecondaryActions(presenterSelector);
        }
    }

    private void addPrimaryActions(ControlButtonPresenterSelector presenterSelector) {
        mPlayPauseAction = new PlaybackControlsRow.PlayPauseAction(getActivity());
        // PAUSE index means the button shows pause, because playback is expected to be running
        // when the overlay opens.
        mPlayPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PAUSE);
        mPlayPauseAction.setIcon(mPlayPauseAction.getDrawable(mPlayPauseAction.getIndex()));
        mSkipPreviousAction = new CustomSkipPreviousAction(getActivity());
        mSkipPreviousAction.setIndex(Constants.ACTION_INDEX_DISABLED);
        mSkipNextAction = new CustomSkipNextAction(getActivity());
        mSkipNextAction.setIndex(Constants.ACTION_INDEX_DISABLED);

        mPrimaryActionsAdapter = new ArrayObjectAdapter(presenterSelector);
        mSkipPreviousAction = new CustomSkipPreviousAction(getActivity());
        mSkipPreviousAction.setIndex(Constants.ACTION_INDEX_ENABLED);
        // Adapter order is previous, play/pause, next, which sets their left-to-right order on
        // screen.
        mPrimaryActionsAdapter.add(mSkipPreviousAction);
        mPrimaryActionsAdapter.add(mPlayPauseAction);
        mSkipNextAction = new CustomSkipNextAction(getActivity());
        mSkipNextAction.setIndex(Constants.ACTION_INDEX_ENABLED);
        mPrimaryActionsAdapter.add(mSkipNextAction);

        mPlaybackControlsRow.setPrimaryActionsAdapter(mPrimaryActionsAdapter);
    }

    private void addSecondaryActions(PresenterSelector presenterSelector) {
        Context context = getActivity();
        secondaryActionsAdapter = new ArrayObjectAdapter(presenterSelector);

        addRemoveFavoriteAction = new AddRemoveFavoriteAction(context);
        // ACTION_INDEX_REMOVE is shown for a favorite channel and ACTION_INDEX_ADD otherwise;
        // invalidateSecondaryActions uses the same rule.
        addRemoveFavoriteAction.setIndex(favorite ? Constants.ACTION_INDEX_REMOVE : Constants.ACTION_INDEX_ADD);
        secondaryActionsAdapter.add(addRemoveFavoriteAction);

        mPlaybackControlsRow.setSecondaryActionsAdapter(secondaryActionsAdapter);
    }

    private void addRemoveFavorite() {
        // The callback receives only failures, which it uses to undo the optimistic change made
        // below.
        RequestManager requestManager = RequestManager.create(getActivity(), addRemoveFavoriteCallback);
        requestManager.invalidateByTypeAfter(DataType.FAVORITES_TV);

        if (mActivity == null) {
            return;
        }

        int channelId = mActivity.getTvConfig().getChannelId();
        TvChannel channel = mActivity.getTvConfig().getChannel();

        // The list and row are updated before the request is sent. addRemoveFavoriteCallback
        // reverts them if the request fails. The list is null until the channel rows are built.
        if (favorite) {
            if (favoriteChannels != null) favoriteChannels.remove(channel);
            updateFavoritesRow();
            requestManager.removeTvFromFavorites(channelId);
            showFavoriteActionToast(R.string.toast_tv_removed_from_favorite, R.drawable.ic_favorite_remove);
        } else {
            if (favoriteChannels != null) favoriteChannels.add(0, channel);
            updateFavoritesRow();
            requestManager.addTvToFavorites(channelId);
            showFavoriteActionToast(R.string.toast_tv_added_to_favorite, R.drawable.ic_favorite_add);
        }

        // The flag is flipped after the request is sent, so favorite holds the old state while the
        // add or remove branch is chosen.
        favorite = !favorite;
        invalidateSecondaryActions();
    }

    private void showFavoriteActionToast(@StringRes int resId, @DrawableRes int drawable) {
        ToastBuilder.create(getActivity())
                .setMessage(resId)
                .setIcon(drawable)
                .small()
                .offsetY(getResources().getDimensionPixelSize(R.dimen.padding))
                .gravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                .durationShort()
                .show();
    }

    /**
     * Resets the toggle icon from favorite and rebinds only that one item in the secondary
     * adapter; nothing happens when the user is logged out.
     */
    void invalidateSecondaryActions() {
        if (hasFavoriteButton()) {
            addRemoveFavoriteAction.setIndex(favorite ? Constants.ACTION_INDEX_REMOVE : Constants.ACTION_INDEX_ADD);
            int itemIndex = secondaryActionsAdapter.indexOf(addRemoveFavoriteAction);
            secondaryActionsAdapter.notifyArrayItemRangeChanged(itemIndex, 1);
        }
    }

    private boolean hasFavoriteButton() {
        return UserSession.isLoggedIn();
    }

    /**
     * Groups channels by their first genre id in a LinkedHashMap, so rows follow the order genres
     * first appear in. For channels A (genre 3), B (none), C (genre 1), D (genre 3), the rows are
     * genre 3 [A, D], genre 1 [C], then an untitled row [B].
     */
    private void addChannelRows() {
        if (mActivity == null || AppConfig.getConfiguration() == null) return;
        List<TvChannel> source = mActivity.getTvConfig().getChannels();
        Map<Integer, List<TvChannel>> groupedChannels = new LinkedHashMap<>();

        boolean needToFillFavorite = false;
        // Favorites come from each channel's own flag only on the first build; later calls keep
        // the session list, which already holds the user's toggles.
        if (favoriteChannels == null) {
            needToFillFavorite = true;
            favoriteChannels = new ArrayList<>();
        }

        List<TvChannel> withoutGenreChannels = new ArrayList<>();
        for (int i = 0; i < source.size(); i++) {
            TvChannel channel = source.get(i);
            if (!channel.hasGenre()) {
                withoutGenreChannels.add(channel);
            } else {
                int genreId = channel.getGenreIds()[0];

                List<TvChannel> genreChannels;
                if (groupedChannels.containsKey(genreId)) {
                    genreChannels = groupedChannels.get(genreId);
                } else {
                    genreChannels = new ArrayList<>();
                    groupedChannels.put(genreId, genreChannels);
                }
                genreChannels.add(channel);
            }
            if (channel.isFavorite() && needToFillFavorite) {
                favoriteChannels.add(channel);
            }
        }

        // The favorites row is placed before any genre row is appended, so it lands at index 1
        // just below the controls row.
        updateFavoritesRow();

        for (Map.Entry<Integer, List<TvChannel>> entry : groupedChannels.entrySet()) {
            int genreId = entry.getKey();
            List<TvChannel> genreChannels = entry.getValue();

            // The genre title is looked up in the app configuration, checked for null at the top,
            // for each group.
            String genreTitle = AppConfig.getConfiguration().findGenre(genreId);
            addChannelGenreRow(genreTitle, genreChannels);
        }

        if (!withoutGenreChannels.isEmpty()) {
            addChannelGenreRow(null, withoutGenreChannels);
        }
    }

    /**
     * Builds a new adapter from the whole list each time instead of patching the old one. When a
     * row already exists it is replaced in place; when there is none the index lookup gives -1 and
     * the row is inserted at index 1.
     */
    private void addFavoriteChannelsRow() {
        if (favoriteChannels != null) {
            Presenter presenter = new TvChannelPresenter(getActivity(), R.style.ContentlessCardViewStyle);
            ArrayObjectAdapter adapter = new ArrayObjectAdapter(presenter);
            adapter.addAll(0, favoriteChannels);
            int index = mRowsAdapter.indexOf(favoritesRow);
            favoritesRow = new ListRow(
                    new HeaderItem(0, getResources().getString(R.string.title_favorites)),
                    adapter
            );
            if (index > -1) {
                mRowsAdapter.replace(index, favoritesRow);
            } else {
                mRowsAdapter.add(1, favoritesRow);
            }
        }
    }

    private void removeFavoriteChannelsRow() {
        if (favoritesRow != null) {
            mRowsAdapter.remove(favoritesRow);
            favoritesRow = null;
        }
    }

    /**
     * Keeps the favorites row in step with favoriteChannels: shown when the list has entries,
     * removed when it is null or empty.
     */
    private void updateFavoritesRow() {
        if (favoriteChannels != null && !favoriteChannels.isEmpty()) {
            addFavoriteChannelsRow();
        } else {
            removeFavoriteChannelsRow();
        }
    }

    private void addChannelGenreRow(String genre, List<TvChannel> channels) {
        Presenter presenter = new TvChannelPresenter(getActivity(), R.style.ContentlessCardViewStyle);
        ArrayObjectAdapter adapter = new ArrayObjectAdapter(presenter);
        adapter.addAll(0, channels);
        // A null genre gives the untitled row used for channels with no genre.
        ListRow row = new ListRow(new HeaderItem(0, genre), adapter);
        mRowsAdapter.add(row);
    }

    /**
     * True sends play and false sends pause; without a controller the call does nothing, and the
     * icon changes only when the new playback state arrives.
     */
    public void togglePlayback(boolean playPause) {
        if (mMediaController != null) {
            if (playPause) {
                mMediaController.getTransportControls().play();
            } else {
                mMediaController.getTransportControls().pause();
            }
        }
    }

    private void notifyPrimaryActionChanged(Action action) {
        ArrayObjectAdapter adapter = mPrimaryActionsAdapter;
        // Actions not in the primary adapter, such as the favorite toggle, fail the index check
        // and are skipped.
        if (adapter.indexOf(action) >= 0) {
            adapter.notifyArrayItemRangeChanged(adapter.indexOf(action), 1);
        }
    }

    /**
     * Each time the overlay finishes fading in, the description is rebound so the current program
     * is fresh.
     */
    private final OnFadeCompleteListener mOnFadeCompleteListener = new OnFadeCompleteListener() {
        @Override
        public void onFadeInComplete() {
            invalidateDescription();
        }

        @Override
        public void onFadeOutComplete() {
        }
    };

    private final OnActionClickedListener onActionClickedListener = new OnActionClickedListener() {
        @Override
        public void onActionClicked(Action action) {
            // The play/pause index is the icon shown, so PLAY means playback is paused and a click
            // should resume it.
            if (action.getId() == mPlayPauseAction.getId()) {
                boolean play = (mPlayPauseAction.getIndex()
                        == PlaybackControlsRow.PlayPauseAction.PLAY);
                togglePlayback(play);
            } else if (mSkipPreviousAction != null
                    && action.getId() == mSkipPreviousAction.getId()
                    && mSkipPreviousAction.getIndex() == Constants.ACTION_INDEX_ENABLED) {
                previousChannel();
            } else if (mSkipNextAction != null && action.getId() == mSkipNextAction.getId()
                    && mSkipNextAction.getIndex() == Constants.ACTION_INDEX_ENABLED) {
                nextChannel();
            } else if (action.getId() == addRemoveFavoriteAction.getId()) {
                addRemoveFavorite();
            }
            // Multi-state actions are rebound so their new icon shows.
            if (action instanceof PlaybackControlsRow.MultiAction) {
                notifyPrimaryActionChanged(action);
            }
        }
    };

    private final RequestCallback addRemoveFavoriteCallback = new RequestCallback() {
        @Override
        public void onError(DataType dataType, int errorCode, String errorText) {
            // Only the two favorite request types are handled. A failed add clears the flag and
            // takes the channel out of the list; a failed remove sets the flag and puts the
            // channel back at the end of the list. The activity falls back to getActivity() when
            // mActivity has been cleared.
            if (dataType != null) {
                TvPlayerActivity activity = mActivity;
                if (activity == null && getActivity() instanceof TvPlayerActivity) {
                    activity = (TvPlayerActivity) getActivity();
                }
                if (activity == null || activity.getTvConfig() == null) {
                    return;
                }
                TvChannel channel = activity.getTvConfig().getChannel();
                switch (dataType) {
                    case FAVORITES_TV_ADD:
                        favorite = false;
                        if (favoriteChannels != null && favoriteChannels.contains(channel)) {
                            favoriteChannels.remove(channel);
                        }
                        updateFavoritesRow();
                        break;
                    case FAVORITES_TV_REMOVE:
                        favorite = true;
                        if (favoriteChannels != null && !favoriteChannels.contains(channel)) {
                            favoriteChannels.add(channel);
                        }
                        updateFavoritesRow();
                }
                invalidateSecondaryActions();
            }
        }
    };

    /**
     * Clicking the channel already playing does nothing; otherwise the channel id, as a string,
     * becomes the media id handed to the player.
     */
    private void switchToChannel(TvChannel tvChannel) {
        if (mActivity == null
                || tvChannel.getId() == mActivity.getTvConfig().getChannelId()
                || mMediaController == null) {
            return;
        }
        String mediaId = Integer.toString(tvChannel.getId());
        mMediaController.getTransportControls().playFromMediaId(mediaId, null);
    }

    private void previousChannel() {
        if (mMediaController != null) {
            mMediaController.getTransportControls().skipToPrevious();
        }
    }

    private void nextChannel() {
        if (mMediaController != null) {
            mMediaController.getTransportControls().skipToNext();
        }
    }

    /**
     * Returns the cached program only if it is valid and not a gap. On a cache miss it starts a
     * schedule load and returns null, unless the channel is VOD and its stream is still loading;
     * the load's result later rebinds the description.
     */
    private EpgProgram getCurrentProgram(TvChannel channel, ExpiringTvProgram program) {
        if (mActivity == null) {
            return null;
        }

        if (program == null) {
            boolean loadSchedule = !channel.isVod() || !mActivity.isLoadingStream();
            if (loadSchedule) {
                loadCurrentSchedule(channel);
            }
        } else {
            EpgProgram epgProgram = program.getEpgProgram();
            if (epgProgram.isValid() && !epgProgram.isGap()) {
                return epgProgram;
            }
        }

        return null;
    }

    /**
     * Only channels with an external id are loaded. A running load for the same channel is left
     * alone; a load for another channel is cleaned up and replaced. The fake loader is used when
     * TvPlayerActivity's fake VOD flag is set.
     */
    private void loadCurrentSchedule(TvChannel channel) {
        if (channel.hasExternalId() && mActivity != null) {
            if (mTodayScheduleLoader == null || mTodayScheduleLoader.getChannel().getId()
                    != channel.getId()) {
                if (mTodayScheduleLoader != null) {
                    mTodayScheduleLoader.clean();
                }
                Context context = mActivity.getApplicationContext();
                mTodayScheduleLoader = TvPlayerActivity.IS_FAKE_VOD_CHANNELS_ENABLED
                        ? new FakeTodayScheduleLoader(context) : new DefaultTodayScheduleLoader(context);
                mTodayScheduleLoader.load(channel, this);
            }
        }
    }

    @Override
    public void onTodayScheduleLoaded(TvChannel channel) {
        // The loader is released whatever the outcome, so the next cache miss can start a new
        // load.
        if (mTodayScheduleLoader != null) {
            mTodayScheduleLoader.clean();
            mTodayScheduleLoader = null;
        }
        if (mActivity != null) {
            TvChannel tvChannel = mActivity.getTvConfig().getChannel();
            // Results for a channel that is no longer playing are ignored; the description is
            // rebound only when the cache now holds a usable program.
            if (channel.getId() == tvChannel.getId()) {
                ScheduleCache cache = ScheduleCache.getInstance();
                ExpiringTvProgram program = cache.getCurrentProgram(channel);
                if (program != null) {
                    EpgProgram epgProgram = program.getEpgProgram();
                    if (epgProgram.isValid() && !epgProgram.isGap()) {
                        invalidateDescription();
                    }
                }
            }
        }
    }

    @Override
    public void onTodayScheduleFailed(int errorCode) {
        if (mTodayScheduleLoader != null) {
            mTodayScheduleLoader.clean();
            mTodayScheduleLoader = null;
        }
    }

    /**
     * Posted to the view so the work runs on its message queue after the current pass. Notifying
     * position 0 rebinds the controls row and its description, and the selection goes back to that
     * row without animation.
     */
    void invalidateDescription() {
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    mRowsAdapter.notifyArrayItemRangeChanged(0, 1);
                    setSelectedPosition(0, false);
                }
            });
        }
    }

    private class DescriptionPresenter extends TvChannelDetailsPresenter {

        @Override
        protected void onBindDescription(BaseVideoDetailsPresenter.ViewHolder viewHolder,
                                         Object item) {
            // The row's bound item is ignored; the channel is read from the activity so the
            // description follows channel switches.
            if (mActivity == null) {
                return;
            }

            TvChannel channel = mActivity.getTvConfig().getChannel();

            ScheduleCache cache = ScheduleCache.getInstance();
            ExpiringTvProgram scheduleProgram = cache.getCurrentProgram(channel);
            EpgProgram epgProgram = getCurrentProgram(channel, scheduleProgram);

            String title = channel.getTitle();
            String subtitle;

            // Without a usable program the subtitle is the channel's first genre; with one it is
            // the formatted time, a » sign and the program title.
            if (epgProgram == null) {
                subtitle = TvChannelPresenter.getFirstGenre(channel, AppConfig.getConfiguration());
            } else {
                subtitle = epgProgram.getFormattedTime(mProgramDateFormat)
                        + " \u00bb " + epgProgram.getTitle();
            }

            viewHolder.getTitle().setText(title);
            viewHolder.getSubtitle().setText(subtitle);

            ImageView icon = ((TvChannelDetailsPresenter.TvDetailsHolder) viewHolder).getIcon();
            String imageUrl = mActivity.getTvConfig().getChannel().getImageUrl();
            // The channel logo is loaded with Glide into the holder's icon on each bind.
            Glide.with(getActivity()).load(imageUrl).into(icon);
        }
    }

    private class MediaControllerCallback extends MediaController.Callback {

        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackState state) {
            // Only playing and paused states change the UI; buffering, stopping and other states
            // keep the current icon and fading setting.
            if (state.getState() == PlaybackState.STATE_PLAYING) {
                setFadingEnabled(true);
                // While playing, the button shows pause and the overlay may fade; when paused, it
                // shows play and stays on screen.
                mPlayPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PAUSE);
                notifyPrimaryActionChanged(mPlayPauseAction);
            } else if (state.getState() == PlaybackState.STATE_PAUSED) {
                setFadingEnabled(false);
                mPlayPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PLAY);
                notifyPrimaryActionChanged(mPlayPauseAction);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            if (mActivity != null) {
                TvChannel channel = mActivity.getTvConfig().getChannel();
                // The local list holds the session's additions and removals, so the channel's own
                // flag counts only until the list is built.
                favorite = favoriteChannels != null
                        ? favoriteChannels.contains(channel)
                        : mActivity.getTvConfig().getChannel().isFavorite();
                // A new channel's metadata rebinds the description and resets the favorite toggle
                // for that channel.
                invalidateDescription();
                invalidateSecondaryActions();
            }
        }
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(
                Presenter.ViewHolder itemViewHolder,
                Object item,
                RowPresenter.ViewHolder rowViewHolder,
                Row row) {

            // Only channel cards react to clicks; any other item is ignored.
            if (item instanceof TvChannel) {
                switchToChannel((TvChannel) item);
            }
        }
    }

}

/*
 * Shows a leanback details screen for one video. The fragment reads the video from the launching
 * intent and builds an empty row adapter. In onResume it asks RequestManager for full video data
 * and comments, then fills in the overview row, its action buttons, season rows of episode cards,
 * a cast row, a related-videos row and a comments row as responses arrive. Action clicks go to
 * playback, the trailer, favorite toggling or purchase. An action that needs login is stored in
 * pendingRunnable and replayed after authorization, once the video has been reloaded.
 */
package net.obretro.tv.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.leanback.app.DetailsFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.model.Comment;
import net.obretro.model.CommentsList;
import net.obretro.model.Episode;
import net.obretro.model.EpisodeList;
import net.obretro.model.Image;
import net.obretro.model.Member;
import net.obretro.model.Pair;
import net.obretro.model.Season;
import net.obretro.model.Subscription;
import net.obretro.model.SubscriptionList;
import net.obretro.model.Video;
import net.obretro.model.VideoDetails;
import net.obretro.player.utils.Positioner;
import net.obretro.player.utils.StatefulPositioner;
import net.obretro.tv.R;
import net.obretro.tv.UserSession;
import net.obretro.tv.activities.ErrorActivity;
import net.obretro.tv.activities.MemberDetailsActivity;
import net.obretro.tv.activities.RequestCode;
import net.obretro.tv.activities.VideoDetailsActivity;
import net.obretro.tv.auth.AuthActivity;
import net.obretro.tv.helpers.BackgroundHelper;
import net.obretro.tv.player.PlayerHelper;
import net.obretro.tv.presenters.CommentItemPresenter;
import net.obretro.tv.presenters.EpisodeCardPresenter;
import net.obretro.tv.presenters.FullWidthVideoLogoPresenter;
import net.obretro.tv.presenters.FullWidthVideoPresenter;
import net.obretro.tv.presenters.MemberCardPresenter;
import net.obretro.tv.presenters.VideoCardPresenter;
import net.obretro.tv.presenters.VideoDetailsPresenter;
import net.obretro.tv.purchase.PurchaseActivity;
import net.obretro.tv.purchase.utils.PurchaseUtils;
import net.obretro.tv.views.AbstractAction;
import net.obretro.tv.views.ImageCardViewEx;
import net.obretro.utils.Condition;
import net.obretro.utils.LangUtils;

public class VideoDetailsFragment extends DetailsFragment {

    public static final String TAG = VideoDetailsFragment.class.getName();
    /**
     * Action ids are compared in handleOnActionClicked, and ACTION_FAVORITES is also the id
     * FavoriteAction passes to its superclass, so all four values must stay distinct.
     */
    private static final int ACTION_WATCH_CONTENT = 1;
    private static final int ACTION_WATCH_TRAILER = 2;
    private static final int ACTION_FAVORITES = 3;
    private static final int ACTION_PURCHASE = 4;
    private DetailsOverviewRow detailsRow;
    private BackgroundHelper backgroundHelper;
    private ArrayObjectAdapter detailsAdapter;
    private ListRow relatedRow;
    private ArrayObjectAdapter actionsAdapter;
    private Video video;
    private ListRow commentsRow;
    private ListRow membersRow;
    /**
     * Number of season rows inserted so far. It also fixes where the next season row and the
     * comments row go, since those rows start at index 1, right after the overview row at index 0.
     */
    private int mAddedSeasonsCount;
    private boolean mIsCommentsAdded;
    private FavoriteAction favoriteAction;
    /**
     * The last comments response is kept so setupCommentsRow can build the row later, when a
     * season row triggers it rather than the comments response itself.
     */
    private CommentsList comments;


    /**
     * Replaced wholesale by each subscriptions-info response. It is passed to purchase captions,
     * to PurchaseActivity and to every freshly loaded video.
     */
    private ArrayList<Subscription> subscriptionsInfo = new ArrayList<>();
    /**
     * Maps season id to season, and episode id to owning season id. Both are filled by
     * registerSeason and read by maybePlayEpisode to find the season of a clicked episode card.
     */
    private SparseArray<Season> seasonsMap = new SparseArray<>();
    private SparseIntArray episodesMap = new SparseIntArray();
    /**
     * Created lazily and shared by the adapter of every season row.
     */
    private Presenter episodePresenter;
    /**
     * Action deferred until login succeeds. It is run and cleared after the video reloads in
     * requestNewBillingInfo, and cleared when authorization or that reload fails.
     */
    private Runnable pendingRunnable;
    /**
     * Kept so onResume can relabel the button between starting and continuing playback without
     * rebuilding the actions.
     */
    private Action mWatchContentAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getActivity().getIntent();

        // A global-search launch yields a video holding only an id; otherwise the parcelable extra
        // supplies the video.
        video = checkVideoFromGlobalSearch(intent);
        if (video == null) {
            video = intent.getParcelableExtra("video");
        }

        // -1 marks the extra as absent. When it is present, the notification that opened this
        // screen is dismissed.
        int notificationId = intent.getIntExtra("notification_id", -1);
        if (notificationId != -1) {
            NotificationManager notificationManager
                    = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }

        // The adapter must exist before any data callback adds rows; the data itself is requested
        // later, in onResume.
        setupAdapter();
        setupListeners();
        setupBackground();
    }

    private void setupListeners() {
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                      RowPresenter.ViewHolder rowViewHolder, Row row) {
                // Member and video cards are ImageCardViewEx views, so their image or card parent
                // serves as the shared element for the transition into the next details screen.
                if (item instanceof Member) {
                    View sharedView = ((ImageCardViewEx) itemViewHolder.view).getMainImageView();
                    String transitionName = "hero";
                    MemberDetailsActivity.show(getActivity(), (Member) item, transitionName, sharedView);
                } else if (item instanceof Video) {
                    ImageCardViewEx cardView = (ImageCardViewEx) itemViewHolder.view;
                    View sharedView = cardView.getCardParent();
                    VideoDetailsActivity.show(getActivity(), (Video) item, sharedView);
                } else if (item instanceof Episode) {
                    // Episode cards do not open another screen; they go through the availability
                    // and login checks in maybePlayEpisode.
                    maybePlayEpisode((Episode) item);
                }
            }
        });
    }

    private void setupRelatedVideosRow() {
        if (LangUtils.isNotEmpty(video.getRecommended())) {
            ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new VideoCardPresenter(getActivity()));
            listRowAdapter.addAll(0, video.getRecommended());
            // The row is added only once. If relatedRow is already in the adapter, the list
            // adapter just built is discarded, so a reload neither duplicates nor refreshes the
            // row.
            if (relatedRow == null || ((ArrayObjectAdapter) getAdapter()).indexOf(relatedRow) <= -1) {
                String title = getString(R.string.title_related);
                relatedRow = new ListRow(new HeaderItem(0, title), listRowAdapter);
                detailsAdapter.add(relatedRow);
            }
        }
    }

    private void setupMembersRow() {
        // The LinkedHashSet drops duplicate members while keeping their order. Only members with
        // some avatar URL and a ROLE or DIRECTOR type are shown.
        List<Member> members = LangUtils.filter(new LinkedHashSet<Member>(video.getMembers()), new Condition<Member>() {
            @Override
            public boolean satisfied(Member candidate) {
                String type = candidate.getType();
                return (LangUtils.isNotEmpty(candidate.getAvatar().getBigImageUrl())
                        || LangUtils.isNotEmpty(candidate.getAvatar().getSmallImageUrl()))
                        && ("ROLE".equals(type) || "DIRECTOR".equals(type));
            }
        });
        if (LangUtils.isNotEmpty(members)) {
            ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new MemberCardPresenter(getActivity()));
            listRowAdapter.addAll(0, members);
            if (membersRow == null || ((ArrayObjectAdapter) getAdapter()).indexOf(membersRow) <= -1) {
                String title = getString(R.string.title_actors);
                membersRow = new ListRow(new HeaderItem(0, title), listRowAdapter);
                detailsAdapter.add(membersRow);
            }
        }
    }

    private void setupSeasonsRows() {
        // A season whose episodes came with the video gets its row now. An empty season is fetched
        // first, so its row appears when the reply arrives, placed after the rows already added.
        if (video.isSeries()) {
            List<Season> seasons = video.getSeasons();
            for (final Season season : seasons) {
                List<Episode> episodes = season.getEpisodes();
                if (episodes.isEmpty()) {
                    loadSeasonEpisodes(season);
                } else {
                    registerSeason(season);
                    setupSeasonRow(season);
                }
            }
        }
    }

    /**
     * Must run before a season's episodes can be played from cards, because maybePlayEpisode
     * ignores episodes missing from episodesMap. An episode id seen again maps to the season
     * registered last.
     */
    private void registerSeason(Season season) {
        seasonsMap.put(season.getId(), season);
        for (Episode episode : season.getEpisodes()) {
            episodesMap.put(episode.getId(), season.getId());
        }
    }

    private void loadSeasonEpisodes(final Season season) {
        RequestManager.create(getActivity(), new RequestCallback() {
            @Override
            public void onReceive(DataType dataType, Parcelable data) {
                // Replies that arrive after the fragment detached are ignored, since it then has
                // no activity to build presenters or rows with.
                if (isAdded()) {
                    EpisodeList list = dataType.cast(data);
                    List<Episode> episodes = list.episodes;
                    // An empty reply leaves the season without a row and without registered
                    // episodes.
                    if (LangUtils.isNotEmpty(episodes)) {
                        season.setEpisodes(episodes);
                        registerSeason(season);
                        setupSeasonRow(season);
                    }
                }
            }

            @Override
            public void onError(DataType dataType, int code, String message) {
            }
        }).getEpisodes(season.getId());
    }

    private void setupSeasonRow(Season season) {
        if (episodePresenter == null) {
            episodePresenter = new EpisodeCardPresenter(getActivity());
        }
        // findRowById matches ListRow ids against the season id, so a season that is already shown
        // is skipped when onResume reloads the data.
        if (getAdapter() == null || findRowById(season.getId()) == null) {
            ArrayObjectAdapter episodeRowAdapter = new ArrayObjectAdapter(episodePresenter);
            episodeRowAdapter.addAll(0, season.getEpisodes());

            // Each row goes right after those already added. With the overview row at 0 and two
            // seasons added, the third season goes to index 3.
            final int index = mAddedSeasonsCount + 1;

            ListRow seasonRow = new ListRow(new HeaderItem(0, season.getTitle()), episodeRowAdapter);
            seasonRow.setId(season.getId());
            detailsAdapter.add(index, seasonRow);
            mAddedSeasonsCount++;
            List<Season> totalSeasons = video.getSeasons();
            if (totalSeasons.size() - 1 == mAddedSeasonsCount) {
                setupCommentsRow();
            }
        }
    }

    /**
     * Linear scan of the top-level rows that compares ListRow ids and skips other row types such
     * as the overview row; null means no match.
     */
    private ListRow findRowById(int id) {
        ListRow row = null;
        ArrayObjectAdapter adapter = (ArrayObjectAdapter) getAdapter();
        for (int i = 0; i < adapter.size(); i++) {
            Object possibleRow = adapter.get(i);
            if (possibleRow instanceof ListRow) {
                if (((ListRow) possibleRow).getId() == id) {
                    row = (ListRow) possibleRow;
                    break;
                }
            }
        }
        return row;
    }

    private void setupCommentsRow() {
        // Nothing happens until the comments response has arrived. The row is built at most once,
        // from top-level comments that have text.
        if (comments != null) {
            List<Comment> comments = LangUtils.filter(this.comments.getComments(), new Condition<Comment>() {
                @Override
                public boolean satisfied(Comment candidate) {
                    return candidate.isTopLevel() && LangUtils.isNotEmpty(candidate.getText());
                }
            });
            if (commentsRow == null || ((ArrayObjectAdapter) getAdapter()).indexOf(commentsRow) <= -1) {
                if (LangUtils.isNotEmpty(comments)) {
                    ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new CommentItemPresenter(getActivity()));
                    listRowAdapter.addAll(0, comments);
                    String title = getString(R.string.title_comments);
                    commentsRow = new ListRow(new HeaderItem(0, title), listRowAdapter);
                    // Inserted after the season rows added so far, ahead of rows appended at the
                    // end. With season rows at 1 and 2 it lands at 3.
                    detailsAdapter.add(mAddedSeasonsCount + 1, commentsRow);
                    mIsCommentsAdded = true;
                }
            } else {
                mIsCommentsAdded = true;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start because onStop releases the background helper.
        updateBackground();
    }

    private void updateBackground() {
        VideoDetails details = video.getDetails();
        if (details != null) {
            Image image = details.getImage();
            // Prefers the original-size image URL and falls back to the big one when it is null.
            backgroundHelper.update(image.getOriginalImageUrl() != null ? image.getOriginalImageUrl() : image.getBigImageUrl());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        //stop background updates
        backgroundHelper.release(false);
    }

    private void setupAdapter() {
        // Builds the presenters and adapter only when no adapter with rows exists, so one that
        // already holds rows is kept.
        if (detailsAdapter == null || detailsAdapter.size() <= 0) {
            FullWidthVideoPresenter detailsPresenter = new FullWidthVideoPresenter(
                    new VideoDetailsPresenter(), new FullWidthVideoLogoPresenter());
            detailsPresenter.setBackgroundColor(getResources().getColor(R.color.background_primary));
            detailsPresenter.setActionsBackgroundColor(getResources().getColor(R.color.background_secondary));
            detailsPresenter.setInitialState(FullWidthDetailsOverviewRowPresenter.STATE_HALF);
            detailsPresenter.setOnActionClickedListener(new OnActionClickedListener() {
                @Override
                public void onActionClicked(Action action) {
                    handleOnActionClicked(action);
                }
            });
            FullWidthDetailsOverviewSharedElementHelper helper = new FullWidthDetailsOverviewSharedElementHelper();
            // Binds the enter transition to the shared element named hero.
            helper.setSharedElementEnterTransition(getActivity(), "hero");
            detailsPresenter.setListener(helper);
            detailsPresenter.setParticipatingEntranceTransition(false);
            // Holds the entrance transition until the image load in setupDetailsRow calls
            // startEntranceTransition, on success or on failure.
            prepareEntranceTransition();

            ClassPresenterSelector selector = new ClassPresenterSelector();
            selector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);
            ListRowPresenter listRowPresenter = new ListRowPresenter();
            listRowPresenter.enableChildRoundedCorners(false);
            selector.addClassPresenter(ListRow.class, listRowPresenter);

            detailsAdapter = new ArrayObjectAdapter(selector);
            setAdapter(detailsAdapter);
        }
    }

    private void setupBackground() {
        backgroundHelper = new BackgroundHelper(getActivity());
    }

    private void setupDetailsRow() {
        if (video.getDetails() != null) {
            // The old row's position is read before detailsRow is replaced, so a reload swaps the
            // overview row in place. The first load finds -1 and inserts the row at index 0.
            int index = ((ArrayObjectAdapter) getAdapter()).indexOf(detailsRow);
            detailsRow = new DetailsOverviewRow(video);
            // The bitmap arrives asynchronously and is set on whatever row the detailsRow field
            // refers to at that moment.
            Glide.with(getActivity())
                    .load(video.getDetails().getImage().getBigImageUrl())
                    .asBitmap()
                    .dontAnimate()
                    .error(R.color.background_primary)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            detailsRow.setImageBitmap(getActivity(), resource);
                            // Finishes the entrance transition deferred by
                            // prepareEntranceTransition in setupAdapter, once the bitmap has been
                            // delivered or has failed.
                            startEntranceTransition();
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            startEntranceTransition();
                        }
                    });

            if (index > -1) {
                detailsAdapter.replace(index, detailsRow);
            } else {
                detailsAdapter.add(0, detailsRow);
            }
        }
    }

    private void setupDetailsActions() {
        actionsAdapter = new ArrayObjectAdapter();
        setupDetailsActions(video, actionsAdapter);
        detailsRow.setActionsAdapter(actionsAdapter);
    }

    private void setupDetailsActions(Video video, ArrayObjectAdapter adapter) {
        // A non-empty restriction suppresses both the watch and purchase buttons; the trailer and
        // favorites buttons are still added below.
        if (LangUtils.isEmpty(video.getRestriction())) {
            if (video.isAvailable()) {
                String watch;
                // Series always get the default label, because saved positions are looked up by
                // video id only for single videos.
                if (video.isSeries()) {
                    watch = getString(R.string.watch_video_default);
                } else {
                    Positioner positioner = StatefulPositioner.from(getActivity());
                    Positioner.Position position = positioner.find(video.getId());
                    watch = position == null
                            ? getString(R.string.watch_video_default)
                            : getString(R.string.watch_video_continue);
                }
                mWatchContentAction = new Action(ACTION_WATCH_CONTENT, watch);
                adapter.add(mWatchContentAction);
            } else if (video.hasFullData() && !video.isAvailable()) {

                // The purchase button appears only once full data has loaded. Its caption comes
                // from PurchaseUtils, which also receives the subscription info for SVOD.
                if (video.isTvod()) {
                    String buy = PurchaseUtils.getCaptionForButton(getActivity(), video);
                    adapter.add(new Action(ACTION_PURCHASE, buy));
                } else if (video.isSvod()) {
                    String sub = PurchaseUtils.getCaptionForButton(getActivity(), video, subscriptionsInfo);
                    adapter.add(new Action(ACTION_PURCHASE, sub));
                }
            }
        }

        if (video.hasTrailer()) {
            String watchTrailer = getString(R.string.watch_trailer);
            adapter.add(new Action(ACTION_WATCH_TRAILER, watchTrailer));
        }

        if (video.hasFullData()) {
            // A new FavoriteAction is created on each call, so the favorite flag restarts from the
            // video's own data after every reload.
            favoriteAction = new FavoriteAction(getActivity(), video, adapter);
            adapter.add(favoriteAction);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // For a paid video with a saved playback position, billing data and the video are fetched
        // again with caches cleared, alongside the normal load.
        if ((video.isSvod() || video.isTvod()) && hasPositionFor(getActivity(), video.getId())) {
            requestNewBillingInfo();
        }

        // Does nothing while the video lacks details, as right after a global-search launch.
        setupDetailsRow();
        requestData();
        // Runs before the new request returns, so it relabels the action built by the previous
        // load. On the first resume that action does not exist yet, and nothing happens.
        updateDetailsActions();
    }

    private void updateDetailsActions() {
        if (mWatchContentAction != null && !video.isSeries()) {
            final String watch;
            if (hasPositionFor(getActivity(), video.getId())) {
                watch = getString(R.string.watch_video_continue);
            } else {
                watch = getString(R.string.watch_video_default);
            }
            mWatchContentAction.setLabel1(watch);
            // Only the changed item is rebound. The notification is skipped when the action is not
            // in the current adapter.
            int index = actionsAdapter.indexOf(mWatchContentAction);
            if (index >= 0) {
                actionsAdapter.notifyArrayItemRangeChanged(index, 1);
            }
        }
    }

    private static boolean hasPositionFor(Context context, int videoId) {
        Positioner positioner = StatefulPositioner.from(context);
        // A stored position means playback of this video has been started before.
        return positioner.find(videoId) != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The error screen's skip result closes this screen. A purchase result of 2 and a
        // successful login both reload billing data, while a failed login drops the deferred
        // action.
        if (requestCode == ErrorActivity.REQUEST_CODE) {
            if (resultCode == ErrorActivity.RESULT_SKIP) {
                getActivity().finish();
            }
        } else if (requestCode == RequestCode.PURCHASE) {
            if (resultCode == 2) {
                requestNewBillingInfo();
            }
        } else if (requestCode == RequestCode.AUTHORIZATION) {
            if (resultCode == AuthActivity.RESULT_AUTH_SUCCESS) {
                requestNewBillingInfo();
            } else {
                pendingRunnable = null;
            }
        }
    }

    private void requestNewBillingInfo() {
        // Cached video and subscription responses are removed first so both requests go to the
        // server. The video callback then swaps in the new video and rebuilds the actions before
        // running any deferred action.
        RequestManager.removeCacheFor(DataType.VIDEO, new Pair<String, String>("id", String.valueOf(video.getId())));
        RequestManager.removeCacheFor(DataType.SUBSCRIPTIONS_INFO);
        RequestManager.create(getActivity(), new RequestCallback() {
            @Override
            public void onReceive(DataType dataType, Parcelable data) {
                if (isAdded()) {
                    SubscriptionList subscriptionsList = dataType.cast(data);
                    subscriptionsInfo = new ArrayList<>(subscriptionsList.getSubscriptions());
                }
            }
        }).getSubscriptionsInfo();

        RequestManager.create(getActivity(), new RequestCallback() {
            @Override
            public void onReceive(DataType dataType, Parcelable data) {
                if (isAdded()) {
                    switch (dataType) {
                        case VIDEO:
                            video = dataType.cast(data);
                            video.setSubscriptionList(subscriptionsInfo);
                            detailsRow.setItem(video);
                            setupDetailsActions();
                            // Replayed here so the deferred purchase or favorite toggle acts on
                            // the refreshed video after login.
                            if (pendingRunnable != null) {
                                pendingRunnable.run();
                                pendingRunnable = null;
                            }
                            break;
                    }
                }
            }

            @Override
            public void onError(DataType dataType, int errorCode, String errorMessage) {
                // The deferred action is dropped, so it does not run on a later reload.
                pendingRunnable = null;
            }
        }).getVideo(video.getId());
    }

    private void requestData() {
        // Subscriptions are fetched only when none are held yet. doRequestData runs either way,
        // without waiting for them.
        if (LangUtils.isEmpty(subscriptionsInfo)) {
            RequestManager.create(getActivity(), new RequestCallback() {
                @Override
                public void onReceive(DataType dataType, Parcelable data) {
                    if (isAdded()) {
                        SubscriptionList subscriptionsList = dataType.cast(data);
                        subscriptionsInfo = new ArrayList<>(subscriptionsList.getSubscriptions());
                    }
                }
            }).getSubscriptionsInfo();
        }
        doRequestData();
    }

    private void doRequestData() {
        // Clears the same cache entries as requestNewBillingInfo, so each resume loads the video
        // from the server again.
        RequestManager.removeCacheFor(DataType.VIDEO, new Pair<String, String>("id", String.valueOf(video.getId())));
        RequestManager.removeCacheFor(DataType.SUBSCRIPTIONS_INFO);
        RequestManager.create(getActivity(), new RequestCallback() {
            @Override
            public void onReceive(DataType dataType, Parcelable data) {
                if (isAdded()) {
                    switch (dataType) {
                        case VIDEO:
                            video = dataType.cast(data);
                            video.setSubscriptionList(subscriptionsInfo);
                            // A null detailsRow means this is the first load. onStart then had
                            // only the bare video and could not set a background.
                            if (detailsRow == null) {
                                updateBackground();
                            }
                            setupDetailsRow();
                            setupDetailsActions();

                            // Seasons come first, either now or by index when their episodes
                            // arrive. The members and related rows are appended at the end.
                            setupSeasonsRows();
                            setupMembersRow();
                            setupRelatedVideosRow();
                            break;
                        case COMMENTS:
                            comments = (CommentsList) data;
                            // Without the overview row, the stored list is used later, when
                            // setupSeasonRow builds the comments row.
                            if (detailsRow != null) {
                                setupCommentsRow();
                            }
                            break;
                    }
                }
            }

            @Override
            public void onError(DataType dataType, int errorCode, String errorMessage) {
                if (isAdded()) {
                    // A failed video or comments request opens the error screen; its skip result
                    // then finishes this activity through onActivityResult.
                    attached(false);
                    new ErrorActivity.Builder()
                            .setErrorCode(errorCode)
                            .setErrorMessage(errorMessage)
                            .buildAndStart(getActivity());
                }
            }
        }).getVideo(video.getId())
                .invalidateByValueAfter(DataType.VIDEO, new Pair<String, String>("id", String.valueOf(video.getId())))
                .getComments(video.getId(), 0, 200);
    }

    private Video checkVideoFromGlobalSearch(Intent intent) {
        Video video = null;
        String action = intent.getAction();
        // The intent action is compared case-insensitively with a string resource. The last path
        // segment of the data URI is the id, with -1 passed as the fallback when it does not
        // parse.
        if (getString(R.string.global_search).equalsIgnoreCase(action)) {
            String videoId = intent.getData().getLastPathSegment();
            video = new Video(LangUtils.asInt(videoId, -1));
        }
        return video;
    }

    @SuppressWarnings("ConstantConditions")
    private void handleOnActionClicked(Action action) {
        // Action ids are longs and are narrowed to match the int constants.
        switch ((int) action.getId()) {
            case ACTION_WATCH_CONTENT:
                playContent();
                break;
            case ACTION_WATCH_TRAILER:
                // The trailer player gets the current favorite flag, which is false while no
                // favorite action exists.
                new PlayerHelper(getActivity()).playTrailer(video, favoriteAction != null && favoriteAction.favorite);
                break;
            case ACTION_FAVORITES:
                if (UserSession.isLoggedIn()) {
                    if (favoriteAction != null) {
                        favoriteAction.invoke();
                    }
                } else {
                    // Without a login, the toggle is stored and replayed after a successful login
                    // and video reload.
                    pendingRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (favoriteAction != null) {
                                favoriteAction.invoke();
                            }
                        }
                    };
                    startAuthorization();
                }
                break;
            case ACTION_PURCHASE:
                if (UserSession.isLoggedIn()) {
                    // The purchase button reuses onPlayClicked, which plays the video if it has
                    // become available and otherwise opens the purchase flow.
                    onPlayClicked();
                } else {
                    pendingRunnable = new Runnable() {
                        @Override
                        public void run() {
                            onPlayClicked();
                        }
                    };
                    startAuthorization();
                }
                break;
        }
    }

    private void onPlayClicked() {
        if (video.isAvailable()) {
            playContent();
        } else {
            PurchaseActivity.purchase(getActivity(), video, subscriptionsInfo);
        }
    }

    private void startAuthorization() {
        AuthActivity.show(getActivity());
    }

    private void playContent() {
        boolean favorite = favoriteAction != null && favoriteAction.favorite;
        // A series plays from the first episode of its first season. A series without any episode
        // falls back to playVideo.
        if (isValidSeries(video)) {
            Season season = getFirstSeason(video);
            Episode episode = getFirstEpisode(season);
            new PlayerHelper(getActivity()).playSeries(video, season, episode, favorite);
        } else {
            new PlayerHelper(getActivity()).playVideo(video, favorite);
        }
    }

    private void maybePlayEpisode(Episode episode) {
        // -1 is the lookup default for episodes never registered, and clicks on them are ignored.
        final int seasonId = episodesMap.get(episode.getId(), -1);
        if (seasonId != -1) {
            Season season = seasonsMap.get(seasonId);
            if (season != null) {
                // An unavailable series sends logged-in users to purchase and others to login. No
                // deferred action is set, so nothing resumes automatically after login.
                if (!video.isAvailable()) {
                    if (UserSession.isLoggedIn()) {
                        PurchaseActivity.purchase(getActivity(), video, subscriptionsInfo);
                    } else {
                        startAuthorization();
                    }
                } else {
                    new PlayerHelper(getActivity())
                            .playSeries(video, season, episode, favoriteAction != null && favoriteAction.favorite);
                }
            }
        }
    }

    private static Season getFirstSeason(Video video) {
        // Returns null for an empty list; playContent checks this through isValidSeries.
        return video.getSeasons().isEmpty() ? null : video.getSeasons().get(0);
    }

    private static Episode getFirstEpisode(Season season) {
        // Needs a non-null season and returns null when it has no episodes.
        return season.getEpisodes().isEmpty() ? null : season.getEpisodes().get(0);
    }

    private static boolean isValidSeries(Video video) {
        if (video.isSeries()) {
            Season season = getFirstSeason(video);
            return season != null && getFirstEpisode(season) != null;
        }
        return false;
    }

    /**
     * Toggles the favorite state optimistically and reverts the flag and its label when the
     * request reports an error.
     */
    private final class FavoriteAction extends AbstractAction {

        private final Context context;
        private final Video video;
        private final ArrayObjectAdapter actionsAdapter;
        private final String addTitle;
        private final String removeTitle;

        /**
         * State shown on the button. It is flipped as soon as a request is sent and restored by
         * onError if the request fails.
         */
        private boolean favorite;

        public FavoriteAction(Context context, Video video, ArrayObjectAdapter actionsAdapter) {
            super(ACTION_FAVORITES);
            this.context = context;
            this.video = video;
            this.actionsAdapter = actionsAdapter;
            this.addTitle = context.getString(R.string.favorites_add);
            this.removeTitle = context.getString(R.string.favorites_remove);

            this.favorite = video.isFavorite();
            updateLabel();
        }

        private void updateLabel() {
            setLabel1(favorite ? removeTitle : addTitle);
            // Rebinds every action in the adapter, not only this one, because this action's index
            // is not tracked.
            actionsAdapter.notifyArrayItemRangeChanged(0, actionsAdapter.size());
        }

        @Override
        public void invoke() {
            // Only errors are handled. A success needs nothing more because the flag was already
            // flipped.
            RequestManager manager = RequestManager.create(context, new RequestCallback() {
                @Override
                public void onError(DataType dataType, int errorCode, String errorMessage) {
                    // Restores the state and label from before the failed add or remove request.
                    if (dataType != null) {
                        switch (dataType) {
                            case FAVORITE_ADD:
                                favorite = false;
                                break;
                            case FAVORITE_REMOVE:
                                favorite = true;
                                break;
                        }
                        updateLabel();
                    }
                }
            });
            // The favorites list and this video's cached entry are both marked for invalidation
            // after the request, so later loads pick up the new state.
            manager
                    .invalidateByTypeAfter(DataType.FAVORITES_MOVIES);
            manager
                    .invalidateByValueAfter(DataType.VIDEO, new Pair<String, String>("id", Integer.toString(video.getId())));
            final int videoId = video.getId();
            if (favorite) {
                manager.removeFromFavorites(videoId);
            } else {
                manager.addToFavorites(videoId);
            }
            // The flip happens right after the request is issued. Adding moves the flag from false
            // to true and switches the label to the remove text.
            favorite = !favorite;
            updateLabel();
        }
    }
}

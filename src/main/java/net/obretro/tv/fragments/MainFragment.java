/*
 * Builds the home browse screen of a Leanback TV app: rows of video cards, TV channels, sliders,
 * collections, a promo card and a settings row live in one row adapter, mainAdapter, and a row is
 * found by its numeric id. MainDataLoader is attached in onStart and detached in onStop, and it
 * hands a full data map to setupData, which lays out every row in a fixed order. On each onResume
 * the screen either rebuilds from scratch, when mainAdapter is null or empty, or calls syncData,
 * which refetches only the lists with no cached response and inserts or merges their rows in
 * place. onActivityResult clears or nulls mainAdapter after sign-in, purchase, promo, redeem or
 * sign-out, so the next onResume reloads everything. The focused row id and the item index within
 * that row are recorded on every selection, saved with the instance state and reapplied once rows
 * exist.
 */
package net.obretro.tv.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.StringRes;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ListRowView;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.model.Category;
import net.obretro.model.Collection;
import net.obretro.model.Configuration;
import net.obretro.model.Digest;
import net.obretro.model.DigestAd;
import net.obretro.model.Setting;
import net.obretro.model.Subscription;
import net.obretro.model.SubscriptionList;
import net.obretro.model.TvChannel;
import net.obretro.model.TvChannelsList;
import net.obretro.model.TvStub;
import net.obretro.model.Video;
import net.obretro.model.VideoList;
import net.obretro.model.VideoStub;
import net.obretro.tv.AppConfig;
import net.obretro.tv.ObretroTvApp;
import net.obretro.tv.R;
import net.obretro.tv.UserSession;
import net.obretro.tv.activities.AboutActivity;
import net.obretro.tv.activities.CategoryActivity;
import net.obretro.tv.activities.CollectionActivity;
import net.obretro.tv.activities.ErrorActivity;
import net.obretro.tv.activities.MainActivity;
import net.obretro.tv.activities.RequestCode;
import net.obretro.tv.activities.SearchActivity;
import net.obretro.tv.activities.SignOutActivity;
import net.obretro.tv.activities.TvChannelsActivity;
import net.obretro.tv.activities.VideoDetailsActivity;
import net.obretro.tv.auth.AuthActivity;
import net.obretro.tv.auth.Background;
import net.obretro.tv.helpers.CategoryHelper;
import net.obretro.tv.helpers.SelectedPositionHelper;
import net.obretro.tv.player.TvPlayerActivity;
import net.obretro.tv.presenters.CollectionCardPresenter;
import net.obretro.tv.presenters.PromoPresenter;
import net.obretro.tv.presenters.SliderCardPresenter;
import net.obretro.tv.presenters.SliderRowPresenter;
import net.obretro.tv.presenters.TextPresenter;
import net.obretro.tv.presenters.TvChannelPresenter;
import net.obretro.tv.presenters.VideoCardPresenter;
import net.obretro.tv.promo.PromoActivity;
import net.obretro.tv.promo.PromoStateHelper;
import net.obretro.tv.promo.PromoWrapper;
import net.obretro.tv.purchase.PurchaseActivity;
import net.obretro.tv.purchase.utils.DomainUtils;
import net.obretro.tv.recommendation.RecommendationService;
import net.obretro.tv.redeem.RedeemActivity;
import net.obretro.tv.views.ImageCardViewEx;
import net.obretro.tv.views.SettingsRow;
import net.obretro.utils.Condition;
import net.obretro.utils.DeviceInfo;
import net.obretro.utils.LangUtils;

/**
 * Hosts the rows inside BrowseFragment and routes each card click to a screen chosen by the item's
 * class.
 */
public class MainFragment extends BrowseFragment {
    public static final String TAG = MainFragment.class.getName();

    /**
     * Caps video and TV channel rows at ten cards. A row that holds exactly ten after truncation
     * gets one extra stub card that opens the whole category.
     */
    private static final int DEFAULT_ITEMS_PER_ROW_COUNT = 10;
    /**
     * LinkedHashMap keeps insertion order, so setupDigest adds category rows as films, series,
     * cartoons, then TV shows, skipping any category the digest lacks.
     */
    private static final Map<Integer, Integer> titles = bindTitles();

    private MainDataLoader dataLoader;
    private ArrayObjectAdapter mainAdapter;
    private ClassPresenterSelector mainPresenter;
    private SettingsRow settings;
    /**
     * Index of the focused item inside the row identified by selectedRowId. It is -1 when indexOf
     * could not find the item, and every restore path checks for a value of at least 0 before
     * using it.
     */
    private int selectedPosition;
    private int selectedRowId;

    /**
     * Host activity, cast in onAttach; it supplies showProgress and hideProgress around a full
     * load.
     */
    private MainActivity controller;
    /**
     * Subscriptions used to decide whether a TV channel may play or must be bought. Several result
     * paths set this to null to mark it stale until the next load fills it again.
     */
    private ArrayList<Subscription> subscriptionList = new ArrayList<>();

    private static Map<Integer, Integer> bindTitles() {
        Map<Integer, Integer> titles = new LinkedHashMap<>();

        titles.put(Configuration.FILMS, R.string.title_films);
        titles.put(Configuration.SERIES, R.string.title_series);
        titles.put(Configuration.CARTOONS, R.string.title_cartoons);
        titles.put(Configuration.TV_SHOWS, R.string.title_tvshows);

        return titles;
    }

    /**
     * One ClassPresenterSelector is shared by every item row adapter, so a card's look is picked
     * by the class of the item in it. Item types without a registered presenter cannot appear in a
     * row.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        dataLoader = new MainDataLoader(activity);

        mainPresenter = new ClassPresenterSelector();
        mainPresenter.addClassPresenter(Video.class, new VideoCardPresenter(activity));
        mainPresenter.addClassPresenter(VideoStub.class, new TextPresenter());
        mainPresenter.addClassPresenter(TvStub.class,
                new TextPresenter(R.dimen.tv_stub_width, R.dimen.tv_stub_height));

        mainPresenter.addClassPresenter(DigestAd.class, new SliderCardPresenter(activity));
        mainPresenter.addClassPresenter(Collection.class, new CollectionCardPresenter(activity));
        mainPresenter.addClassPresenter(TvChannel.class, new TvChannelPresenter(activity));
        mainPresenter.addClassPresenter(PromoWrapper.class, new PromoPresenter());

        // A fresh start prepares the entrance transition, which setupData starts later. A
        // recreated fragment restores the saved row id and item index instead.
        if (savedInstanceState == null) {
            prepareEntranceTransition();
        } else {
            Pair<Integer, Integer> saved = SelectedPositionHelper.getSaved(savedInstanceState);
            selectedPosition = saved.first;
            selectedRowId = saved.second;
        }
    }

    /**
     * Throws ClassCastException if the host is not a MainActivity, because progress display
     * depends on it.
     */
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        controller = (MainActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupBranding();
        setupEventListeners();
        setupBackground();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the last recorded row id and item index so onCreate can restore them after
        // recreation.
        SelectedPositionHelper.savePosition(outState, selectedPosition, selectedRowId);
        super.onSaveInstanceState(outState);
    }

    /**
     * The slider row auto-scrolls, so scrolling is stopped when leaving. The presenter is looked
     * up through the adapter's selector, which in createAdapter returns SliderRowPresenter only
     * for the SLIDERS row.
     */
    @Override
    public void onPause() {
        super.onPause();
        Row sliderRow = findRow(Configuration.SLIDERS);
        if (sliderRow != null && getAdapter() != null) {
            Presenter presenter = getAdapter().getPresenterSelector().getPresenter(sliderRow);
            if (presenter instanceof SliderRowPresenter) {
                ((SliderRowPresenter) presenter).stopScroll();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a successful sign-in started from settings, the settings row shows the new user.
        // Clearing the adapter makes shouldRequestData true, so the next onResume reloads every
        // row for that account.
        if (requestCode == RequestCode.AUTHORIZATION //Sign In from settings
                && resultCode == AuthActivity.RESULT_AUTH_SUCCESS) {
            Parcelable user = data.getParcelableExtra("user");
            if (settings != null) {
                settings.setUser(user);
            }
            if (mainAdapter != null) {
                mainAdapter.clear();
            }
        } else if (requestCode == ErrorActivity.REQUEST_CODE) {
            if (resultCode == ErrorActivity.RESULT_RETRY && mainAdapter != null) {
                mainAdapter.clear();
            } else if (resultCode == ErrorActivity.RESULT_SKIP) {
                getActivity().finish();
            }
        } else if (requestCode == RequestCode.PURCHASE) {
            // Result code 2 from the purchase screen drops the subscription list and all rows,
            // forcing a full reload that fetches fresh subscriptions.
            if (resultCode == 2) {
                subscriptionList = null;
                mainAdapter.clear();
            }
        } else if (requestCode == RequestCode.PROMO) {
            // Result codes 1 and 3 both mark the promo as used and take its row off at once. Only
            // code 1 also forces a full reload with fresh subscriptions.
            if (resultCode == 1
                    || resultCode == 3) {
                // Promo is not anymore active
                PromoStateHelper promoStateHelper = new PromoStateHelper(getActivity());
                promoStateHelper.consumePromo();
                removePromo();
            }
            if (resultCode == 1) {
                subscriptionList = null;
                mainAdapter.clear();
            }

        } else if (requestCode == RequestCode.REDEEM) {
            // The settings row always picks up the current session user; result code 1
            // additionally forces a full reload.
            if (settings != null) settings.setUser(UserSession.getUser());
            if (resultCode == 1) { // update view
                subscriptionList = null;
                mainAdapter.clear();
            }
        } else if (requestCode == RequestCode.SIGN_OUT) {
            // After logout the settings row is selected, and mainAdapter is then nulled rather
            // than cleared. The next onResume therefore builds a brand-new adapter through
            // createAdapter.
            if (resultCode == Activity.RESULT_OK) {
                performSignOut();
                Row settingsRow = findRow(R.id.settings_row);
                if (settingsRow != null)
                {
                    setSelectedPosition(mainAdapter.indexOf(settingsRow), false);
                }
                mainAdapter = null;
                subscriptionList = null;
            }
        }
    }

    /**
     * Removes only the promotions row; the other rows and their selection stay untouched.
     */
    private void removePromo() {
        ListRow promoRow = findRow(Configuration.PROMOTIONS);
        if (promoRow != null) {
            mainAdapter.remove(promoRow);
        }
    }

    @Override
    public void onStart() {
        // The loader is attached here and detached in onStop, so load results only reach the
        // fragment while it is started. The built-in progress bar is disabled because the host
        // activity shows its own.
        super.onStart();
        dataLoader.attachFragment(this);
        getProgressBarManager().disableProgressBar();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A global flag set elsewhere forces a full reload once, and it is reset first so the
        // reload happens only one time per setting.
        if (AppConfig.isShouldUpdatePurchaseState()) {
            AppConfig.setShouldUpdatePurchaseState(false);
            subscriptionList = null;
            mainAdapter.clear();
        }

        // Configuration is requested before the rows because stub cards need it: findCategory
        // returns null while AppConfig has none.
        requestConfiguration();
        requestData();
    }

    @Override
    public void onStop() {
        super.onStop();
        dataLoader.detachFragment();
    }

    /**
     * Empty or missing rows trigger a full load through the loader. Otherwise only lists whose
     * cached responses are gone are refetched.
     */
    private void requestData() {
        if (shouldRequestData()) {
            createAdapter();
            controller.showProgress();
            dataLoader.loadData();
        } else {
            syncData();
        }
    }

    /**
     * Each of the four blocks fires a request only when RequestManager holds no cached response
     * for that data type. The callbacks check isAdded because the response can arrive after the
     * fragment has been detached.
     */
    private void syncData() {
        if (settings != null) {
            settings.setUser(UserSession.getUser());
        }

        if (!RequestManager.hasCacheFor(DataType.FAVORITES_MOVIES)) {
            RequestManager.create(getActivity(), new RequestCallback() {
                @Override
                public void onReceive(DataType dataType, Parcelable data) {
                    if (isAdded()) {
                        List<Video> videos = ((VideoList) data).getVideos();
                        // Favorites sit below promotions, sliders, bought and recommendations,
                        // matching the order setupData builds. For example, with promotions,
                        // sliders and bought present but no recommendations, newPosition is 3. If
                        // a favorites row already exists, setupVideoList merges it in place
                        // instead of inserting it.
                        int newPosition = 0;
                        if (findRow(Configuration.PROMOTIONS) != null) {
                            newPosition++;
                        }
                        if (findRow(Configuration.SLIDERS) != null) {
                            newPosition++;
                        }
                        if (findRow(Configuration.BOUGHT) != null) {
                            newPosition++;
                        }
                        if (findRow(Configuration.RECOMMENDATIONS) != null) {
                            newPosition++;
                        }
                        setupVideoList(Configuration.FAVORITES, R.string.title_favorites, videos, newPosition);
                        // If favorites held focus before, row index newPosition is selected and
                        // the item at the saved index is focused through SelectItemViewHolderTask.
                        if (selectedRowId == Configuration.FAVORITES && selectedPosition >= 0) {
                            setSelectedPosition(newPosition, false, new ListRowPresenter.SelectItemViewHolderTask(selectedPosition));
                        }
                    }
                }
            }).getFavoritesMovies();
        }

        if (!RequestManager.hasCacheFor(DataType.BOUGHT)) {
            RequestManager.create(getActivity(), new RequestCallback() {
                @Override
                public void onReceive(DataType dataType, Parcelable data) {
                    if (isAdded()) {
                        List<Video> videos = ((VideoList) data).getVideos();
                        // Bought goes below promotions, sliders and recommendations. Here the row
                        // index for restoring focus is looked up afterwards, because a merged row
                        // keeps its old place.
                        int position = 0;
                        if (findRow(Configuration.PROMOTIONS) != null) {
                            position++;
                        }
                        if (findRow(Configuration.SLIDERS) != null) {
                            position++;
                        }
                        if (findRow(Configuration.RECOMMENDATIONS) != null) {
                            position++;
                        }
                        setupVideoList(Configuration.BOUGHT, R.string.title_bought, videos, position);
                        if (selectedRowId == Configuration.BOUGHT && selectedPosition >= 0) {
                            setSelectedPosition(mainAdapter.indexOf(findRow(Configuration.BOUGHT)), false, new ListRowPresenter.SelectItemViewHolderTask(selectedPosition));
                        }
                    }
                }
            }).getBought();
        }

        // Recommendations are fetched only for a signed-in user. Twenty are requested, but
        // setupVideoList keeps only the first ten plus a stub.
        if (UserSession.isLoggedIn() && !RequestManager.hasCacheFor(DataType.RECOMMENDATIONS)) {
            RequestManager.create(getActivity(), new RequestCallback() {
                @Override
                public void onReceive(DataType dataType, Parcelable data) {
                    if (isAdded()) {
                        setupRecommendationsRow(data);
                        if (selectedRowId == Configuration.RECOMMENDATIONS && selectedPosition >= 0) {
                            int selectedItem = selectedPosition;
                            int rowIndex = mainAdapter.indexOf(findRow(Configuration.RECOMMENDATIONS));
                            setSelectedPosition(rowIndex, true, new ListRowPresenter.SelectItemViewHolderTask(selectedItem));
                        }
                    }
                }
            }).getRecommendations(20);
        }

        // Only refreshes the field used by TV channel clicks. No row changes, so no isAdded check
        // guards it.
        if (!RequestManager.hasCacheFor(DataType.SUBSCRIPTIONS_INFO)) {
            RequestManager.create(getActivity(), new RequestCallback() {
                @Override
                public void onReceive(DataType dataType, Parcelable data) {
                    super.onReceive(dataType, data);
                    if (data instanceof SubscriptionList) {
                        subscriptionList = new ArrayList<>();
                        subscriptionList.addAll(((SubscriptionList) data).getSubscriptions());
                    }
                }
            }).getSubscriptionsInfo();
        }

    }

    /**
     * True when the adapter was never built, was nulled by sign-out, or was cleared to force a
     * reload.
     */
    private boolean shouldRequestData() {
        return mainAdapter == null || mainAdapter.size() == 0;
    }

    /**
     * Sliders are inserted at the top, digest categories are appended in the order of titles, and
     * collections follow after them.
     */
    private void setupDigest(Parcelable data) {
        Digest digest = (Digest) data;
        setupSlidersRow(digest.getSliders());

        Map<Integer, List<Video>> categories = digest.getCategories();
        for (Map.Entry<Integer, Integer> entry : titles.entrySet()) {
            int categoryId = entry.getKey();
            if (categories.containsKey(categoryId)) {
                setupVideoList(categoryId, entry.getValue(), categories.get(categoryId));
            }
        }

        setupCollectionsRow(digest.getCollections());
    }

    /**
     * The row and its header share the COLLECTIONS id, which findRow and the selection listener
     * rely on.
     */
    private void setupCollectionsRow(List<Collection> collections) {
        if (LangUtils.isNotEmpty(collections)) {
            ArrayObjectAdapter adapter = new ArrayObjectAdapter(mainPresenter);
            adapter.addAll(0, collections);
            ListRow row = new ListRow(
                    new HeaderItem(Configuration.COLLECTIONS, getString(R.string.title_collections)), adapter);
            row.setId(Configuration.COLLECTIONS);
            mainAdapter.add(row);
        }
    }

    private void setupSlidersRow(List<DigestAd> sliders) {
        // Keeps only "object" and "feature" sliders, the two kinds the click handler can open.
        List<DigestAd> suitableSliders = LangUtils.filter(sliders, new Condition<DigestAd>() {
            @Override
            public boolean satisfied(DigestAd candidate) {
                return "object".equals(candidate.type) || "feature".equals(candidate.type);
            }
        });
        if (LangUtils.isNotEmpty(suitableSliders)) {
            ArrayObjectAdapter adapter = new ArrayObjectAdapter(mainPresenter);
            adapter.addAll(0, suitableSliders);
            ListRow row = new ListRow(
                    new HeaderItem(Configuration.SLIDERS, getString(R.string.title_promo)), adapter);
            row.setId(Configuration.SLIDERS);
            // Inserted at index 0. setupPromotions runs later in setupData and also inserts at 0,
            // so the promotions row ends up above the sliders.
            mainAdapter.add(0, row);
        }
    }

    private void setupRecommendationsRow(Parcelable data) {
        VideoList videos = (VideoList) data;
        // Placed after promotions and sliders. During setupData promotions are not yet added, so
        // with sliders present the position is 1, and the later promo insert shifts the row to 2.
        // Null data or a null list adds nothing, while an empty list removes an existing
        // recommendations row through setupVideoList.
        int position = 0;
        if (findRow(Configuration.PROMOTIONS) != null) {
            position++;
        }
        if (findRow(Configuration.SLIDERS) != null) {
            position++;
        }

        if (videos != null && videos.getVideos() != null) {
            setupVideoList(Configuration.RECOMMENDATIONS, R.string.title_recommended, videos.getVideos(), position);
        }
    }

    private void requestConfiguration() {
        if (AppConfig.getConfiguration() == null) {
            // The data loader doubles as the callback for the configuration response.
            RequestManager.create(getActivity(), dataLoader).getConfiguration();
        }
    }

    protected void openErrorActivity(int errorCode, String errorMessage) {
        // Starts the error screen only while attached. Its result comes back through
        // onActivityResult with ErrorActivity.REQUEST_CODE.
        if (isAdded()) {
            new ErrorActivity.Builder()
                    .setErrorCode(errorCode)
                    .setErrorMessage(errorMessage)
                    .errorOnStart()
                    .buildAndStart(getActivity());
        }
    }

    private void createAdapter() {
        // An existing adapter is emptied and dropped before a new one replaces it, so no rows
        // carry over into a rebuild.
        if (mainAdapter != null) {
            mainAdapter.clear();
            mainAdapter = null;
        }
        final ListRowPresenter defaultListRowPresenter = new CustomListRowPresenter();
        final ListRowPresenter promoListRowPresenter = new CustomListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE);
        final ListRowPresenter sliderListRowPresenter = new SliderRowPresenter();
        // Picks the row presenter by row id: promotions use no focus zoom, sliders use the slider
        // presenter, and every other row uses the default. Each item is cast to ListRow, so every
        // row added must be one. getPresenters lists all three.
        mainAdapter = new ArrayObjectAdapter(new PresenterSelector() {
            @Override
            public Presenter getPresenter(Object item) {
                return (((ListRow)item).getId() == Configuration.PROMOTIONS ? promoListRowPresenter :
                       ((ListRow)item).getId() == Configuration.SLIDERS ? sliderListRowPresenter :
                        defaultListRowPresenter);
            }

            @Override
            public Presenter[] getPresenters() {
                return new Presenter[] {promoListRowPresenter, defaultListRowPresenter, sliderListRowPresenter};
            }
        });

        setAdapter(mainAdapter);
    }

    private void setupBackground() {
        final Activity activity = getActivity();
        // Loads the background image asynchronously and falls back to the primary background color
        // on error. It is applied only if the fragment is still added when the image arrives.
        Glide.with(activity)
                .load(Background.CURRENT.resource())
                .error(R.color.background_primary)
                .into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable resource,
                                                GlideAnimation<? super GlideDrawable> glideAnimation) {
                        if (isAdded()) {
                            BackgroundManager manager = BackgroundManager.getInstance(activity);
                            manager.attach(activity.getWindow());
                            manager.setDrawable(resource);
                        }
                    }
                });
    }

    private void setupBranding() {
        // Enables the headers column and lets Back return from the rows to the headers.
        setBadgeDrawable(getActivity().getDrawable(R.drawable.branding_banner));

        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);

        setBrandColor(getResources().getColor(R.color.background_secondary));
        setSearchAffordanceColor(getResources().getColor(R.color.search_opaque));
    }

    private void setupEventListeners() {
        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });

        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                      RowPresenter.ViewHolder rowViewHolder, Row row) {

                // Finishes any running item animations in the clicked row's grid, so card views
                // are at their final state before the next screen starts.
                View listRowView = rowViewHolder.view;
                if (listRowView instanceof ListRowView) {
                    RecyclerView.ItemAnimator animator = ((ListRowView) listRowView).getGridView().getItemAnimator();
                    if (animator != null) {
                        animator.endAnimations();
                    }
                }

                if (item instanceof Video) {
                    // The card's parent view is handed to the details screen as the shared
                    // element; this cast assumes Video cards use ImageCardViewEx views.
                    View sharedElementView = ((ImageCardViewEx) itemViewHolder.view).getCardParent();
                    VideoDetailsActivity.show(getActivity(), (Video) item, sharedElementView);
                } else if (item instanceof DigestAd) {
                    DigestAd slider = (DigestAd) item;
                    // An "object" slider opens its video only when one is attached. A "feature"
                    // slider opens a collection built from its objectId and title. Any other type
                    // does nothing.
                    if ("object".equals(slider.type) && slider.video != null) {
                        VideoDetailsActivity.show(getActivity(), ((DigestAd)item).video);
                    } else if ("feature".equals(slider.type)){
                        Collection collection = new Collection(slider.objectId);
                        collection.setTitle(slider.title);
                        CollectionActivity.show(getActivity(), collection);
                    }
                } else if (item instanceof Collection) {
                    CollectionActivity.show(getActivity(), (Collection) item);
                } else if (item instanceof TvStub) {
                    Intent intent = new Intent(getActivity(), TvChannelsActivity.class);
                    startActivity(intent);
                } else if (item instanceof VideoStub) {
                    VideoStub stub = (VideoStub) item;
                    CategoryActivity.show(getActivity(), new Category(stub.getId(), stub.getTitle()));
                } else if (item instanceof Setting) {
                    switch (((Setting) item).getId()) {
                        // Sign-in and redeem start for a result, so onActivityResult can refresh
                        // the user and rows. Sign-out goes through SignOutActivity with this
                        // fragment, and its RESULT_OK triggers performSignOut.
                        case R.id.settings_sign_in:
                            startActivityForResult(new Intent(getActivity(), AuthActivity.class),
                                    RequestCode.AUTHORIZATION);
                            break;
                        case R.id.settings_redeem:
                            startActivityForResult(new Intent(getActivity(), RedeemActivity.class),
                                    RequestCode.REDEEM);
                            break;
                        case R.id.settings_sign_out:
                            SignOutActivity.show(getActivity(), MainFragment.this);
                            break;
                        case R.id.settings_about:
                            startActivity(new Intent(getActivity(), AboutActivity.class));
                            break;
                    }
                } else if (item instanceof TvChannel) {
                    // A guest is sent to sign-in. A signed-in user plays a channel that is free or
                    // covered by subscriptionList, and otherwise starts the purchase flow, whose
                    // result is handled under RequestCode.PURCHASE.
                    if (!UserSession.isLoggedIn()) {
                        AuthActivity.show(getActivity());
                    } else {
                        TvChannel channel = (TvChannel) item;
                        if (DomainUtils.isFree(channel) || DomainUtils.isPurchased(channel, subscriptionList)) {
                            TvPlayerActivity.play(getActivity(), (TvChannel) item);
                        } else {
                            PurchaseActivity.purchaseTvChannel(
                                    getActivity(),
                                    MainFragment.this,
                                    channel,
                                    new ArrayList<>(),
                                    subscriptionList);
                        }
                    }
                } else if (item instanceof PromoWrapper) {
                    PromoWrapper promoWrapper = (PromoWrapper) item;
                    PromoActivity.launchPromoFlow(MainFragment.this, promoWrapper.promo);
                }
            }
        });

        setOnItemViewSelectedListener(onItemViewSelectedListener);
    }

    /**
     * Records every focus change so the same card can be refocused after a reload or recreation.
     */
    private final OnItemViewSelectedListener onItemViewSelectedListener = new OnItemViewSelectedListener() {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            saveSelection((int) row.getId(), item);
        }
    };

    /**
     * indexOf yields -1 when the item is not in that row's adapter, which later disables restore.
     * An unknown row id resets the index to 0.
     */
    private void saveSelection(int selectedRowId, Object item) {
        ListRow selectedRow = findRow(selectedRowId);
        if (selectedRow != null) {
            selectedPosition = ((ArrayObjectAdapter) selectedRow.getAdapter()).indexOf(item);
        } else {
            selectedPosition = 0;
        }

        this.selectedRowId = selectedRowId;
    }

    /**
     * Logs out through RequestManager with cache clearing, then clears the session user and the
     * user shown in settings.
     */
    private void performSignOut() {
        RequestManager.create(getActivity()).clearCacheAfter().doLogOut();
        UserSession.setUser(null);
        if (settings != null) settings.setUser(null);
    }

    /**
     * Matching rows are gathered first and removed afterwards, because removing during the index
     * loop would shift later rows and overrun the size read at its start.
     */
    private void removeListRows(List<Integer> ids) {
        List<Row> rows = new ArrayList<>();
        for (int ix = 0, size = mainAdapter.size(); ix < size; ix++) {
            Row row = (Row) mainAdapter.get(ix);
            if (ids.contains((int) row.getId())) {
                rows.add(row);
            }
        }
        for (Row row : rows) {
            mainAdapter.remove(row);
        }
    }

    /**
     * Returns the first row whose id matches, or null when none matches or mainAdapter is null.
     * This null-safety lets the position counting in syncData run before any rows exist.
     */
    private ListRow findRow(int id) {
        for (int ix = 0, size = mainAdapter == null ? 0 : mainAdapter.size(); ix < size; ix ++) {
            ListRow row = (ListRow) mainAdapter.get(ix);
            if (id == (int) row.getId()) {
                return row;
            }
        }
        return null;
    }

    private void updateGlobalRecommendations() {
        // Starts RecommendationService after each full load.
        Intent recommendationIntent = new Intent(getActivity(), RecommendationService.class);
        getActivity().startService(recommendationIntent);
    }

    /**
     * Dispatches on the payload type. Any other type, including null, adds no row and leaves
     * existing rows alone.
     */
    private void setupVideoList(int id, @StringRes int title, Parcelable data) {
        if (data instanceof VideoList) {
            setupVideoList(id, title, ((VideoList)data).getVideos());
        } else if (data instanceof TvChannelsList) {
            setupTvChannelsList(id, title, ((TvChannelsList)data).getTvChannels());
        }
    }

    /**
     * Without a position, the row is appended at the end, which fixes the order of rows added in
     * setupData.
     */
    private void setupVideoList(int id, @StringRes int title, List<Video> videos) {
        setupVideoList(id, title, videos, mainAdapter.size());
    }

    /**
     * An empty or null list removes any existing row with this id. Otherwise the list is cut to
     * ten, and a stub is added only when exactly ten remain. For example, 25 videos give 10 cards
     * plus a stub, and 7 videos give 7 cards. If a row with this id exists, it is merged in place
     * and the freshly built row is discarded; otherwise the new row goes in at position.
     */
    private void setupVideoList(int id, @StringRes int title, List<Video> videos, int position) {
        if (LangUtils.isEmpty(videos)) {
            removeListRows(Collections.singletonList(id));
        } else {
            videos = videos.subList(0, Math.min(videos.size(), DEFAULT_ITEMS_PER_ROW_COUNT));
            ArrayObjectAdapter adapter = new ArrayObjectAdapter(mainPresenter);
            adapter.addAll(0, videos);
            VideoStub stub = videos.size() < DEFAULT_ITEMS_PER_ROW_COUNT ? null : createVideoStub(id);
            if (stub != null) adapter.add(stub);

            ListRow row = new ListRow(new HeaderItem(id, getString(title)), adapter);
            row.setId(id);

            Row possibleDuplicate = findRow(id);
            int possibleDuplicateIndex;
            if (possibleDuplicate != null) {
                possibleDuplicateIndex = mainAdapter.indexOf(possibleDuplicate);
            }
            else {
                possibleDuplicateIndex = -1;
            }

            if ((possibleDuplicate != null) && (possibleDuplicateIndex >= 0)) {
                mergeRowData(id, videos);
            } else {
                mainAdapter.add(position, row);
            }
        }
    }

    /**
     * Updates an existing row's cards in place, keeping the row object and its position, so focus
     * within the adapter is not rebuilt.
     */
    private void mergeRowData(int rowId, List<Video> videos) {
        ListRow row = findRow(rowId);
        if (row == null)
            return;

        ArrayObjectAdapter rowAdapter = (ArrayObjectAdapter)row.getAdapter();
        List<Object> adapterVideos = ((ArrayObjectAdapter)row.getAdapter()).unmodifiableList();

        // Backwards, because adapterVideos is a live view that shrinks with each removal.
        for (int i = adapterVideos.size() - 1; i >= 0; --i) {
            Object possibleVideo = adapterVideos.get(i);
            // Only Video items are considered for removal; the stub card is never removed here,
            // and removal relies on Video equality.
            possibleVideo = (possibleVideo instanceof Video ? possibleVideo : null);
            if (possibleVideo == null)
                continue;
            if (!videos.contains(possibleVideo)) {
                rowAdapter.remove(possibleVideo);
            }
        }

        // New videos before the first one already shown are each inserted at index 0. New videos
        // after that point go at size minus 1, which is just before the last card, the stub when
        // one is present.
        boolean oldDataReached = false;

        for (int i = 0; i < videos.size(); ++i) {
            Video video = videos.get(i);
            if (!adapterVideos.contains(video)) {
                if (oldDataReached) {
                    rowAdapter.add(rowAdapter.size() - 1, video);
                } else {
                    rowAdapter.add(0, video);
                }
            } else {
                oldDataReached = true;
            }
        }

        VideoStub rowAdapterStub = null;

        for (int i = 0; i < rowAdapter.size(); ++i) {
            Object possibleStub = rowAdapter.get(i);
            if (possibleStub instanceof VideoStub) {
                rowAdapterStub = (VideoStub)possibleStub;
                break;
            }
        }

        // With a stub, the threshold is 11 items, so 9 videos plus a stub make 10 and the stub is
        // removed. Without a stub, fewer than 10 videos leave the row as is. Otherwise a missing
        // stub is appended. createVideoStub can return null while no configuration is loaded.
        if (rowAdapter.size() < (rowAdapterStub == null ? DEFAULT_ITEMS_PER_ROW_COUNT : DEFAULT_ITEMS_PER_ROW_COUNT + 1)) {
            // remove stub, because item count has become less than DEFAULT_ITEMS_PER_ROW_COUNT
            if (rowAdapterStub != null) {
                rowAdapter.remove(rowAdapterStub);
            }
            return;
        }
        if (rowAdapterStub == null) {
            // create stub, because item count has become more than DEFAULT_ITEMS_PER_ROW_COUNT
            rowAdapter.add(createVideoStub(rowId));
        }
    }

    /**
     * The stub carries the category id and two strings from CategoryHelper. Without a loaded
     * configuration it returns null, and callers then add no stub.
     */
    public VideoStub createVideoStub(int categoryId) {
        Category category = findCategory(categoryId);
        return category == null ? null : new VideoStub(category.id,
                getString(CategoryHelper.categoryStub(category.id)),
                getString(CategoryHelper.categoryTitle(category.id)));
    }

    /**
     * Same lookup as createVideoStub, but builds a TvStub, which TextPresenter draws at TV stub
     * dimensions.
     */
    public TvStub createTvStub(int categoryId) {
        Category category = findCategory(categoryId);
        return category == null ? null : new TvStub(category.id,
                getString(CategoryHelper.categoryStub(category.id)),
                getString(CategoryHelper.categoryTitle(category.id)));
    }

    /**
     * Prefers the category from the loaded configuration and falls back to a local one. The result
     * is null only when there is no configuration or the id is SLIDERS.
     */
    private Category findCategory(int categoryId) {
        Configuration config = AppConfig.getConfiguration();
        if (config == null) return null;
        Category category = config.findCategory(categoryId);
        if (category == null) {
            category = createLocalCategory(categoryId);
        }
        return category;
    }

    /**
     * Unlike the video rows, an empty list neither removes nor merges anything, and a filled list
     * is always appended at the end, even if a row with that id already exists.
     */
    private void setupTvChannelsList(int id, @StringRes int title, List<TvChannel> items) {
        if(!LangUtils.isEmpty(items)) {
            items = items.subList(0, Math.min(items.size(), DEFAULT_ITEMS_PER_ROW_COUNT));
            ArrayObjectAdapter adapter = new ArrayObjectAdapter(mainPresenter);
            adapter.addAll(0, items);
            TvStub stub = items.size() < DEFAULT_ITEMS_PER_ROW_COUNT ? null : createTvStub(id);
            if (stub != null) adapter.add(stub);

            ListRow row = new ListRow(new HeaderItem(id, getString(title)), adapter);
            row.setId(id);

            int position = mainAdapter.size();
            mainAdapter.add(position, row);
        }
    }

    /**
     * SLIDERS gets no category, so the slider row never receives a stub. Any other id gets a
     * category carrying only the id.
     */
    private Category createLocalCategory(int categoryId) {
        switch (categoryId) {
            case Configuration.SLIDERS:
                return null;
            default:
                return new Category(categoryId, null);
        }
    }

    /**
     * Call order fixes the final layout from top to bottom: promotions, sliders, recommendations,
     * bought, favorites, premieres, TV, subscriptions, digest categories, collections, settings.
     * The position arithmetic in syncData and setupRecommendationsRow assumes this layout. The
     * subscriptions entry must be present in the map.
     */
    protected void setupData(Map<DataType, Parcelable> data) {
        performEntranceTransitionDelayed();
        SubscriptionList subscriptionsList = (SubscriptionList) data.get(DataType.SUBSCRIPTIONS_INFO);
        subscriptionList = new ArrayList<>(subscriptionsList.getSubscriptions());

        setupVideoList(Configuration.BOUGHT, R.string.title_bought, data.get(DataType.BOUGHT));
        setupVideoList(Configuration.FAVORITES, R.string.title_favorites, data.get(DataType.FAVORITES_MOVIES));
        setupVideoList(Configuration.PREMIERES, R.string.title_premieres, data.get(DataType.PREMIERES));
        setupVideoList(Configuration.TV, R.string.title_tv, data.get(DataType.TV_DIGEST));
        setupVideoList(Configuration.SUBSCRIPTIONS, R.string.title_subscriptions, data.get(DataType.SUBSCRIPTIONS));

        setupDigest(data.get(DataType.DIGEST));
        setupRecommendationsRow(data.get(DataType.RECOMMENDATIONS));

        setupPromotions();

        settings = new SettingsRow(getActivity());
        settings.setId(R.id.settings_row);
        settings.setUser(UserSession.getUser());
        mainAdapter.add(settings);

        // Restores focus only when the saved row still exists; indexOf returns -1 for a missing
        // row, so restore is skipped.
        if (selectedPosition >= 0) {
            ListRow selectedRow = findRow(selectedRowId);
            int selectedRowIndex = mainAdapter.indexOf(selectedRow);
            if (selectedRowIndex > -1) {
                setSelectedPosition(selectedRowIndex, false, new ListRowPresenter.SelectItemViewHolderTask(selectedPosition));
            }
        }
        // Ends the progress shown by requestData and refreshes the recommendations service.
        controller.hideProgress();
        updateGlobalRecommendations();
    }

    private void setupPromotions() {
        ObretroTvApp app = (ObretroTvApp) getActivity().getApplication();
        DeviceInfo deviceInfo = app.getDeviceInfo();
        PromoStateHelper promoStateHelper = new PromoStateHelper(getActivity());
        boolean isPromoActive = promoStateHelper.isActive();

        // The promo row appears only when the device vendor supports promos and the promo has not
        // been consumed. consumePromo in onActivityResult turns the second condition off.
        if (deviceInfo.getVendor().capabilities.supportsPromo() && isPromoActive) {
            PromoWrapper localPromoWrapper = new PromoWrapper(
                    R.string.promo_card_title,
                    R.string.promo_card_description,
                    null);

            ArrayObjectAdapter adapter = new ArrayObjectAdapter(mainPresenter);
            adapter.add(localPromoWrapper);
            long id = Configuration.PROMOTIONS;
            ListRow row = new ListRow(new HeaderItem(id, getString(R.string.title_promotions)), adapter);
            row.setId(id);
            // Inserted at index 0 after sliders, so it becomes the first row.
            mainAdapter.add(0, row);
        }
    }

    private void performEntranceTransitionDelayed() {
        // Starts the entrance transition prepared in onCreate after 500 ms, on the looper of the
        // thread calling setupData.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startEntranceTransition();
            }
        }, 500);
    }

    /**
     * Row presenter for every row except sliders. SYNC_ACTIVATED_CUSTOM stops Leanback from
     * toggling the activated state itself, and each new row view holder is set activated, so rows
     * always render in their activated look. Child rounded corners are turned off.
     */
    private static class CustomListRowPresenter extends ListRowPresenter  {

        public CustomListRowPresenter() {
            init();
        }

        /**
         * Takes a Leanback focus zoom factor; createAdapter passes ZOOM_FACTOR_NONE for the
         * promotions row.
         */
        public CustomListRowPresenter(int focusZoomFactor) {
            super(focusZoomFactor);
            init();
        }

        private void init() {
            setSyncActivatePolicy(RowPresenter.SYNC_ACTIVATED_CUSTOM);
            enableChildRoundedCorners(false);
        }

        @Override
        protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
            RowPresenter.ViewHolder result = super.createRowViewHolder(parent);
            result.setActivated(true);
            return result;
        }
    }
}

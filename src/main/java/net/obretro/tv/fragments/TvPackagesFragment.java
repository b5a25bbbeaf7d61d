/*
 * Shows TV packages as rows of a leanback browse screen, with one row of channels per package
 * under a TvHeader and an optional favorites row kept at index 0. Package and favorites data
 * arrive asynchronously through TvRequestCallback and are cached in fields, so that a resume can
 * rebuild the rows without a new request. Once the package rows exist, the billing status fragment
 * is asked for each package's status and calls back into updateStatus, which fills in the headers
 * and adds or removes a subscribe card at the head of each row. Clicks lead to the player, the
 * purchase screen or authorization, and a successful purchase or sign-in clears the cached lists
 * and rows so that everything is fetched again. Billing holds a reference to this fragment only
 * between onStart and onStop.
 */
package net.obretro.tv.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.model.Configuration;
import net.obretro.model.Subscription;
import net.obretro.model.TvChannel;
import net.obretro.model.TvChannelsList;
import net.obretro.model.TvPackage;
import net.obretro.model.TvPackageList;
import net.obretro.model.TvPackageStatus;
import net.obretro.model.TvStub;
import net.obretro.tv.AppConfig;
import net.obretro.tv.R;
import net.obretro.tv.UserSession;
import net.obretro.tv.activities.RequestCode;
import net.obretro.tv.auth.AuthActivity;
import net.obretro.tv.auth.Background;
import net.obretro.tv.player.TvPlayerActivity;
import net.obretro.tv.presenters.TextPresenter;
import net.obretro.tv.presenters.TvChannelPresenter;
import net.obretro.tv.presenters.TvHeader;
import net.obretro.tv.presenters.TvPackageHeaderPresenter;
import net.obretro.tv.purchase.PurchaseActivity;
import net.obretro.tv.purchase.utils.DomainUtils;
import net.obretro.utils.LangUtils;

public class TvPackagesFragment extends BrowseFragment {

    /**
     * One callback instance is shared by the packages request and the favorites request, and it
     * switches on the DataType it receives.
     */
    private TvRequestCallback requestCallback;
    /**
     * Status source for purchases and subscriptions, obtained through the fragment manager; it is
     * the component that calls updateStatus on this fragment.
     */
    private TvPackageStatusFragment billing;
    
    /**
     * Outer adapter of ListRows; when favorites are present they sit at index 0 and package rows
     * follow.
     */
    private ArrayObjectAdapter adapter;
    /**
     * Chooses a card presenter by item class, so one row can mix channel cards with a text
     * subscribe card.
     */
    private ClassPresenterSelector packageContentPresenter;

    /**
     * Null means packages were not received yet, an empty list means none exist, and anything else
     * means rows can be built; doRequestDataIfNeeded branches on exactly these three states.
     */
    private List<TvPackage> savedPackagesList;
    private List<TvChannel> savedFavoritesChannels;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestCallback = new TvRequestCallback();
        this.billing = TvPackageStatusFragment.obtain(getFragmentManager());

        this.packageContentPresenter = new ClassPresenterSelector();
        this.packageContentPresenter.addClassPresenter(TvChannel.class, new TvChannelPresenter(getActivity()));
        this.packageContentPresenter.addClassPresenter(TvStub.class, new TextPresenter(R.dimen.video_image_width, R.dimen.video_image_width));

        // With the custom sync policy the presenter leaves row activation to this code, and each
        // row view holder is created already activated.
        this.adapter = new ArrayObjectAdapter(new ListRowPresenter() {
            {
                setSyncActivatePolicy(RowPresenter.SYNC_ACTIVATED_CUSTOM);
                enableChildRoundedCorners(false);
                setHeaderPresenter(new TvPackageHeaderPresenter());
            }

            @Override
            protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
                final RowPresenter.ViewHolder result = super.createRowViewHolder(parent);
                result.setActivated(true);
                return result;
            }
        });

        // Disabled before the view exists, so the rows fragment is made with it, rows or none.
        setHeadersState(HEADERS_DISABLED);
        setAdapter(this.adapter);

        // The entrance transition is prepared only on a fresh creation and is started later by
        // performEntranceTransitionDelayed once packages are set up.
        if (savedInstanceState == null) {
            prepareEntranceTransition();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getProgressBarManager().disableProgressBar();
        // Billing gets a reference to this fragment so it can push statuses into updateStatus;
        // onStop clears the reference again so a stopped fragment is not updated.
        this.billing.setFragment(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.billing.setFragment(null);

        // Drops the cached package response, so the next packages request is not answered from
        // that cache.
        RequestManager.removeCacheFor(DataType.TV_PACKAGES);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reuses the cached package list when one exists, so returning to the screen does not
        // start a new request.
        doRequestDataIfNeeded();

        // Maybe it is better to wait for OK from TvPackageStatus
        requestFavoriteChannels();
    }

    /**
     * Example: the first resume sees null and sends a request; a later resume with three cached
     * packages goes to setupTvPackages, whose size check keeps it from adding the rows twice.
     */
    private void doRequestDataIfNeeded() {
        if (savedPackagesList == null) {
            requestTvPackages();
        } else if (savedPackagesList.isEmpty()) {
            showTvChannelsNotAvailableScreen();
        } else {
            setupTvPackages();
        }
    }

    private void showTvChannelsNotAvailableScreen() {
        /*
            TODO: implement not available layer for tv channels
         */
    }

    /**
     * The favorites row is rebuilt as a whole each time. Replacing index 0 relies on that row
     * having only ever been inserted at index 0, for example [favorites, p1, p2] becomes
     * [newFavorites, p1, p2].
     */
    private void setupFavoriteChannels() {
        // Favorites row is put in first position
        if (LangUtils.isNotEmpty(savedFavoritesChannels)) {
            ArrayObjectAdapter channelsAdapter = new ArrayObjectAdapter(packageContentPresenter);
            channelsAdapter.addAll(0, savedFavoritesChannels);
            TvHeader header = new TvHeader(Configuration.FAVORITES, getString(R.string.title_favorites));
            header.setChannelsCount(savedFavoritesChannels.size());
            // Favorites are marked purchased so their header does not show the state of an
            // unbought package.
            header.setPurchased(true);

            if (findRowById(Configuration.FAVORITES) == null) {
                adapter.add(0, new ListRow(Configuration.FAVORITES, header, channelsAdapter));
            } else {
                adapter.replace(0, new ListRow(Configuration.FAVORITES, header, channelsAdapter));
            }
        } else {
            // it can be the case when user sign out
            ListRow favoritesRow = findRowById(Configuration.FAVORITES);
            if (favoritesRow != null) {
                adapter.remove(favoritesRow);
            }
        }
    }

    @Override
    public void startHeadersTransition(boolean withHeaders) {
        // Headers transition is suppressed
    }

    /**
     * Statuses are applied by row id, and ids with no matching row (for example after the adapter
     * was cleared) or with a null status are skipped. Each row's header is changed in place, and
     * position 0 of that row's channel adapter holds the subscribe card for an unpurchased
     * package. The local adapter below is the row's channel adapter, while this.adapter is the
     * outer list of rows.
     */
    void updateStatus(final Map<Integer, TvPackageStatus> statusMap) {
        for (Integer packageId : statusMap.keySet()) {
            ListRow packageRow = findRowById(packageId);
            TvPackageStatus status = statusMap.get(packageId);

            if (packageRow == null || status == null) {
                // Just skip
                continue;
            }

            TvHeader tvHeader = (TvHeader) packageRow.getHeaderItem();
            tvHeader.setDescription(status.getDescription());
            tvHeader.setChannelsCount(status.getChannelsCount());
            tvHeader.setExpiration(status.getExpiration());
            tvHeader.setPrice(status.getPrice());
            tvHeader.setPurchased(status.isPurchased());

            ArrayObjectAdapter adapter = (ArrayObjectAdapter) packageRow.getAdapter();
            // An empty channel row has no card, so the size check keeps get(0) from running on it.
            final boolean hasSubscribeCard = (adapter.size() > 0) && (adapter.get(0) instanceof TvStub);

            if (status.isPurchased()) {
                // remove "buy" card
                if (hasSubscribeCard) {
                    adapter.removeItems(0, 1);
                    setupUI();
                }
            } else {
                // The stub carries the package id, so a click on it can find its package through
                // DomainUtils.getPackageForId.
                final TvStub subscribeItem = new TvStub(packageId, getString(R.string.button_subscribe), null);
                if (hasSubscribeCard) {
                    adapter.replace(0, subscribeItem);
                } else {
                    adapter.add(0, subscribeItem);
                    // setupUI is called again whenever a row's item count changes, so the headers
                    // stay disabled and unfocusable.
                    setupUI();
                }
            }
            // The headers were changed in place, which the outer adapter cannot detect, so every
            // row is reported as changed and is bound again.
            this.adapter.notifyArrayItemRangeChanged(0, this.adapter.size());
        }
    }

    /**
     * Linear search over the outer adapter that returns the first ListRow with that id, or null.
     * Package ids and Configuration.FAVORITES are looked up in the same id space.
     */
    private ListRow findRowById(final int rowId) {
        for (int index = 0, size = adapter.size(); index < size; index++) {
            Object item = adapter.get(index);
            if (item instanceof ListRow) {
                if (rowId == ((ListRow) item).getId()) {
                    return (ListRow) item;
                }
            }
        }
        return null;
    }

    private void setupTvPackages() {
        // Rows are built only into an outer adapter holding no rows but the favorites one, so
        // returning to this fragment with packages already loaded does not duplicate them.
        if (this.adapter.size() == (findRowById(Configuration.FAVORITES) != null ? 1 : 0)) {
            for (TvPackage tvPackage : savedPackagesList) {
                ListRow packageRow = createTvPackageRow(tvPackage);
                adapter.add(packageRow);
                // Statuses come back asynchronously through updateStatus, which can only find rows
                // that have already been added to the adapter.
                billing.requestStatusForPackages(this.savedPackagesList);
            }
        }
        // The transition is started even when no rows were added, so a resume still finishes the
        // entrance prepared in onCreate.
        performEntranceTransitionDelayed();
    }

    /**
     * The row id equals the package id, which is what lets findRowById and updateStatus match a
     * status to its row. The promo phrase is only an initial description that the status later
     * replaces.
     */
    private ListRow createTvPackageRow(TvPackage tvPackage) {
        ArrayObjectAdapter channelsAdapter = new ArrayObjectAdapter(packageContentPresenter);
        channelsAdapter.addAll(0, tvPackage.getChannels());
        TvHeader header = new TvHeader(tvPackage.getId(), tvPackage.getTitle());
        header.setDescription(tvPackage.getPromoPhrase());

        return new ListRow(tvPackage.getId(), header, channelsAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupBranding();
        setupBackground();
        setupListeners();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCode.PURCHASE) {
            // After this purchase result, cached data and the billing state are dropped and the
            // rows are cleared. The packages are requested again when onResume runs and sees
            // savedPackagesList as null.
            if (resultCode == 2) {
                AppConfig.setShouldUpdatePurchaseState(true);
                RequestManager.removeCacheFor(DataType.TV_PACKAGES);
                RequestManager.removeCacheFor(DataType.SUBSCRIPTIONS_INFO);
                billing.invalidate();
                billing.requestActualData();
                this.savedPackagesList = null;
                this.savedFavoritesChannels = null;
                this.adapter.clear();
            }
        } else if (requestCode == RequestCode.AUTHORIZATION) {
            // After a successful sign-in the rows and cached lists are cleared, and
            // doRequestDataIfNeeded then sends a new packages request at once.
            if (resultCode == AuthActivity.RESULT_AUTH_SUCCESS) {
                this.adapter.clear();
                this.savedPackagesList = null;
                this.savedFavoritesChannels = null;
                billing.invalidate();
                billing.requestActualData();
                this.doRequestDataIfNeeded();
            }
        }
    }

    private void setupListeners() {
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                      RowPresenter.ViewHolder rowViewHolder, Row row) {
                if (item instanceof TvChannel) {
                    TvChannel channel = (TvChannel) item;
                    // Whether the channel can be played is decided by billing from the packages
                    // that contain it, taken from the cached list.
                    List<TvPackage> parentPackages =  DomainUtils.getParentPackagesForChannel(savedPackagesList, channel);

                    if (billing.isChannelAvailable(parentPackages)) {
                        TvPlayerActivity.play(getActivity(), (TvChannel) item);
                    } else {
                        startChannelPurchase(
                                channel,
                                new ArrayList<>(savedPackagesList),
                                billing.getSubscriptions());
                    }
                } else if (item instanceof TvStub) {
                    TvStub stub = (TvStub) item;
                    // A null result, when the stub's id matches no cached package, means the click
                    // does nothing.
                    TvPackage tvPackage = DomainUtils.getPackageForId(stub.getId(), savedPackagesList);
                    if (tvPackage != null) {
                        startPackagePurchase(tvPackage, billing.getSubscriptions());
                    }
                }
            }
        });
    }

    /**
     * A signed-out user is sent to authorization instead of the purchase screen; a successful
     * sign-in then reloads this screen through onActivityResult.
     */
    private void startChannelPurchase(TvChannel product, ArrayList<TvPackage> packageList, ArrayList<Subscription> subscriptions) {
        if (UserSession.isLoggedIn()) {
            PurchaseActivity.purchaseTvChannel(getActivity(), this, product, packageList, subscriptions);
        } else {
            AuthActivity.show(this);
        }
    }

    private void startPackagePurchase(TvPackage product, ArrayList<Subscription> subscriptions) {
        if (UserSession.isLoggedIn()) {
            PurchaseActivity.purchase(getActivity(), this, product, subscriptions);
        } else {
            AuthActivity.show(this);
        }
    }


    /**
     * Sets the header state to disabled again and removes focus from the headers view, if it
     * exists, so D-pad navigation stays inside the rows.
     */
    private void setupUI() {
        setHeadersState(BrowseFragment.HEADERS_DISABLED);

        Fragment headersFragment = getHeadersFragment();
        if (headersFragment != null && headersFragment.getView() != null) {
            headersFragment.getView().clearFocus();
            headersFragment.getView().setFocusable(false);
            headersFragment.getView().setFocusableInTouchMode(false);
        }
    }

    private void setupBranding() {
        setTitle(getString(R.string.title_tv));
        setSearchAffordanceColor(getResources().getColor(R.color.search_opaque));
    }

    /**
     * The activity is captured before the asynchronous load. The BackgroundManager is attached to
     * that activity's window only once the image is ready, and a load error falls back to the
     * primary background color.
     */
    private void setupBackground() {
        final Activity activity = getActivity();
        Glide.with(activity)
                .load(Background.CURRENT.resource())
                .error(R.color.background_primary)
                .into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        BackgroundManager manager = BackgroundManager.getInstance(activity);
                        manager.attach(activity.getWindow());
                        manager.setDrawable(resource);
                    }
                });
    }

    private void requestTvPackages() {
        RequestManager.create(getActivity(), requestCallback).getTvPackages();
    }

    /**
     * Favorites are requested only for a logged-in user, so a signed-out user never gets a
     * favorites response.
     */
    private void requestFavoriteChannels() {
        if (UserSession.isLoggedIn()) {
            RequestManager.create(getActivity(), requestCallback).getFavoritesTv();
        }
    }

    private void performEntranceTransitionDelayed() {
        // The Handler belongs to the looper of the calling thread, and startEntranceTransition
        // runs 500 ms after it is posted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startEntranceTransition();
            }
        }, 500);
    }

    private final class TvRequestCallback extends RequestCallback {

        @Override
        public void onError(DataType dataType, int resultCode, String errorMessage , Bundle resultData) {
            // TODO: Handle errors
        }

        @Override
        public void onReceive(DataType dataType, Parcelable data, Bundle resultData) {
            // Responses that arrive after the fragment has been removed are ignored. setupUI runs
            // for each response that is accepted.
            if (isAdded()) {
                setupUI();
                switch (dataType) {
                    case TV_PACKAGES:
                        // The list is saved before the empty check, so a later
                        // doRequestDataIfNeeded sees an empty list and does not request again.
                        savedPackagesList = ((TvPackageList) dataType.cast(data)).getPackages();
                        if (savedPackagesList != null && savedPackagesList.isEmpty()) {
                            showTvChannelsNotAvailableScreen();
                            break;
                        }

                        setupTvPackages();
                        // Favorites are requested after the package rows exist, so
                        // setupFavoriteChannels can put its row in front of them.
                        requestFavoriteChannels();
                        break;
                    case FAVORITES_TV:
                        savedFavoritesChannels = ((TvChannelsList) dataType.cast(data)).getTvChannels();
                        setupFavoriteChannels();
                }
            }
        }
    }

}

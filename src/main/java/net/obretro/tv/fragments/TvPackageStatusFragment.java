/*
 * Keeps the user's subscriptions in a headless fragment that survives activity recreation, and
 * turns them into a status per TV package for TvPackagesFragment. requestStatusForPackages stores
 * the packages, then delivers at once from the cached subscriptions or starts a single load.
 * deliverStatus only sends a map once a fragment, the packages and the subscriptions are all set,
 * so those three may arrive in any order. invalidate and requestActualData drop or refresh the
 * cached subscriptions.
 */
package net.obretro.tv.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.model.Subscription;
import net.obretro.model.SubscriptionList;
import net.obretro.model.Tariff;
import net.obretro.model.TvPackage;
import net.obretro.model.TvPackageStatus;
import net.obretro.tv.purchase.PriceManager;
import net.obretro.tv.purchase.utils.DomainUtils;
import net.obretro.tv.purchase.utils.PurchaseUtils;
import net.obretro.utils.LangUtils;
import net.obretro.utils.Ln;

/**
 * Headless, retained fragment that loads the user's subscriptions and tells TvPackagesFragment the
 * status of each TV package. A package is purchased when it is free or its subscription is bought.
 */
public class TvPackageStatusFragment extends Fragment {

    /**
     * The same tag names the fragment in the FragmentManager and prefixes the log lines.
     */
    private static final String TAG = TvPackageStatusFragment.class.getSimpleName();

    private TvPackagesFragment fragment;
    private List<TvPackage> packages;
    private ArrayList<Subscription> subscriptions;
    private boolean loading;

    /**
     * Finds the fragment by its tag, or adds a new one.
     */
    public static TvPackageStatusFragment obtain(FragmentManager manager) {
        // Looked up by tag first, so after recreation the retained instance, with its loaded
        // subscriptions, is reused instead of a new empty one.
        TvPackageStatusFragment result = (TvPackageStatusFragment) manager.findFragmentByTag(TAG);
        if (result == null) {
            result = new TvPackageStatusFragment();
            manager.beginTransaction().add(result, TAG).commit();
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so subscriptions, packages and the loading flag outlive a configuration change;
        // the fragment reference is reset through setFragment.
        setRetainInstance(true);
    }

    /**
     * A non-null fragment gets the known status at once.
     */
    void setFragment(TvPackagesFragment fragment) {
        // Passing null detaches the receiver; deliverStatus then returns without sending anything.
        this.fragment = fragment;
        deliverStatus();
    }

    void requestStatusForPackages(List<TvPackage> packages) {
        this.packages = packages;
        // With cached subscriptions the status is sent at once. While a load is running nothing
        // new starts; its answer delivers for the packages stored here, which are always the
        // latest.
        if (subscriptions != null) {
            deliverStatus();
        } else if (!loading) {
            loadSubscriptions();
        }
    }

    void invalidate() {
        // Only the cache is dropped; the next requestStatusForPackages call starts a new load.
        subscriptions = null;
    }

    /**
     * Loads the subscriptions again from the server, past the cache.
     */
    void requestActualData() {
        // Drops the manager's cached answer first, so the request below goes to the server. This
        // path does not check the loading flag.
        RequestManager.removeCacheFor(DataType.SUBSCRIPTIONS_INFO);
        loadSubscriptions();
    }

    /**
     * True when one of the packages that hold a channel is free or bought.
     */
    boolean isChannelAvailable(List<TvPackage> parentPackages) {
        // An empty list gives false.
        for (TvPackage tvPackage : parentPackages) {
            if (isPurchased(tvPackage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty until the subscriptions are loaded.
     */
    ArrayList<Subscription> getSubscriptions() {
        // Before loading, or after a failed load, callers get a new empty list, never null.
        return subscriptions == null ? new ArrayList<Subscription>() : subscriptions;
    }

    private void loadSubscriptions() {
        // Without an activity nothing is requested and loading stays false, so a later call can
        // try again.
        if (getActivity() == null) {
            return;
        }
        loading = true;
        RequestManager.create(getActivity(), new RequestCallback() {
            @Override
            public void onReceive(DataType dataType, Parcelable data) {
                loading = false;
                // Copied into an ArrayList so getSubscriptions can return that type.
                subscriptions = new ArrayList<>(((SubscriptionList) data).getSubscriptions());
                deliverStatus();
            }

            @Override
            public void onError(DataType dataType, int errorId, String message) {
                loading = false;
                // On failure the subscriptions stay null, so no status is sent and the next
                // requestStatusForPackages retries the load.
                Ln.e(TAG, "Could not load subscriptions. [%1$s] %2$s", errorId, message);
            }
        }).getSubscriptionsInfo();
    }

    private void deliverStatus() {
        // Any of the three still missing means there is nothing to send yet.
        if (fragment == null || packages == null || subscriptions == null) {
            return;
        }
        Map<Integer, TvPackageStatus> statusMap = new HashMap<>();
        for (TvPackage tvPackage : packages) {
            Subscription subscription = findSubscription(tvPackage);
            // The price comes from the subscription's first tariff. No matching subscription, or
            // no tariff, leaves the price null.
            Tariff tariff = subscription == null ? null : LangUtils.first(subscription.tariffs);

            TvPackageStatus status = new TvPackageStatus()
                    .setTitle(tvPackage.getTitle())
                    .setDescription(tvPackage.getDescription());
            status.setId(tvPackage.getId());
            status.setChannelsCount(tvPackage.size());
            status.setPrice(tariff == null ? null : PriceManager.getPriceFor(tariff.appProductId));
            status.setExpiration(DomainUtils.getExpiration(subscription));
            status.setPurchased(isPurchased(tvPackage));
            // The map is keyed by package id; if two packages share an id, the later one wins.
            statusMap.put(tvPackage.getId(), status);
        }
        fragment.updateStatus(statusMap);
    }

    private boolean isPurchased(TvPackage tvPackage) {
        // A free package counts as purchased even without a subscription.
        return DomainUtils.isFree(tvPackage) || DomainUtils.isPurchased(findSubscription(tvPackage));
    }

    private Subscription findSubscription(TvPackage tvPackage) {
        return DomainUtils.findById(PurchaseUtils.getSubscriptionId(tvPackage), subscriptions);
    }
}

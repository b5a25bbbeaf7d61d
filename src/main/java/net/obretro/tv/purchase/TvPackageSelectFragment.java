/*
 * Lets the user pick which TV package to buy for a channel, as a leanback guided step hosted by
 * TvPackageSelectActivity. The channel, packages and subscriptions are read from the activity's
 * launching intent. If no packages arrived, onStart loads them through RequestManager while the
 * activity shows progress. The packages that DomainUtils reports as parents of the channel are
 * either handed straight to the activity when there is exactly one, or shown as one action each.
 * Each action's description holds the promo phrase, the channel count and, when known, the monthly
 * price of the first tariff of the package's subscription. A click maps the action id back to a
 * package, or reports failure to the activity.
 */
package net.obretro.tv.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.model.Subscription;
import net.obretro.model.Tariff;
import net.obretro.model.TvChannel;
import net.obretro.model.TvPackage;
import net.obretro.model.TvPackageList;
import net.obretro.tv.R;
import net.obretro.tv.auth.fragments.BaseGuidedStepFragment;
import net.obretro.tv.purchase.utils.DomainUtils;
import net.obretro.tv.purchase.utils.PurchaseUtils;
import net.obretro.tv.utils.FormatUtils;
import net.obretro.utils.LangUtils;

public class TvPackageSelectFragment extends BaseGuidedStepFragment {

    /**
     * Host activity, set in onAttach; selections, progress and failures are all reported to it.
     */
    private TvPackageSelectActivity controller;

    private TvChannel tvChannel;
    /**
     * When LangUtils reports this list empty, onStart requests the packages and replaces the list
     * with the result.
     */
    private List<TvPackage> packagesList;
    /**
     * Used only to look up prices; a package whose subscription is not found here is shown without
     * a price.
     */
    private List<Subscription> subscriptionList;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host is rejected because the fragment reports through methods that only
        // TvPackageSelectActivity has.
        if (!(activity instanceof TvPackageSelectActivity)) {
            throw new IllegalArgumentException();
        }
        controller = (TvPackageSelectActivity) activity;
    }

    @Override
    public int onProvideTheme() {
        return R.style.Theme_Obretro_Leanback_GuidedStep;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so packages loaded in onStart survive and are not
        // requested again.
        setRetainInstance(true);
        Intent extras = getActivity().getIntent();
        tvChannel = extras.getParcelableExtra("channel");
        packagesList = extras.getParcelableArrayListExtra("packages");
        subscriptionList = extras.getParcelableArrayListExtra("subscriptions");
    }

    @Override
    @NonNull
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getString(R.string.title_select_tv_package),
                getString(R.string.message_select_tv_package), null, null);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Packages already present, from the intent or an earlier load, skip the network request.
        if (LangUtils.isNotEmpty(packagesList)) {
            // When exactly one package fits the channel, the activity receives it and no list is
            // built.
            if (!autoSelectPackageIfSingle()) {
                doCreateActions();
            }
        } else {
            controller.showProgress();
            RequestManager.create(getActivity(), new RequestCallback() {
                @Override
                public void onReceive(DataType type, Parcelable result,
                                      Bundle params) {
                    // The response can arrive after the fragment is detached; in that case nothing
                    // here is touched.
                    if (isAdded()) {
                        TvPackageList list = type.cast(result);
                        packagesList = list.getPackages();
                        if (!autoSelectPackageIfSingle()) {
                            doCreateActions();
                        }
                        controller.hideProgress();
                    }
                }

                @Override
                public void onError(DataType type, int errorCode,
                                    String description, Bundle params) {
                    // Errors go to the activity whether or not the fragment is still added.
                    controller.onFailed();
                }
            }).getTvPackages();
        }
    }

    /**
     * Returns true only when DomainUtils yields exactly one parent package for the channel, after
     * passing that package to the activity. Zero or several packages return false, so the caller
     * builds actions; for zero packages that is an empty list.
     */
    private boolean autoSelectPackageIfSingle() {
        List<TvPackage> available = DomainUtils.getParentPackagesForChannel(packagesList, tvChannel);
        if (available.size() == 1) {
            TvPackage tvPackage = available.get(0);
            controller.onPackagesSelected(tvPackage);
            return true;
        }
        return false;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Action ids were set from the package ids in doCreateActions, so narrowing the id to int
        // recovers the package id for the lookup.
        int actionId = (int) action.getId();

        TvPackage tvPackage = DomainUtils.getPackageForId(actionId, packagesList);
        if (tvPackage != null) {
            controller.onPackagesSelected(tvPackage);
        } else {
            controller.onFailed();
        }
    }

    private void doCreateActions() {
        // Actions are built only once; a later onStart, such as after returning to this screen,
        // keeps the existing list.
        if (LangUtils.isEmpty(getActions())) {
            List<GuidedAction> actions = new ArrayList<GuidedAction>();
            List<TvPackage> available = DomainUtils.getParentPackagesForChannel(packagesList, tvChannel);
            for (TvPackage tvPackage : available) {
                StringBuilder description = new StringBuilder();

                // The description reads: promo phrase, a newline, the formatted channel count,
                // then " / " and the month-fee template only when a price is found.
                description.append(tvPackage.getPromoPhrase());
                description.append("\n");
                description.append(FormatUtils.formatChannelsCount(getResources(), tvPackage.size()));

                String price = findPriceForTvPackage(tvPackage, subscriptionList);
                if (LangUtils.isNotEmpty(price)) {
                    description.append(" / ");
                    String template = getString(R.string.paid_package_month_fee_template, price);
                    description.append(template);
                }

                GuidedAction action = new GuidedAction.Builder()
                        .id(tvPackage.getId())
                        .title(tvPackage.getTitle())
                        .multilineDescription(true)
                        .description(description.toString()).build();
                actions.add(action);
            }
            setActions(actions);
        }
    }

    /**
     * Looks up the subscription whose id PurchaseUtils derives from the package, takes its first
     * tariff and asks PriceManager for that tariff's store product price. Returns null if the
     * subscription or the tariff is missing.
     */
    private static String findPriceForTvPackage(TvPackage tvPackage, List<Subscription> list) {
        int subscriptionId = PurchaseUtils.getSubscriptionId(tvPackage);

        Subscription subscription = DomainUtils.findById(subscriptionId, list);
        Tariff tariff = subscription == null ? null : LangUtils.first(subscription.tariffs);

        return tariff == null ? null : PriceManager.getPriceFor(tariff.appProductId);
    }
}

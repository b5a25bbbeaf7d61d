/*
 * Offers the purchase choices for the product held by PurchaseActivity and starts the store
 * transaction for the chosen one. A GooglePurchaseManager is created in onCreate, given this
 * fragment as context between onStart and onStop, fed activity results, and disposed in onDestroy.
 * onViewCreated builds actions by product type: videos get header rows plus HD and SD options for
 * the dto and tvod tiers, TV packages get one subscribe action, and subscriptions get one action
 * per tariff. Clicking a video option selects its quality and calls purchase; clicking a tariff
 * writes the tariff and store ids into the product and calls subscribe. Completed transactions go
 * to the activity's validation flow; failures pop this step and are reported to the activity.
 */
package net.obretro.tv.purchase.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obretro.model.Subscription;
import net.obretro.model.Tariff;
import net.obretro.tv.R;
import net.obretro.tv.auth.fragments.BaseGuidedStepFragment;
import net.obretro.tv.helpers.BackgroundHelper;
import net.obretro.tv.purchase.PriceManager;
import net.obretro.tv.purchase.PurchaseActivity;
import net.obretro.tv.purchase.PurchaseGuidanceStylist;
import net.obretro.tv.purchase.manager.GooglePurchaseManager;
import net.obretro.tv.purchase.manager.PurchaseManager;
import net.obretro.tv.purchase.model.Option;
import net.obretro.tv.purchase.model.Product;
import net.obretro.tv.purchase.model.Tier;
import net.obretro.tv.purchase.utils.DomainUtils;
import net.obretro.tv.purchase.verification.Transaction;
import net.obretro.tv.utils.Strings;
import net.obretro.utils.LangUtils;

public class PurchaseFragment extends BaseGuidedStepFragment {

    /**
     * Fixed ids for the video options; tariff actions use the tariff's numeric id instead, and
     * clicks are interpreted by product type, so the two id ranges can overlap without conflict.
     */
    private static final int ACTION_DTO_HD = 1;
    private static final int ACTION_DTO_SD = 2;
    private static final int ACTION_TVOD_HD = 3;
    private static final int ACTION_TVOD_SD = 4;

    /**
     * Created in onCreate and kept with the retained instance; its context is cleared in onStop
     * and set again in onStart.
     */
    private PurchaseManager manager;
    /**
     * Assigned in onCreateGuidanceStylist and used in onViewCreated to show the current product.
     */
    private PurchaseGuidanceStylist guidanceStylist;
    /**
     * Maps each tariff action id to that tariff's store product id; it is filled while tariff
     * actions are built and read back on click. Two tariffs that yield the same int id, including
     * two that both fall back to -1, overwrite each other here.
     */
    private Map<Integer, String> appProductIds = new HashMap<Integer, String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the purchase manager and the id map outlive activity re-creation while a
        // store flow is open.
        setRetainInstance(true);
        manager = new GooglePurchaseManager();
        manager.init(getActivity(), new PurchaseManager.InitListener() {
            @Override
            public void onInitialized() {
            }

            @Override
            public void onFailed(int errorCode, String message) {
                // remove current fragment and notify activity
                getFragmentManager().popBackStackImmediate();
                controller().onFailed(errorCode, message);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (manager != null) {
            manager.dispose();
        }
    }

    @Override
    protected boolean shouldUseDefaultBackground() {
        // The background is instead set from the product poster in onViewCreated.
        return false;
    }

    private PurchaseActivity controller() {
        return (PurchaseActivity) getActivity();
    }

    @Override
    public int onProvideTheme() {
        return R.style.Theme_Obretro_Leanback_GuidedStep;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        BackgroundHelper helper = new BackgroundHelper(getActivity());
        // Without a product there is nothing to offer, so the step is popped and no actions are
        // built.
        if (controller().product() == null) {
            getFragmentManager().popBackStack();
        } else {
            helper.update(controller().product().getPosterUrl());

            Product product = controller().product();

            // Each product type builds its own action set; a type not listed here leaves the
            // action list empty.
            switch (product.getType()) {
                case VIDEO:
                    createActionsForVideoProduct(product);
                    break;
                case TV_PACKAGE:
                    createActionsForTvProduct(product);
                    break;
                case SUBSCRIPTION:
                    createActionsForSubscriptionProduct(product);
                    break;
            }

            guidanceStylist.update(controller().product());
        }
    }

    /**
     * Builds one action per tariff of the product's subscription; if that subscription is not in
     * the activity's list, no actions are set.
     */
    private void createActionsForSubscriptionProduct(Product product) {
        List<Subscription> list = controller().getSubscriptionList();
        Subscription information = DomainUtils.findById(product.getSubscriptionId(), list);

        if (information != null) {
            GuidedAction action;
            List<Tariff> tariffs = information.tariffs;

            List<GuidedAction> actions = new ArrayList<GuidedAction>();

            for (Tariff tariff : tariffs) {
                // A tariff id that LangUtils.asInt cannot read becomes -1, which then serves as
                // both the action id and the map key.
                int id = LangUtils.asInt(tariff.id, -1);
                GuidedAction.Builder builder = new GuidedAction.Builder(getActivity())
                        .id(id)
                        .title(tariff.title);
                String price = PriceManager.getPriceFor(tariff.appProductId);
                appProductIds.put(id, tariff.appProductId);

                // When no price is known, the action has no description rather than an empty fee
                // line.
                if (LangUtils.isNotEmpty(price)) {
                    String template = getString(R.string.paid_package_month_fee_template, price);
                    builder.description(template);
                }

                action = builder.build();
                actions.add(action);
            }

            setActions(actions);
        }
    }

    private void createActionsForTvProduct(Product product) {
        List<Subscription> list = controller().getSubscriptionList();
        Subscription information = DomainUtils.findById(product.getSubscriptionId(), list);

        // Only the first tariff is offered for a TV package; with no matching subscription or no
        // tariffs, the actions are left unchanged.
        Tariff tariff = information != null ?
                LangUtils.first(information.tariffs) : null;
        if (tariff != null) {
            int id = LangUtils.asInt(tariff.id, -1);
            appProductIds.put(id, tariff.appProductId);
            GuidedAction action = new GuidedAction.Builder(getActivity())
                    .id(id)
                    .title(Strings.from(getActivity(), R.string.action_subscribe)
                            .with("price", PriceManager.getPriceFor(tariff.appProductId)).format().toString())
                    .build();
            setActions(Collections.singletonList(action));
        }
    }

    /**
     * A non-focusable, info-only row used as a section title; the actions stylist below strips its
     * top and bottom padding.
     */
    private GuidedAction createHeader(String title) {
        return new GuidedAction.Builder(getActivity())
                .focusable(false)
                .description(title)
                .infoOnly(true)
                .build();
    }

    private void createActionsForVideoProduct(Product product) {
        List<GuidedAction> actions = new ArrayList<GuidedAction>();

        Tier dto = product.dto();
        if (dto != null) {
            actions.add(createHeader(getString(R.string.label_purchase).toUpperCase()));
            // Each quality row is added only if the tier has an option of that quality, so a tier
            // with neither quality shows just its header.
            addOptionAction(ACTION_DTO_HD, actions, dto.getOptionsByQuality("HD"),
                    R.string.purchase_quality_dto_title_hd, R.string.purchase_quality_subtitle_hd);
            addOptionAction(ACTION_DTO_SD, actions, dto.getOptionsByQuality("SD"),
                    R.string.purchase_quality_dto_title_sd, R.string.purchase_quality_subtitle_sd);
        }

        Tier tvod = product.tvod();
        if (tvod != null) {
            actions.add(createHeader(getString(R.string.label_rent).toUpperCase()));
            addOptionAction(ACTION_TVOD_HD, actions, tvod.getOptionsByQuality("HD"),
                    R.string.purchase_quality_tvod_title_hd, R.string.purchase_quality_subtitle_hd);
            addOptionAction(ACTION_TVOD_SD, actions, tvod.getOptionsByQuality("SD"),
                    R.string.purchase_quality_tvod_title_sd, R.string.purchase_quality_subtitle_sd);
        }

        setActions(actions);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        super.onGuidedActionClicked(action);

        Product product = controller().product();
        int actionId = (int) action.getId();
        // Dispatches the same way as onViewCreated, so the action id is read in the same id range
        // it was built in.
        switch (product.getType()) {
            case VIDEO:
                handleVideoActionClicked(actionId, product);
                break;
            case TV_PACKAGE:
                handleTvPackageActionClicked(actionId, product);
                break;
            case SUBSCRIPTION:
                handleSubscriptionActionClicked(actionId, product);
                break;
        }
    }

    private void handleTvPackageActionClicked(final int id, Product product) {
        // The tariff and store ids are written into the product the activity holds before
        // subscribing, so that product carries the chosen tariff. A missing map entry gives a null
        // store id.
        product.setTariffId(String.valueOf(id));
        product.setGoogleStoreId(appProductIds.get(id));
        PurchaseManager.PurchaseListener listener = new PurchaseManager.PurchaseListener() {
            @Override
            public void onPurchaseCompleted(Transaction transaction) {
                controller().startValidationFlow(transaction);
            }

            @Override
            public void onFailed(int errorCode, @StringRes int errorMessage) {
                // remove current fragment and notify activity
                getFragmentManager().popBackStackImmediate();
                controller().onFailed(errorCode, errorMessage);
            }
        };

        manager.subscribe(product, listener);
    }

    private void handleSubscriptionActionClicked(final int id, Product product) {
        // Same steps as for a TV package, using the tariff chosen from the subscription's list.
        product.setTariffId(String.valueOf(id));
        product.setGoogleStoreId(appProductIds.get(id));
        PurchaseManager.PurchaseListener listener = new PurchaseManager.PurchaseListener() {
            @Override
            public void onPurchaseCompleted(Transaction transaction) {
                controller().startValidationFlow(transaction);
            }

            @Override
            public void onFailed(int errorCode, @StringRes int errorMessage) {
                // remove current fragment and notify activity
                getFragmentManager().popBackStackImmediate();
                controller().onFailed(errorCode, errorMessage);
            }
        };

        manager.subscribe(product, listener);
    }

    private void handleVideoActionClicked(int id, Product product) {
        switch (id) {
            case ACTION_DTO_HD:
                // The chosen quality is marked on the tier first, then the whole tier is passed to
                // purchase.
                product.dto().selectOption("HD");
                startPurchase(product.dto());
                break;
            case ACTION_DTO_SD:
                product.dto().selectOption("SD");
                startPurchase(product.dto());
                break;
            case ACTION_TVOD_HD:
                product.tvod().selectOption("HD");
                startPurchase(product.tvod());
                break;
            case ACTION_TVOD_SD:
                product.tvod().selectOption("SD");
                startPurchase(product.tvod());
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Store results come back through this fragment's onActivityResult, so they are forwarded
        // to the manager.
        manager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The manager holds this fragment as its context only while the fragment is started.
        manager.setContext(null);
    }

    private void startPurchase(Tier tier) {
        PurchaseManager.PurchaseListener listener = new PurchaseManager.PurchaseListener() {
            @Override
            public void onPurchaseCompleted(Transaction transaction) {
                controller().startValidationFlow(transaction);
            }

            @Override
            public void onFailed(int errorCode, @StringRes int errorMessage) {
                // remove current fragment and notify activity
                getFragmentManager().popBackStackImmediate();
                controller().onFailed(errorCode, errorMessage);
            }
        };

        manager.purchase(tier, listener);
    }

    /**
     * Adds nothing when the tier has no option of that quality; otherwise the subtitle gets the
     * option's store price in its "price" placeholder.
     */
    private void addOptionAction(int id, List<GuidedAction> actions, Option option,
                                 @StringRes int titleId, @StringRes int subtitleId) {
        if (option != null) {
            actions.add(new GuidedAction.Builder(getActivity())
                    .id(id)
                    .title(getString(titleId))
                    .description(Strings.from(getActivity(), subtitleId)
                            .with("price", PriceManager.getPriceFor(option.getGoogleStoreId())).format().toString())
                    .build());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        manager.setContext(this);
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(null, null, null, null);
    }

    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        // Kept in a field so onViewCreated can push the product into it.
        guidanceStylist = new net.obretro.tv.purchase.PurchaseGuidanceStylist();
        return guidanceStylist;
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new GuidedActionsStylist() {
            @Override
            public void onAnimateItemFocused(ViewHolder vh, boolean focused) {
                super.onAnimateItemFocused(vh, focused);

                // make description - always accent.
                TextView description = vh.getDescriptionView();
                // After the default focus animation, alpha is reset so that only the color marks
                // focus: R.color.white_100 when focused, R.color.white_60 otherwise.
                description.setAlpha(1f);
                description.setTextColor(getResources()
                        .getColor(focused ? R.color.white_100 : R.color.white_60));
            }

            @Override
            public void onBindViewHolder(ViewHolder vh, GuidedAction action) {
                super.onBindViewHolder(vh, action);

                // Only the header rows from createHeader are info-only; their top and bottom
                // padding is removed so they sit close to their options.
                if (action.infoOnly()) {
                    View view = vh.itemView;
                    view.setPadding(
                            view.getPaddingLeft(),
                            0,
                            view.getPaddingRight(),
                            0);
                }
            }
        };
    }
}

/*
 * Helpers for the purchase screens: detecting whether Google Play billing can be bound, building
 * buy-button captions with prices from PriceManager, and extracting tariffs, product ids and
 * subscription ids from a video's or package's purchase info. The four video tariff getters share
 * findTariff, which follows the path from video to purchase info, TVOD object, first subscription
 * and first tariff. The subscription id lookups read the SVOD object instead. All methods are
 * static and stateless.
 */
package net.obretro.tv.purchase.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.support.annotation.StringRes;

import java.util.ArrayList;
import java.util.List;

import net.obretro.model.DtoObject;
import net.obretro.model.PurchaseInfo;
import net.obretro.model.Subscription;
import net.obretro.model.SvodObject;
import net.obretro.model.Tariff;
import net.obretro.model.TvPackage;
import net.obretro.model.TvodObject;
import net.obretro.model.Video;
import net.obretro.tv.R;
import net.obretro.tv.purchase.PriceManager;
import net.obretro.tv.purchase.model.Product;
import net.obretro.tv.purchase.model.Tier;
import net.obretro.tv.utils.Strings;
import net.obretro.utils.LangUtils;
import net.obretro.utils.Ln;

public final class PurchaseUtils {
    private static final String ANDROID_INSTALLER = "com.android.vending";
    private static final String GOOGLE_INSTALLER = "com.google.vending";
    private static final String VENDING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String TAG = PurchaseUtils.class.getSimpleName();

    private PurchaseUtils() {

    }

    // Checks whether Google Play is installed and its billing service is available
    public static boolean isGoogleBillingAvailable(Context context) {
        boolean result = true;

        // Either package name counts as Play being present, but the billing service is then looked
        // up only inside ANDROID_INSTALLER; no matching service means billing is unavailable.
        if (isPackageExist(context, ANDROID_INSTALLER) || isPackageExist(context, GOOGLE_INSTALLER)) {
            Intent inAppIntent = new Intent(VENDING_ACTION);
            inAppIntent.setPackage(ANDROID_INSTALLER);
            List<ResolveInfo> inAppAvailable = context.getPackageManager().queryIntentServices(inAppIntent, 0);
            if (LangUtils.isEmpty(inAppAvailable)) {
                result = false;
                Ln.d(TAG, "Google Play billing service is not available, " +
                        "even though Google Play application seems to be installed.");
            }
        } else {
            result = false;
            Ln.d(TAG, "Google Play is not available.");
        }
        return result;
    }

    /**
     * Uses the first tariff of the subscription that matches the product's subscription id and
     * shows its price from PriceManager; without a matching subscription or tariff the default
     * watch caption is returned.
     */
    public static String getCaptionForButton(Context context, Video video, List<Subscription> subscriptions) {
        Product product = Product.from(video);
        Tariff tariff = null;
        Subscription subscription = DomainUtils.findById(product.getSubscriptionId(), subscriptions);
        if (subscription != null) {
            tariff = LangUtils.first(subscription.tariffs);
        }

        if (tariff != null) {
            return String.valueOf(
                    Strings.from(context, R.string.fragment_purchase_button_forever_multiple)
                            .with("price", PriceManager.getPriceFor(tariff.appProductId))
                            .format()
            );
        } else {
            return context.getString(R.string.watch_video_default);
        }
    }

    public static String getCaptionForButton(Context context, Video video) {
        Product product = Product.from(video);
        Tier tvod = product.tvod();
        Tier dto = product.dto();
        // The rental tier wins when present, otherwise the permanent one is used; captionFor reads
        // the type of the chosen tier, so the video needs at least one of the two.
        Tier tier = tvod == null ? dto : tvod;

        int name = captionFor(tier);
        return String.valueOf(
                Strings.from(context, name)
                        .with("price", PriceManager.findMinPriceFor(video))
                        .format()
        );
    }

    @StringRes
    private static int captionFor(Tier tier) {
        Tier.Type type = tier.getType();
        if (Tier.Type.TVOD.equals(type)) {
            if (tier.getOptions().size() > 1) {
                return R.string.fragment_purchase_button_period_multiple;
            } else {
                return R.string.fragment_purchase_button_period_single;
            }
        } else if (Tier.Type.DTO.equals(type)) {
            if (tier.getOptions().size() > 1) {
                return R.string.fragment_purchase_button_forever_multiple;
            } else {
                return R.string.fragment_purchase_button_forever_single;
            }
        }
        return R.string.empty;
    }

    /**
     * Absence is detected only through NameNotFoundException; any successful lookup means the
     * package is installed.
     */
    public static boolean isPackageExist(Context context, String packageName) {
        boolean result = true;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Ln.d(TAG, "%s package was not found.", packageName);
            result = false;
        }
        return result;
    }

    public static List<String> getProductIds(List<Tariff> tariffs) {
        final List<String> result = new ArrayList<>();
        for (Tariff t : tariffs) {
            result.add(t.appProductId);
        }
        return result;
    }

    /**
     * Google product id of the tariff that findTariff picks, or null when the video has no rental
     * tariff.
     */
    public static String getProdcutId(Video video) {
        final Tariff tariff = findTariff(video);
        return tariff == null ? null : tariff.appProductId;
    }

    public static String getSamsungProductId(Video video) {
        final Tariff tariff = findTariff(video);
        return tariff == null ? null : tariff.samsungAppProductId;
    }

    public static String getTariffId(Video video) {
        final Tariff tariff = findTariff(video);
        return tariff == null ? null : tariff.id;
    }

    /**
     * Period of that tariff, or 0 when none is found.
     */
    public static int getPeriod(Video video) {
        final Tariff tariff = findTariff(video);
        return tariff == null ? 0 : tariff.period;
    }

    /**
     * Returns null at the first missing step: a null video, no purchase info, no TVOD object, no
     * first subscription or no tariffs. Only the first subscription and its first tariff are
     * considered.
     */
    public static Tariff findTariff(Video video) {
        if (video != null) {
            PurchaseInfo info = video.getPurchaseInfo();
            TvodObject tvod = info == null ? null : info.tvod;
            if (tvod != null) {
                Subscription subscription = LangUtils.first(tvod.subscriptions);
                if (subscription != null) {
                    return LangUtils.first(subscription.tariffs);
                }
            }
        }
        return null;
    }

    /**
     * Only TvodObject and DtoObject targets are read. Other types and empty subscription lists
     * give null; otherwise the result is the tariffs field of the first subscription.
     */
    public static List<Tariff> getTariffsFor(Parcelable target) {
        List<Subscription> subscriptions = null;
        if (target instanceof TvodObject) {
            subscriptions = ((TvodObject) target).subscriptions;
        } else if (target instanceof DtoObject) {
            subscriptions = ((DtoObject) target).subscriptions;
        }
        return LangUtils.isNotEmpty(subscriptions)
                ? LangUtils.first(subscriptions).tariffs
                : null;
    }

    /**
     * Returns -1 when the video has no SVOD info, and otherwise the first listed subscription id.
     */
    public static int getSubscriptionId(Video video) {
        PurchaseInfo info = video.getPurchaseInfo();
        SvodObject svod = info == null ? null : info.svod;
        return svod != null ? LangUtils.first(svod.subscriptions) : -1;
    }

    /**
     * Reads element 0 directly, so the id array must be non-empty whenever SVOD info exists.
     */
    public static int getSubscriptionId(TvPackage target) {
        PurchaseInfo info = target.getPurchaseInfo();
        SvodObject svod = info == null ? null : info.svod;
        return svod != null ? svod.subscriptions[0] : -1;
    }

    /**
     * Anything that is not a Subscription is cast to Video, so callers must pass one of those two
     * types.
     */
    public static int getSubscriptionId(Parcelable target) {
        return (target instanceof Subscription)
                ? ((Subscription) target).id
                : getSubscriptionId((Video) target);
    }

    /**
     * Matches the package's SVOD subscription id against the list and returns that subscription's
     * first tariff; no match gives null.
     */
    public static Tariff getTariff(TvPackage target, List<Subscription> subscriptions) {
        int id = getSubscriptionId(target);
        for (Subscription s : subscriptions) {
            if (id == s.id) {
                return LangUtils.first(s.tariffs);
            }
        }
        return null;
    }

    /**
     * A Subscription always counts; a Video counts only when it reports itself as SVOD.
     */
    public static boolean isSubscription(Parcelable target) {
        return target instanceof Subscription || (target instanceof Video && ((Video) target).isSvod());
    }
}

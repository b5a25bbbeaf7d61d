/*
 * Answers domain questions over purchase model objects: looking up subscriptions by id, deciding
 * whether packages, channels or subscriptions are free or purchased, formatting an expiration
 * date, and finding the packages that hold a channel. All members are static and keep no state.
 * The id lookups scan their list and return the first match, and the channel purchase check
 * resolves ids through findById and then tests them with isPurchased(Subscription).
 */
package net.obretro.tv.purchase.utils;

import android.support.annotation.Nullable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.obretro.model.ModelUtils;
import net.obretro.model.PurchaseInfo;
import net.obretro.model.Subscription;
import net.obretro.model.SubscriptionList;
import net.obretro.model.SvodObject;
import net.obretro.model.TvChannel;
import net.obretro.model.TvPackage;
import net.obretro.utils.LangUtils;

public final class DomainUtils {
    private static final int SUBSCRIPTION_OBRETRO_PLUS_ID = 131;
    private static final int OBRETRO_TV_MINI = 861;

    private DomainUtils() {

    }

    @Nullable
    public static Subscription findById(int subscriptionId, @Nullable List<Subscription> subscriptions) {
        if (subscriptions != null) {
            for (Subscription subscription : subscriptions) {
                if (subscriptionId == subscription.id) {
                    return subscription;
                }
            }
        }
        return null;
    }

    @Nullable
    public static Subscription findById(int subscriptionId, @Nullable SubscriptionList container) {
        return findById(subscriptionId, container == null ? null : container.getSubscriptions());
    }

    /**
     * Null when the list is null or has no entry with SUBSCRIPTION_OBRETRO_PLUS_ID.
     */
    public static Subscription findObretroPlus(@Nullable List<Subscription> subscriptions) {
        return findById(SUBSCRIPTION_OBRETRO_PLUS_ID, subscriptions);
    }

    /**
     * Free means the package exists and carries no purchase info; a null package counts as not
     * free.
     */
    public static boolean isFree(@Nullable TvPackage tvPackage) {
        return tvPackage != null && tvPackage.getPurchaseInfo() == null;
    }

    public static boolean isFree(@Nullable TvChannel channel) {
        return channel != null && channel.getPurchaseInfo() == null;
    }

    /**
     * Either the bought flag or any non-empty expiration date counts as purchased, so a
     * subscription with an expiration date but isBought false still returns true.
     */
    public static boolean isPurchased(@Nullable Subscription subscription) {
        return subscription != null &&
                (subscription.isBought || LangUtils.isNotEmpty(subscription.expirationDate));
    }

    /**
     * True when any subscription id listed in the channel's SVOD info resolves in the list to a
     * purchased subscription; ids missing from the list are skipped. The channel is only read when
     * the list is non-null.
     */
    public static boolean isPurchased(TvChannel channel, @Nullable List<Subscription> subscriptions) {
        if (subscriptions != null) {
            PurchaseInfo info = channel.getPurchaseInfo();
            SvodObject svod = info == null ? null : info.svod;
            if (svod != null) {
                for (int id : svod.subscriptions) {
                    Subscription item = findById(id, subscriptions);
                    if (isPurchased(item)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Parses the stored date with ModelUtils and renders it in the default locale's medium date
     * style; a null subscription or an empty date gives null.
     */
    public static String getExpiration(@Nullable Subscription subscription) {
        String expiration = subscription == null ? null : subscription.expirationDate;
        if (LangUtils.isNotEmpty(expiration)) {
            DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
            return dateFormat.format(ModelUtils.parseDate(expiration));
        }
        return null;
    }

    public static boolean isObretroTvMini(int subscriptionId) {
        return OBRETRO_TV_MINI == subscriptionId;
    }

    /**
     * Keeps the order of packages; a channel that is in no package gives an empty list, never
     * null.
     */
    public static List<TvPackage> getParentPackagesForChannel(List<TvPackage> packages, TvChannel channel) {
        List<TvPackage> result = new ArrayList<>();
        for (TvPackage tvPackage : packages) {
            if (tvPackage.hasChannel(channel)) {
                result.add(tvPackage);
            }
        }
        return result;
    }

    public static TvPackage getPackageForId(int packageId, List<TvPackage> packages) {
        for (TvPackage tp : packages) {
            if (packageId == tp.getId()) {
                return tp;
            }
        }
        return null;
    }
}

/*
 * Shows success toasts after a purchase is verified, with one builder chain for each purchase
 * kind: permanent purchase, time-limited rental and subscription.
 */
package net.obretro.tv.purchase.utils;

import android.content.Context;

import net.obretro.tv.R;
import net.obretro.tv.utils.ToastBuilder;
import net.obretro.utils.LangUtils;

public final class PurchaseToasts {

    private PurchaseToasts() {
    }

    public static void showDto(Context context) {
        ToastBuilder.create(context)
                .setIcon(R.drawable.ic_success)
                .setMessage(R.string.purchase_toast_success_forever)
                .show();
    }

    /**
     * The plural resource picks its form from lengthInDays and also takes it as the format
     * argument, so 1 and 5 can select different plural forms, each with its number inserted.
     */
    public static void showTvod(Context context, int lengthInDays) {
        ToastBuilder.create(context)
                .setIcon(R.drawable.ic_success)
                .setMessage(context.getString(R.string.purchase_toast_success))
                .setDescription(context.getString(
                        R.string.purchase_toast_success_description,
                        context.getResources().getQuantityString(R.plurals.length_in_days,
                                lengthInDays,
                                lengthInDays
                        )))
                .show();
    }

    /**
     * An empty or null title leaves the description as an empty string instead of formatting the
     * subscription message.
     */
    public static void showSubscription(Context context, String subscriptionTitle) {
        ToastBuilder.create(context)
                .setIcon(R.drawable.ic_success)
                .setMessage(context.getString(R.string.purchase_toast_success))
                .setDescription(LangUtils.isNotEmpty(subscriptionTitle)
                        ? context.getString(R.string.sub_purchase_toast_success, subscriptionTitle)
                        : "")
                .show();
    }
}

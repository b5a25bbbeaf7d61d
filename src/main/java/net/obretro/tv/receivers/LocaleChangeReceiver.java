/*
 * Reloads the app configuration when the device locale changes. The cached CONFIG entry is dropped
 * and a fresh configuration request is made. The callback hands a received Configuration to
 * AppConfig.
 */
package net.obretro.tv.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.model.Configuration;
import net.obretro.tv.AppConfig;

public class LocaleChangeReceiver extends BroadcastReceiver {

    private final RequestCallback callback = new RequestCallback() {
        @Override
        public void onReceive(DataType dataType, Parcelable data) {
            super.onReceive(dataType, data);
            // Only CONFIG responses are stored. The cast relies on CONFIG data being a
            // Configuration.
            if (DataType.CONFIG.equals(dataType)) {
                AppConfig.setConfiguration((Configuration) data);
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
            // Clearing the cached entry before the request keeps getConfiguration from answering
            // with values loaded under the old locale.
            RequestManager.removeCacheFor(DataType.CONFIG);
            RequestManager.create(context, callback).getConfiguration();
        }
    }
}

package net.obretro.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device currently has a usable network, checked by RequestExecutor before and
 * after a failed call.
 */
public class NetworkReachability {

    public static boolean isConnected(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // No active network gives null and so false; a network that is still connecting already
        // counts as connected.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

}

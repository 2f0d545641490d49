/*
 * Checks connectivity again on each broadcast it receives and stores the result in
 * RMGApplication's connectivity flag, which other code reads through isDeviceConnected.
 */
package net.ralleria.roularta.rmgmagazine.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.ralleria.roularta.rmgmagazine.RMGApplication;

/**
 * Keeps RMGApplication's connectivity flag up to date.
 */
public class ConnectionBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RMGApplication.getInstance().setDeviceConnected(hasInternetAccess(context));
    }

    public static boolean hasInternetAccess(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Counts as connected only when there is an active network and it reports itself
        // connected; no active network, as in airplane mode, gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}

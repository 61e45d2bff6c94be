/*
 * Keeps one shared receiver for connectivity broadcasts and one callback. Once the receiver is
 * registered with a context, each broadcast reads the active network from ConnectivityManager and
 * hands the callback one of the three NET_ values. unregisterNetworkReceiver detaches the receiver
 * again.
 */
package com.dratalia.inspections.weex.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells a page's activity when connectivity changes: 0 no network, 1 Wi-Fi, 2 mobile data.
 */
public class NetworkUtils {
    public static final int NET_NONE = 0;
    public static final int NET_WIFI = 1;
    public static final int NET_MOBILE = 2;
    private static final NetworkUtils INSTANCE = new NetworkUtils();
    /**
     * One callback at a time; a later set replaces it, and null leaves broadcasts unreported.
     */
    private NetworkChangeCallback callback;

    public interface NetworkChangeCallback {
        void networkChange(int netValue);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The value is worked out afresh from the system on each broadcast, not read from the
            // intent's extras.
            if (callback != null) callback.networkChange(netValue(context));
        }
    };

    public static NetworkUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The deprecated NetworkInfo calls are the reason for the suppression here.
     */
    @SuppressWarnings("deprecation")
    static int netValue(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing ConnectivityManager, no active network, or a network not yet connected all
        // give NET_NONE.
        if (info == null || !info.isConnected()) return NET_NONE;
        // Any connected type other than Wi-Fi counts as mobile, so an Ethernet link also gives 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NET_WIFI : NET_MOBILE;
    }

    public void setNetworkChangeCallback(NetworkChangeCallback callback) {
        this.callback = callback;
    }

    @SuppressWarnings("deprecation")
    public void registerNetworkReceiver(Context context) {
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregisterNetworkReceiver(Context context) {
        // Catching IllegalArgumentException lets this run for a context the receiver was never
        // registered with.
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered with this context
        }
    }
}

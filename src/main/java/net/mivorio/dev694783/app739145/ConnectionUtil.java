/*
 * Answers whether a network is available or connected by reading the active network's state
 * through the application context.
 */
package net.mivorio.dev694783.app739145;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state, read through the application context.
 */
public class ConnectionUtil {
    private static NetworkInfo getNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service, or no active network, the info is null and both checks
        // answer false.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /** True when a network is connected or connecting. */
    public static boolean isAvailable() {
        NetworkInfo info = getNetworkInfo();
        // Connecting counts here, so this can be true before isOnline is.
        return info != null && info.isConnectedOrConnecting();
    }

    /** True when a network is connected. */
    public static boolean isOnline() {
        NetworkInfo info = getNetworkInfo();
        return info != null && info.isConnected();
    }
}

/*
 * Reports whether an active network is connected, using the system connectivity service through a
 * Context obtained by reflection, since no Context is passed in.
 */
package com.mivorio.dev476632.app507918;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. Its callers hold no Context, so it asks the running
 * application's, which android.app.ActivityThread hands out (also to AudioCacheMap).
 */
public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    static Context application() {
        try {
            // Any lookup or invocation failure yields null instead of an exception, so callers
            // must allow for a null Context.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException ex) {
            return null;
        }
    }

    public static boolean isConnected() {
        Context context = application();
        // Without an application to ask, the network is assumed to be there.
        if (context == null) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // A missing connectivity service or no active network counts as disconnected.
        return info != null && info.isConnected();
    }
}

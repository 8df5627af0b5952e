/*
 * Answers two device checks as static methods: whether external storage is mounted writable, and
 * whether a download may start, which needs that plus an active, connected network.
 */
package com.mivorio.dev391844.app835828;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The checks the cache sync makes before it trusts cached files or re-queues downloads. They read the
 * application context, so they answer false before the application has started.
 */
public final class DeviceState {
    private DeviceState() {
    }

    /** External storage, where the cache lives, is mounted read-write. */
    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports a different state and gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A download can run now: storage is mounted and a network is connected. */
    public static boolean isDownloadAllowed() {
        if (!isStorageAvailable())
            return false;
        // A null context, a missing connectivity service or no active network each give false
        // rather than an exception.
        Context context = MivorioApplication.getAppContext();
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

/*
 * Small helpers for a connectivity check, sleeping, empty-string tests, the placeholder drawable
 * id and the screen width in pixels, all read through the application context.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalralor.app_1977.R;

public final class Utils {

    private Utils() {
    }

    public static boolean isNetworkUp() {
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network (null) counts as offline, as does a network that exists but is not
        // connected.
        return info != null && info.isConnected();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption; the
            // sleep simply ends early.
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static int getPlaceholderId() {
        return R.drawable.placeholder;
    }

    public static int getDeviceWidth() {
        return App.get().getResources().getDisplayMetrics().widthPixels;
    }
}

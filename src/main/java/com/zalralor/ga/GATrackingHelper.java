/*
 * Maps a controller name to a screen and turns share, comment and play events into info log lines
 * under this class's tag. Nothing leaves the device; each call writes one log line and returns.
 */
package com.zalralor.ga;

import com.zalralor.helpers.L;

/**
 * Stand-in for the analytics service, which is not rebuilt here: each hit is only logged.
 */
public final class GATrackingHelper {

    public static final String TAG = GATrackingHelper.class.getName();

    private GATrackingHelper() {
    }

    public static GAScreen getDetailScreenByController(String controller) {
        // Only the exact, case-sensitive string "MusicViewController" gives MUSIC_DETAIL; null or
        // any other value gives DETAIL.
        return "MusicViewController".equals(controller) ? GAScreen.MUSIC_DETAIL : GAScreen.DETAIL;
    }

    public static void trackComment(GAScreen screen) {
        L.i(TAG, "comment on " + screen);
    }

    public static void trackShare(GAScreen screen) {
        L.i(TAG, "share on " + screen);
    }

    public static void trackPlayTrack() {
        L.i(TAG, "play track");
    }
}

/*
 * Both callbacks do nothing by default; MediaPlayerHelper calls them on player state and
 * connectivity changes.
 */
package com.zalralor.mediaplayer;

import com.zalralor.constants.MediaPlayerStates;

/**
 * Follows the player; override what is needed.
 */
public abstract class MediaPlayerObserverAdapter {

    public void handleStateChanged(MediaPlayerStates state) {
    }

    public void handleNetworkStateChanged(boolean isOnline) {
    }
}

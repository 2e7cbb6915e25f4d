/*
 * Every instance drives the same static MediaPlayer. play copies the tracks and starts at index 0;
 * playCurrent resets the player, sets the current row's track URL and prepares it asynchronously,
 * and onPrepared starts playback. The prepared flag guards every call that needs a ready player.
 * State changes go to a copy of the observer list, and the connectivity receiver stays registered
 * exactly while at least one observer is registered.
 */
package com.zalralor.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;

import com.zalralor.app_1977.R;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.helpers.App;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a playlist of track rows with android.media.MediaPlayer. The player, playlist, position
 * and observers are shared by every instance. Observers hear of state changes and, while any is
 * registered, of connectivity changes.
 */
public class MediaPlayerHelper {

    public static final String TAG = MediaPlayerHelper.class.getName();
    /**
     * A ten-second jump, used by both rewind directions.
     */
    private static final int REWIND_MS = 10 * 1000;

    /**
     * Static, so all instances share it; an observer registered twice is notified twice until it
     * is removed twice.
     */
    private static final List<MediaPlayerObserverAdapter> observers = new ArrayList<>();
    private static List<DataRow> playlist = new ArrayList<>();
    private static int position;
    private static MediaPlayer player;
    /**
     * True only between onPrepared and the next reset in playCurrent.
     */
    private static boolean prepared;

    private static final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isOnline = Utils.isNetworkUp();
            // Iterates a copy so an observer may register or unregister from its callback without
            // a ConcurrentModificationException.
            for (MediaPlayerObserverAdapter observer : new ArrayList<>(observers)) {
                observer.handleNetworkStateChanged(isOnline);
            }
        }
    };

    public void registerObserver(MediaPlayerObserverAdapter observer) {
        // Registering only for the first observer keeps a single receiver registration while the
        // list is non-empty.
        if (observers.isEmpty()) {
            App.get().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        observers.add(observer);
    }

    public void unRegisterObserver(MediaPlayerObserverAdapter observer) {
        // Only a removal that empties the list unregisters; removing an observer that is not in
        // the list does nothing.
        if (observers.remove(observer) && observers.isEmpty()) {
            App.get().unregisterReceiver(networkReceiver);
        }
    }

    private void notifyState(MediaPlayerStates state) {
        for (MediaPlayerObserverAdapter observer : new ArrayList<>(observers)) {
            observer.handleStateChanged(state);
        }
    }

    /** Plays tracks from the first one and starts the player's notification service. */
    public void play(List<DataRow> tracks) {
        // A copy, so later changes to the caller's list leave the playlist alone. An empty list
        // makes playCurrent's get(0) throw; that is caught there and reported as IDLE.
        playlist = new ArrayList<>(tracks);
        position = 0;
        App.get().startService(new Intent(App.get(), MediaPlayerNotificationService.class));
        playCurrent();
    }

    private void playCurrent() {
        if (player == null) {
            player = new MediaPlayer();
        }
        // reset returns the player to idle so a new data source can be set, even while the
        // previous track is playing or still preparing.
        player.reset();
        prepared = false;
        // SHOW_NEXT only when there is another track to move to, so a single track gives
        // HIDE_NEXT.
        notifyState(playlist.size() > 1 ? MediaPlayerStates.SHOW_NEXT : MediaPlayerStates.HIDE_NEXT);
        try {
            // Any failure from here to prepareAsync is caught below, logged and reported as IDLE,
            // and prepared stays false.
            player.setDataSource(playlist.get(position).getValue(R.string.K_TRACK_URL));
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    mp.start();
                    notifyState(MediaPlayerStates.PLAYING);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Only reports COMPLETED; position does not advance.
                    notifyState(MediaPlayerStates.COMPLETED);
                }
            });
            // prepareAsync returns at once; LOADING is sent after it, and PLAYING comes later from
            // onPrepared.
            player.prepareAsync();
            notifyState(MediaPlayerStates.LOADING);
        } catch (Exception e) {
            L.e(TAG, "Cannot play track", e);
            notifyState(MediaPlayerStates.IDLE);
        }
    }

    public boolean isPlaying() {
        // prepared is checked before player.isPlaying, so that call is only made on a prepared
        // player.
        return player != null && prepared && player.isPlaying();
    }

    /** Pauses a playing track, resumes a paused one, or plays the current one anew. */
    public void togglePlay() {
        if (isPlaying()) {
            pause();
        } else if (prepared) {
            player.start();
            notifyState(MediaPlayerStates.PLAYING);
        } else if (!playlist.isEmpty()) {
            playCurrent();
        }
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
            notifyState(MediaPlayerStates.PAUSED);
        }
    }

    public void playNextItem() {
        if (!playlist.isEmpty()) {
            // Wraps around: with 3 tracks, position 2 goes to 0.
            position = (position + 1) % playlist.size();
            // Sent before loading, when getCurrentPlayingItem already returns the new track.
            notifyState(MediaPlayerStates.REFRESH_TITLE);
            playCurrent();
        }
    }

    public void rewindPlus() {
        seekBy(REWIND_MS, MediaPlayerStates.REWIND_PLUS);
    }

    public void rewindMinus() {
        seekBy(-REWIND_MS, MediaPlayerStates.REWIND_MINUS);
    }

    private void seekBy(int ms, MediaPlayerStates state) {
        if (prepared) {
            // The target is clamped to [0, duration]: at 5 s, rewindMinus seeks to max(0, 5000 -
            // 10000) = 0.
            player.seekTo(Math.max(0, Math.min(player.getDuration(), player.getCurrentPosition() + ms)));
            notifyState(state);
        }
    }

    public DataRow getCurrentPlayingItem() {
        // Null only when the playlist is empty.
        return playlist.isEmpty() ? null : playlist.get(position);
    }

    public int getPlaylistCount() {
        return playlist.size();
    }
}

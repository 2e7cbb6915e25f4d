/*
 * Drives MediaPlayerNotificationService along the app's own path. Setup opens MusicDetailActivity
 * for m1 against the local Backend, clicks play, creates the service and waits until a
 * notification is posted; teardown destroys the service and stops the backend. Tests send the
 * service's actions through onStartCommand and check the result by inflating the posted
 * notification's big content view. The static helpers always read the first notification Host
 * reports, so MediaPlayerContentIntentTest can use them too.
 */
package com.zalralor.mediaplayer;

import static com.zalralor.mediaplayer.MediaPlayerNotificationService.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalralor.app_1977.R;
import com.zalralor.devpackage.music.MusicDetailActivity;
import com.zalralor.stubs.Backend;
import com.zalralor.stubs.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerNotificationTest {

    /**
     * play() sets both fields and stop() releases them, so the two must always run as a pair.
     */
    Backend backend;
    ServiceController<MediaPlayerNotificationService> service;

    @Before
    public void play() throws Exception {
        // Gives ShadowMediaPlayer a 100000 ms duration and no preparation delay for both track
        // URLs on the Backend's port. Without this registration the shadow has no media info for
        // those data sources.
        for (String t : new String[]{"m1", "m2"}) {
            addMediaInfo(toDataSource("http://localhost:18077/audio/" + t + ".mp3"), new MediaInfo(100000, 0));
        }
        backend = new Backend(new File("stubs/content"));
        // Artist and song are placeholders; the title check below only passes once the activity
        // has replaced them with what it loaded for m1.
        Intent intent = new Intent().putExtra("guid", "m1").putExtra("artist", "-").putExtra("song", "-");
        MusicDetailActivity activity = Robolectric.buildActivity(MusicDetailActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.news_title);
        assertTrue(Host.idleUntil(() -> "First Song".equals(title.getText().toString()), 10000));
        activity.findViewById(R.id.play).performClick();
        // Under Robolectric, clicking play only records the startService call. That is why the
        // service is then built and created by hand.
        assertNotNull(shadowOf(getApplication()).getNextStartedService());
        service = Robolectric.buildService(MediaPlayerNotificationService.class).create();
        // The notification is posted asynchronously, so the test turns the looper for up to 10 s
        // until one appears.
        assertTrue(Host.idleUntil(() -> !Host.notifications().isEmpty(), 10000));
    }

    @After
    public void stop() {
        service.destroy();
        backend.stop();
    }

    static Notification notification() {
        return Host.notifications().get(0);
    }

    static View player(int id) {
        // RemoteViews are not real views. Each call inflates a fresh copy into a throwaway
        // FrameLayout, so every lookup reflects the current first notification.
        return notification().bigContentView.apply(getApplication(), new FrameLayout(getApplication())).findViewById(id);
    }

    static String text(int id) {
        return ((TextView) player(id)).getText().toString();
    }

    static boolean shown(int id) {
        return player(id).getVisibility() == View.VISIBLE;
    }

    void action(String action) {
        // Calls onStartCommand directly with flags 0 and start id 1, the way a notification
        // button's intent would arrive.
        service.get().onStartCommand(new Intent(action), 0, 1);
    }

    /** Waits out the thumbnail's load, which ends after a removal. */
    static void assertGone() {
        // The condition never holds, so this just turns the looper for the full 2000 ms; the false
        // result is deliberately ignored.
        Host.idleUntil(() -> false, 2000);
        assertTrue(Host.notifications().isEmpty());
    }

    @Test
    public void playShowsTrack() {
        // The ticker takes the form "Now playing <song> - <artist>", shown here with the values
        // loaded for m1.
        assertEquals("Now playing First Song - The Band", notification().tickerText.toString());
        assertEquals("First Song", text(R.id.track));
        assertEquals("The Band", text(R.id.artist));
        assertTrue(shown(R.id.pause_button) && !shown(R.id.play_button) && shown(R.id.next_button));
    }

    @Test
    public void pauseAndPlaySwapButtons() {
        action(ACTION_PAUSE);
        assertTrue(shown(R.id.play_button) && !shown(R.id.pause_button));
        action(ACTION_PLAY);
        assertTrue(shown(R.id.pause_button) && !shown(R.id.play_button));
    }

    @Test
    public void nextPlaysSecondTrack() {
        action(ACTION_NEXT);
        assertTrue(Host.idleUntil(() -> "Second Song".equals(text(R.id.track)), 10000));
        assertTrue(new MediaPlayerHelper().isPlaying());
    }

    @Test
    public void cancelPausesAndRemovesUntilThePlayerStartsAgain() {
        action(ACTION_CANCEL);
        assertFalse(new MediaPlayerHelper().isPlaying());
        assertGone();
        action(ACTION_NEXT);
        // After ACTION_CANCEL has removed the notification, ACTION_NEXT must resume playback
        // within 10 s.
        assertTrue(Host.idleUntil(() -> new MediaPlayerHelper().isPlaying(), 10000));
        assertFalse(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void networkChangePausesAndRemoves() {
        // Delivered to every receiver registered for CONNECTIVITY_ACTION; the test sends no actual
        // connectivity change.
        getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertGone();
        assertFalse(new MediaPlayerHelper().isPlaying());
    }
}

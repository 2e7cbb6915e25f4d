/*
 * Checks that the playback notification's content intent opens MusicDetailActivity for the track
 * being played. This class does not extend MediaPlayerNotificationTest, so it runs that test's
 * setup and teardown by hand.
 */
package com.zalralor.mediaplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalralor.devpackage.music.MusicDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A class of its own: ConfigManager writes "has_music_section" into the first test's preferences only. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerContentIntentTest {

    @Test
    public void contentIntentOpensDetail() throws Exception {
        // play() opens m1, presses play and waits for the notification. stop() sits in finally so
        // the service and backend are released even when an assertion fails.
        MediaPlayerNotificationTest playing = new MediaPlayerNotificationTest();
        playing.play();
        try {
            // getSavedIntent reads back the Intent that the PendingIntent wraps. Its artist and
            // song must be the loaded values, not the "-" placeholders that setup launched the
            // activity with.
            Intent intent = shadowOf(MediaPlayerNotificationTest.notification().contentIntent).getSavedIntent();
            assertEquals(MusicDetailActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("m1", intent.getStringExtra("guid"));
            assertEquals("The Band", intent.getStringExtra("artist"));
            assertEquals("First Song", intent.getStringExtra("song"));
        } finally {
            playing.stop();
        }
    }
}

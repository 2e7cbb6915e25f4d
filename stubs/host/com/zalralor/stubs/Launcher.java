package com.zalralor.stubs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalralor.devpackage.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command's launcher (not part of the test run): plays the host's part only. It starts
 * the backend stand-in with the sample content on this machine, launches HomeActivity under
 * Robolectric, turns the main looper until the batch download's finished or interrupted
 * notification is posted (five minutes at most), prints every notification the app posts and
 * writes a PNG of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    private String last = "";

    @Test
    public void run() throws Exception {
        Backend backend = new Backend(new File("stubs/content"));
        try {
            Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            boolean ended = Host.idleUntil(() -> {
                String text = printNotifications();
                return text.contains("finished") || text.contains("interrupted");
            }, 5 * 60 * 1000);
            writeScreen(home.getWindow().getDecorView(), new File("target/screen.png"));
            assertTrue("the batch download did not end in time", ended);
        } finally {
            backend.stop();
        }
    }

    /** Prints the posted notifications when they changed; returns their text. */
    private String printNotifications() {
        StringBuilder now = new StringBuilder();
        for (Notification n : Host.notifications()) {
            now.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) {
                now.append(" | progress: indeterminate");
            } else if (n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) {
                now.append(" | progress: ").append(n.extras.getInt(Notification.EXTRA_PROGRESS)).append('%');
            }
            now.append('\n');
        }
        if (!now.toString().equals(last)) {
            System.out.print(now);
            last = now.toString();
        }
        return last;
    }

    private static void writeScreen(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getPath());
    }
}

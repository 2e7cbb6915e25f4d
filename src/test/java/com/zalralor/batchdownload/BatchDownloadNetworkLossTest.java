/*
 * Starts the download against the stub backend and waits for its first request. It then removes
 * the active network in the shadow ConnectivityManager and expects the interrupted notification
 * within 20 seconds.
 */
package com.zalralor.batchdownload;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.stubs.Backend;
import com.zalralor.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BatchDownloadNetworkLossTest {

    @Test
    public void networkLossPostsInterrupted() throws Exception {
        Backend backend = new Backend(new File("stubs/content"));
        try {
            Robolectric.buildActivity(HomeActivity.class).setup();
            // Waiting for a request makes sure the run is under way before the network drops.
            assertTrue(Host.idleUntil(() -> !backend.requests.isEmpty(), 10000));

            // A null active network makes Utils.isNetworkUp report offline.
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

            assertTrue(Host.idleUntil(() -> "Downloading content interrupted".equals(Host.notificationText()), 20000));
        } finally {
            backend.stop();
        }
    }
}

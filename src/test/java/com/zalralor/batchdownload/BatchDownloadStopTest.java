/*
 * Starts the download, waits for its first request and stops the manager. It then expects the
 * interrupted notification and, afterwards, no live thread whose name ends with
 * "->runnerThread.start()".
 */
package com.zalralor.batchdownload;

import static org.junit.Assert.assertTrue;

import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.stubs.Backend;
import com.zalralor.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BatchDownloadStopTest {

    @Test
    public void stopWhileRunningPostsInterruptedAndEndsTheRun() throws Exception {
        Backend backend = new Backend(new File("stubs/content"));
        try {
            Robolectric.buildActivity(HomeActivity.class).setup();
            assertTrue(Host.idleUntil(() -> !backend.requests.isEmpty(), 10000));

            BatchDownloadManager.get().stop();

            assertTrue(Host.idleUntil(() -> "Downloading content interrupted".equals(Host.notificationText()), 10000));
            // The thread name is the test's only handle on the runner, so this check depends on
            // the name the thread is given when created.
            assertTrue(Host.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().endsWith("->runnerThread.start()")), 10000));
        } finally {
            backend.stop();
        }
    }
}

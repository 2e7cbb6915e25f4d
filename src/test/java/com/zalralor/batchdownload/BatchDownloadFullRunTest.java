/*
 * With the stub backend serving stubs/content, launching the home activity must run the batch
 * download to its finished notification and set the batchDownloadFinished preference. Every file
 * in the images and flags folders, plus the m1 music item, must end up on disk.
 */
package com.zalralor.batchdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalralor.dataaccess.DataAccess;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.stubs.Backend;
import com.zalralor.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatchDownloadFullRunTest {

    @Test
    public void fetchesEveryFeedAndImageThenReportsFinished() throws Exception {
        Backend backend = new Backend(new File("stubs/content"));
        try {
            Robolectric.buildActivity(HomeActivity.class).setup();

            // Allows up to five minutes because the whole content set is fetched.
            assertTrue(Host.idleUntil(() -> "Downloading content finished".equals(Host.notificationText()), 300000));
            assertTrue(PreferenceManager.get().getBoolean("batchDownloadFinished"));
            List<String> missing = new ArrayList<>();
            for (String folder : new String[] {"images", "flags"}) {
                // Each file is expected on disk under the same folder path on port 18077.
                for (File image : new File("stubs/content", folder).listFiles()) {
                    String url = "http://localhost:18077/" + folder + "/" + image.getName();
                    if (!DataAccess.isOnDisk(url)) missing.add(url);
                }
            }
            // Comparing with an empty list makes a failure print every missing URL.
            assertEquals(new ArrayList<String>(), missing);
            assertTrue(DataAccess.isOnDisk("http://localhost:18077/music/m1"));
        } finally {
            // Stopping in finally frees the backend for later tests even after a failed assertion.
            backend.stop();
        }
    }
}

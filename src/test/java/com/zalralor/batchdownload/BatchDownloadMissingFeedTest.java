/*
 * Copies stubs/content to a temporary folder with features.json left out and news/n2.json replaced
 * by an empty data array, then serves that copy. The run must still reach the finished
 * notification, request /features exactly twice and leave batchDownloadFinished false.
 */
package com.zalralor.batchdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.stubs.Backend;
import com.zalralor.stubs.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class BatchDownloadMissingFeedTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aFailingFeedIsRetriedOnceAndAnEmptyDetailFeedCompletesAndTheRunFinishesUnflagged() throws Exception {
        Path source = new File("stubs/content").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            // The cast lets the stream's iterator drive a for-each loop, so the checked
            // IOExceptions from the Files calls propagate out of the test method.
            for (Path file : (Iterable<Path>) files::iterator) {
                // Relativizing the root itself gives an empty path, so the first target is the
                // temporary root, which already exists.
                Path copy = folder.getRoot().toPath().resolve(source.relativize(file).toString());
                // Files.walk visits a directory before its contents, so parents exist before their
                // files are written.
                if (Files.isDirectory(file)) Files.createDirectories(copy);
                else if (file.endsWith("news/n2.json")) Files.write(copy, "{\"data\":[]}".getBytes());
                else if (!file.endsWith("features.json")) Files.copy(file, copy);
            }
        }
        Backend backend = new Backend(folder.getRoot());
        try {
            Robolectric.buildActivity(HomeActivity.class).setup();

            assertTrue(Host.idleUntil(() -> "Downloading content finished".equals(Host.notificationText()), 300000));
            // Two requests means the first attempt plus exactly one retry, both failing on the
            // missing file.
            assertEquals(2, Collections.frequency(backend.requests, "/features"));
            assertFalse(PreferenceManager.get().getBoolean("batchDownloadFinished"));
        } finally {
            backend.stop();
        }
    }
}

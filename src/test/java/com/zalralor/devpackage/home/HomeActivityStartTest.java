/*
 * Launching the home activity, with no stub backend created, must post the "Downloading all
 * content" notification within ten seconds.
 */
package com.zalralor.devpackage.home;

import static org.junit.Assert.assertTrue;

import com.zalralor.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityStartTest {

    @Test
    public void launchStartsTheBatchDownload() {
        Robolectric.buildActivity(HomeActivity.class).setup();

        assertTrue(Host.idleUntil(() -> "Downloading all content".equals(Host.notificationText()), 10000));
    }
}

/*
 * Injectable singleton that downloads an image URL through DataAccess with its default timeout,
 * blocking the calling thread until the download ends.
 */
package com.zalralor.helpers;

import com.zalralor.dataaccess.DataAccess;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Fetches images into the app's cache, where DataAccess.isOnDisk finds them.
 */
@Singleton
public class DownloadManager {

    @Inject
    public DownloadManager() {
    }

    /** Synchronous: returns once the image is stored, throws when it cannot be fetched. */
    public void loadImage(String url) throws IOException {
        DataAccess.download(url, null, DataAccess.DEFAULT_TIMEOUT);
    }
}

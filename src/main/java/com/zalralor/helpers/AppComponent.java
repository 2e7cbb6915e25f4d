/*
 * Singleton-scoped Dagger component whose only job is to inject the fields of a
 * BatchDownloadManager.
 */
package com.zalralor.helpers;

import com.zalralor.batchdownload.BatchDownloadManager;

import javax.inject.Singleton;

import dagger.Component;

@Singleton
@Component
public interface AppComponent {
    void inject(BatchDownloadManager batchDownloadManager);
}

/*
 * Each time it is created, it reads the stored batchDownloadFinished flag and starts the batch
 * download while the flag is false.
 */
package com.zalralor.devpackage.home;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalralor.app_1977.R;
import com.zalralor.batchdownload.BatchDownloadManager;
import com.zalralor.helpers.PreferenceManager;

/**
 * The launcher. Pre-fetches all content until one batch download has fetched everything.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // The check runs on every creation, rotation included, so the download is started again
        // and again until the flag becomes true.
        if (!PreferenceManager.get().getBoolean("batchDownloadFinished")) {
            BatchDownloadManager.get().start(this);
        }
    }
}

/*
 * Click listener that sends a plain-text share intent through the system chooser. The subject is
 * the activity title and the text is the share URL built from the share type and guid, and each
 * share is logged for the given screen.
 */
package com.zalralor.useractions;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalralor.config.ConfigManager;
import com.zalralor.ga.GAScreen;
import com.zalralor.ga.GATrackingHelper;

/**
 * Opens the system share chooser with the item's link.
 */
public class OnShareClickListener implements View.OnClickListener {

    private final Activity activity;
    private final String guid;
    private final String shareType;
    private final GAScreen screen;

    public OnShareClickListener(Activity activity, String guid, String shareType, GAScreen screen) {
        this.activity = activity;
        this.guid = guid;
        this.shareType = shareType;
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, activity.getTitle());
        share.putExtra(Intent.EXTRA_TEXT, ConfigManager.get().getShareUrl(shareType, guid));
        // Logged before the chooser opens, so the share is counted even if the user then cancels.
        GATrackingHelper.trackShare(screen);
        // A null title leaves the chooser its default heading.
        activity.startActivity(Intent.createChooser(share, null));
    }
}

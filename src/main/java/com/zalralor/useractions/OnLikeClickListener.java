/*
 * Builds the likes URL for the controller and guid once. getLikesCount fetches it fresh, and a
 * click posts "like" to it, both as the LIKES section with this object as the listener. Either
 * answer arrives in onDataReady, which reads the first row and passes its count and liked flag to
 * the callback.
 */
package com.zalralor.useractions;

import android.app.Activity;
import android.view.View;

import com.zalralor.app_1977.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.constants.AppSections;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.models.DataRow;

/**
 * Reads the item's like count from the backend and likes it on a click; each answer goes to
 * onLikedSuccess.
 */
public class OnLikeClickListener extends OnDataReadyAdapter implements View.OnClickListener {

    private final String url;
    private final OnUserActionLiked callback;

    public OnLikeClickListener(Activity activity, String guid, String controller, OnUserActionLiked callback) {
        // The activity argument is not used or kept.
        this.url = ConfigManager.get().getLikesUrl(controller, guid);
        this.callback = callback;
    }

    public void getLikesCount() {
        DataAccess.newInstance().getFreshData(url, AppSections.LIKES, this, null);
    }

    @Override
    public void onClick(View v) {
        DataAccess.newInstance().postData(url, "like", AppSections.LIKES, this, null);
    }

    @Override
    public void onDataReady(Object model, String feedType, Object requestId) {
        DataRow row = ((AbstractDataRowModel) model).getData().get(0);
        // The count must be integer text: "1" gives 1, while a missing field gives null and
        // parseInt throws NumberFormatException. The flag is true only for "true", ignoring case;
        // anything else, null included, gives false.
        callback.onLikedSuccess(Integer.parseInt(row.getValue(R.string.K_LIKES)), Boolean.parseBoolean(row.getValue(R.string.K_LIKED)));
    }
}

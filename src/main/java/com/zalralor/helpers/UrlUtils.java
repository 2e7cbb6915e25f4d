/*
 * Reads image URLs from a row by key resource; each returns null when the row lacks that field.
 */
package com.zalralor.helpers;

import com.zalralor.app_1977.R;
import com.zalralor.models.DataRow;

public final class UrlUtils {

    private UrlUtils() {
    }

    /** The small image a list shows for the row. */
    public static String getListImageUrl(DataRow row) {
        // The list image and the detail image are separate fields, and neither falls back to the
        // other.
        return row.getValue(R.string.K_ICON_IMGURL);
    }

    /** The full-size image a detail screen shows for the row. */
    public static String getDetailImageUrl(DataRow row) {
        return row.getValue(R.string.K_IMGURL);
    }
}

/*
 * The news feed's model: it adds the featured image from the top level of the feed and reads a
 * row's type.
 */
package com.zalralor.devpackage.news;

import com.zalralor.app_1977.R;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.Keys;
import com.zalralor.models.DataRow;

import org.json.JSONObject;

public class NewsModel extends AbstractDataRowModel {

    public enum NewsTypes {
        article,
        twitter
    }

    public NewsModel(JSONObject json) {
        super(json);
    }

    public String getFeaturedImageUrl() {
        // Returns null when the feed has no featured image key.
        return json.optString(Keys.get(R.string.K_FEATURED_IMAGE), null);
    }

    public String getType(DataRow row) {
        // Reads the row passed in, not this feed's JSON, so any DataRow can be given.
        return row.getValue(R.string.K_TYPE);
    }
}

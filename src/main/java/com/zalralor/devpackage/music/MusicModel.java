/*
 * The music feed's model; it adds the header value read from the top level of the feed under the
 * K_HEADER key.
 */
package com.zalralor.devpackage.music;

import com.zalralor.app_1977.R;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.Keys;

import org.json.JSONObject;

public class MusicModel extends AbstractDataRowModel {

    public MusicModel(JSONObject json) {
        super(json);
    }

    /** The header image of the music section. */
    public String getHeader() {
        // Returns null when the feed has no such key.
        return json.optString(Keys.get(R.string.K_HEADER), null);
    }
}

/*
 * Wraps a JSON object and returns a field's text once the key resource has been resolved to the
 * field name.
 */
package com.zalralor.models;

import com.zalralor.helpers.Keys;

import org.json.JSONObject;

/**
 * One row of a feed: its fields are read by key resource, whose value is the field's name.
 */
public class DataRow {

    private final JSONObject fields;

    public DataRow(JSONObject fields) {
        this.fields = fields;
    }

    /** The field's text, or null when the row has no such field. */
    public String getValue(int keyRes) {
        String name = Keys.get(keyRes);
        // isNull is true for both an absent field and JSON null, so both give null; numbers and
        // other values come back as text.
        return fields.isNull(name) ? null : fields.optString(name);
    }
}

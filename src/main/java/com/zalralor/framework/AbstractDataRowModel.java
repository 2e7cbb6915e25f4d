/*
 * Turns each entry of the JSON's data array into a DataRow at construction and keeps the whole
 * JSON for subclasses.
 */
package com.zalralor.framework;

import com.zalralor.models.DataRow;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A feed: the rows of its "data" array; subclasses read what else the feed holds at its top.
 */
public abstract class AbstractDataRowModel {

    /**
     * Kept so that subclasses can read keys at the top level of the feed.
     */
    protected final JSONObject json;
    private final List<DataRow> data = new ArrayList<>();

    public AbstractDataRowModel(JSONObject json) {
        this.json = json;
        JSONArray rows = json.optJSONArray("data");
        // A missing data array gives an empty list. getData returns the model's own list, not a
        // copy.
        for (int i = 0; rows != null && i < rows.length(); i++) {
            data.add(new DataRow(rows.optJSONObject(i)));
        }
    }

    public List<DataRow> getData() {
        return data;
    }
}

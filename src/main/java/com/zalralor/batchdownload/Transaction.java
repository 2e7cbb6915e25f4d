/*
 * Holds the state of one batch-download unit: its id, URL, kind and feed type, the rows it brought
 * back, a model, and a runnable for when the feed arrives. Only code in this package can set the
 * id and the type, through Factory.
 */
package com.zalralor.batchdownload;

import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * One unit of the batch download: a feed or an image to fetch, what it brought back, and what
 * runs once its feed has arrived.
 */
public class Transaction {

    private int id;
    private String url;
    private String feedType;
    /**
     * The default is DataFeed, so a transaction made without setType counts as a feed.
     */
    private Type type = Type.DataFeed;
    /**
     * It is volatile so that a completion set on one thread is seen by another thread that polls
     * isComplete.
     */
    private volatile boolean complete;
    /**
     * The list is made once, and getResults hands it out live, so callers add to it instead of
     * replacing it.
     */
    private final List<DataRow> results = new ArrayList<>();
    private Runnable finishedRunnable;
    private Object dataModel;

    public int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFeedType() {
        return feedType;
    }

    public void setFeedType(String feedType) {
        this.feedType = feedType;
    }

    public Type getType() {
        return type;
    }

    void setType(Type type) {
        this.type = type;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public List<DataRow> getResults() {
        return results;
    }

    public Runnable getFinishedRunnable() {
        return finishedRunnable;
    }

    public void setFinishedRunnable(Runnable finishedRunnable) {
        this.finishedRunnable = finishedRunnable;
    }

    public Object getDataModel() {
        return dataModel;
    }

    public void setDataModel(Object dataModel) {
        this.dataModel = dataModel;
    }
}

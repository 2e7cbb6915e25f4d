/*
 * Hands out transactions whose ids come from one static counter that all threads share under the
 * class lock, so resetting it makes numbering start again at 0.
 */
package com.zalralor.batchdownload;

/**
 * Makes transactions with ids counted from 0. The batch download resets the count as each level
 * starts, so the transactions that a level's callbacks add to the next level get ids equal to
 * their positions in it.
 */
public final class Factory {

    private static int nextId;

    private Factory() {
    }

    public static synchronized void resetIdGenerator() {
        nextId = 0;
    }

    public static Transaction newTransaction(String url, Type type) {
        Transaction trx = new Transaction();
        trx.setUrl(url);
        trx.setType(type);
        synchronized (Factory.class) {
            // The post-increment under the class lock gives every transaction a distinct id even
            // when callbacks on several threads make them at once; the first one after a reset
            // gets 0.
            trx.setId(nextId++);
        }
        return trx;
    }

    public static Transaction newTransaction(String url, String feedType) {
        Transaction trx = newTransaction(url, Type.DataFeed);
        trx.setFeedType(feedType);
        return trx;
    }
}

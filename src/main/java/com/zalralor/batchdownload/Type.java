/*
 * The kinds of transaction: a data feed or an image.
 */
package com.zalralor.batchdownload;

public enum Type {
    DataFeed,
    Image
}

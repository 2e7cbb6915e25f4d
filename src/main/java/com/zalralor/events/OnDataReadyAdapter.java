/*
 * Both callbacks do nothing by default, so a listener that overrides only onDataReady silently
 * ignores failures.
 */
package com.zalralor.events;

/**
 * Receives DataAccess results on the main thread; override what is needed.
 */
public abstract class OnDataReadyAdapter {

    public void onDataReady(Object model, String feedType, Object requestId) {
    }

    public void onDataError(Exception exception, String feedType, Object requestId) {
    }
}

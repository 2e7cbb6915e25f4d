package com.zalralor.framework;

/**
 * Drives a BaseMvpView.
 */
public interface BaseMvpPresenter<V extends BaseMvpView> {
}

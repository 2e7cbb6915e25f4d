/*
 * Names the two screens that analytics hits are tagged with.
 */
package com.zalralor.ga;

/**
 * The screens that analytics hits name.
 */
public enum GAScreen {
    MUSIC_DETAIL,
    DETAIL
}

/*
 * Looks up a string resource by id through the application context.
 */
package com.zalralor.helpers;

/**
 * Keys are string resources whose value is the name of a JSON field.
 */
public final class Keys {

    private Keys() {
    }

    public static String get(int resId) {
        return App.get().getString(resId);
    }
}

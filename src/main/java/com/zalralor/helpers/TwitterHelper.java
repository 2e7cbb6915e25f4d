/*
 * Takes the activity result of the Twitter sign-in screen and writes its request and result codes
 * to the info log under this class's tag. The Intent is never read.
 */
package com.zalralor.helpers;

import android.content.Intent;

/**
 * Stand-in for the Twitter sign-in hand-off: sign-in services are not rebuilt here, so the
 * result of the sign-in screen is only logged.
 */
public final class TwitterHelper {

    public static final String TAG = TwitterHelper.class.getName();

    private TwitterHelper() {
    }

    public static void proceedTwitterOperation(int requestCode, int resultCode, Intent data) {
        L.i(TAG, Strings.build("Twitter sign-in result: request ", String.valueOf(requestCode), ", result ", String.valueOf(resultCode)));
    }
}

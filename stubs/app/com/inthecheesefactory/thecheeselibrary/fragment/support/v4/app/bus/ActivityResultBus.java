package com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Stand-in for the library's activity-result bus (not served by any registry): an Otto bus whose
 * postQueue delivers the event to its subscribers on the main thread.
 */
public class ActivityResultBus extends Bus {

    private static final ActivityResultBus INSTANCE = new ActivityResultBus();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static ActivityResultBus getInstance() {
        return INSTANCE;
    }

    public void postQueue(final Object event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                post(event);
            }
        });
    }
}

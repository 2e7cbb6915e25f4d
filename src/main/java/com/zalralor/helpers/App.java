/*
 * Stores the running application in a static field so get() can hand out the application Context
 * anywhere, and builds the Dagger component once on creation.
 */
package com.zalralor.helpers;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps the application Context for the app's singletons and holds the Dagger
 * component.
 */
public class App extends Application {

    private static App instance;

    private AppComponent component;

    @Override
    public void onCreate() {
        super.onCreate();
        // get() returns null until this runs, so App.get() callers need the application to be
        // created first.
        instance = this;
        component = DaggerAppComponent.create();
    }

    public static Context get() {
        return instance;
    }

    public AppComponent getComponent() {
        return component;
    }
}

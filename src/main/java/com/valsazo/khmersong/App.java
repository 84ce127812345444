package com.valsazo.khmersong;

import android.app.Application;

/**
 * The application object; MediaUtils reaches resources and the content resolver through it.
 */
public class App extends Application {

    /**
     * Set in onCreate, so it is null until the platform has created the application.
     */
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}

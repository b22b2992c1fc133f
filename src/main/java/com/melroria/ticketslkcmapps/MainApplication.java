package com.melroria.ticketslkcmapps;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the parts that have none of their own (NetworkUtils and
 * AudioCacheMap.getDirectory).
 */
public class MainApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // getContext returns null until this runs. Content providers are created before
        // Application.onCreate.
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}

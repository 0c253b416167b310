/*
 * Stores itself in a static field in onCreate, and getContext returns that instance, which is null
 * if asked before the application has been created.
 */
package com.evlevo.m6park;

import android.app.Application;

/**
 * The application: keeps the running instance so that helpers without a context of their own
 * (Settings, SQLiteHelper, the accessers) can reach it.
 */
public class MyApp extends Application {

    private static MyApp mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static MyApp getContext() {
        return mInstance;
    }
}

/*
 * init() is meant to be called once, early. It puts this object in front of the previously
 * installed default handler and hands any crash text kept from the last run to BugInfoAccesser.
 * When a thread dies, uncaughtException writes the stack trace to Settings first and then passes
 * the crash on, so the previous handler still runs.
 */
package com.evlevo.m6park.utils;

import android.content.Context;

import com.evlevo.m6park.Settings;
import com.evlevo.m6park.accesser.BugInfoAccesser;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The crash handler: keeps a crash's stack text in Settings KEY_EXCEPTION before the previous
 * handler runs, and sends a kept text as a bug report on the next start.
 */
public class AppExcepitonHandler implements Thread.UncaughtExceptionHandler {

    private static AppExcepitonHandler mInstance;
    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private AppExcepitonHandler(Context context) {
        // Keeps the application context, so the singleton never holds on to an Activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized AppExcepitonHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AppExcepitonHandler(context);
        }
        return mInstance;
    }

    public void init() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Guards against a second init() call: without it the previous handler would become this
        // object, and a crash would call itself forever.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
        String kept = Settings.getInstance().getString(Settings.KEY_EXCEPTION);
        if (kept != null && kept.length() > 0) {
            new BugInfoAccesser(false).start(mContext, kept);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        Settings.getInstance().putString(Settings.KEY_EXCEPTION, writer.toString());
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}

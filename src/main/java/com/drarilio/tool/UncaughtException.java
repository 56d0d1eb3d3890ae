package com.drarilio.tool;

import android.app.Activity;
import android.util.Log;

/**
 * Logs an uncaught exception, then passes it to the handler that was the default when this one
 * was created.
 */
public class UncaughtException implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler previousHandler;

    public UncaughtException(Activity activity){
        // The activity is not used.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("UncaughtException", "Uncaught exception in thread " + thread.getName(), ex);
        if(previousHandler != null) previousHandler.uncaughtException(thread, ex);
    }
}

package com.pritetix.freebookdiscovery.core;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "DebugLog";

    /**
     * Logs the method that called it, for example "FileSizeFetcher.fetchContentLength:20".
     */
    public static void trace() {
        Log.d(TAG, caller());
    }

    /**
     * Logs that the calling method starts its connection.
     */
    public static void init() {
        Log.d(TAG, "init " + caller());
    }

    private static String caller() {
        StackTraceElement element = new Throwable().getStackTrace()[2];
        return element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber();
    }
}

/*
 * Writes error lines to the Android log under one shared tag.
 */
package com.allalin.articlelibrary.kits.core;

import android.util.Log;

public class TWXLogger {

    private static final String TAG = "TWX";

    public static void error(String message) {
        // String.valueOf turns a null message into the text "null".
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(Exception e) {
        // The exception is passed as well, so its stack trace is logged with the message.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}

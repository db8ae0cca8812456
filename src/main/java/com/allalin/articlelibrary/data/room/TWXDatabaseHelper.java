/*
 * Runs database work on one background thread and delivers its result on the main thread.
 */
package com.allalin.articlelibrary.data.room;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.allalin.articlelibrary.kits.core.TWXLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TWXDatabaseHelper {

    /**
     * One worker, so tasks run in the order they were given.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    @SuppressWarnings("unchecked")
    public static void executeTask(Context context, RoomCallback callback) {
        // The application context stays the same across calls, so getInstance does not reopen the
        // database for each calling screen.
        final Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                Object result = callback.executeQuery(TWXDatabase.getInstance(appContext));
                // A null result is delivered too. If executeQuery throws, the error is only logged
                // and onResult never runs.
                new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
            } catch (Exception e) {
                TWXLogger.error(e);
            }
        });
    }
}

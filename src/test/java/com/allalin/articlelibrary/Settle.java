package com.allalin.articlelibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.allalin.articlelibrary.data.room.RoomCallback;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Lets the app's database worker and the main looper run until both are idle, as a device would;
 * the clock moves on a little each round, for work that the app or its libraries delay.
 */
public final class Settle {

    private Settle() {
    }

    /**
     * Starts the screen as Android does and lets it load.
     */
    public static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // Picasso takes its context from this provider, so the provider must be registered before
        // a screen loads images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        try { // FileProvider keeps the files folder of the process, which each test's app changes
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // setup() runs the screen through create, start and resume, and visible() attaches its
        // window so views are laid out.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup().visible();
        settle(controller.get());
        return controller;
    }

    /**
     * Points the content server setting at the test's server; done before the database is made.
     */
    public static void useContentServer(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences(TWXDatabase.SETTINGS, Context.MODE_PRIVATE)
                .edit().putString(TWXDatabase.CONTENT_SERVER_URL, url).commit();
    }

    /**
     * Settles until the condition holds, for at most 30 seconds.
     */
    public static void until(Context context, BooleanSupplier condition) {
        // This uses the wall clock, because the looper's clock moves only when settle moves it.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in time");
            }
            settle(context);
        }
    }

    /**
     * Runs the change on the app's database worker, as the app does, and settles.
     */
    public static <T> T inDatabase(Context context, Function<TWXDatabase, T> change) {
        // onResult arrives only when the main looper runs, so the settle must come first. get(0)
        // throws if no result ever arrived.
        List<T> result = new ArrayList<>();
        TWXDatabaseHelper.executeTask(context, new RoomCallback<T>() {
            @Override
            public T executeQuery(TWXDatabase db) {
                return change.apply(db);
            }

            @Override
            public void onResult(T value) {
                result.add(value);
            }
        });
        settle(context);
        return result.get(0);
    }

    public static void settle(Context context) {
        // Each round queues an empty task and waits for the worker to reach it, then runs the main
        // looper. Eight rounds let chains of worker and main-thread steps finish.
        for (int round = 0; round < 8; round++) {
            CountDownLatch latch = new CountDownLatch(1);
            TWXDatabaseHelper.executeTask(context, new RoomCallback<Object>() {
                @Override
                public Object executeQuery(TWXDatabase db) {
                    latch.countDown();
                    return null;
                }

                @Override
                public void onResult(Object result) {
                }
            });
            try {
                latch.await(20, TimeUnit.SECONDS);
                // Threads outside the worker and the looper, such as network threads, need real
                // time.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Fake time moves on by 250 ms each round, so delayed posts run; eight rounds add up
            // to 2 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }
}

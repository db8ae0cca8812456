/*
 * Runs the store's purchase query for one project on the database helper's worker thread and hands
 * the outcome to the callback on the main thread. An IOException from the store becomes its
 * message as the error, and success gives null.
 */
package com.allalin.articlelibrary.data.purchase;

import android.app.Activity;

import com.allalin.articlelibrary.data.room.RoomCallback;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper;
import com.allalin.articlelibrary.data.room.models.TWXProject;

import java.io.IOException;

import stubs.store.AppStore;

/**
 * Asks the store for the purchases owned for the project.
 */
public class TWXRestorePurchaseRepo {

    private final Callback callback;
    private final TWXProject project;
    private final Activity activity;

    public TWXRestorePurchaseRepo(Callback callback, TWXProject project, Activity activity) {
        this.callback = callback;
        this.project = project;
        this.activity = activity;
    }

    public void start() {
        // The activity serves only as a context here. If the query throws anything other than
        // IOException, the helper logs it and onFinished is never called.
        TWXDatabaseHelper.executeTask(activity, new RoomCallback<String>() {
            @Override
            public String executeQuery(TWXDatabase db) {
                try {
                    AppStore.queryPurchases(project.getId());
                    return null;
                } catch (IOException e) {
                    return e.getMessage();
                }
            }

            @Override
            public void onResult(String error) {
                callback.onFinished(error);
            }
        });
    }

    public interface Callback {

        /**
         * error is null when the store answered.
         */
        void onFinished(String error);
    }
}

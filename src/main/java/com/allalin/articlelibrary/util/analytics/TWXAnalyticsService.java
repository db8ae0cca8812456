package com.allalin.articlelibrary.util.analytics;

import android.content.Context;
import android.util.Log;

import com.allalin.articlelibrary.data.room.models.TWXProject;

/**
 * Records the app's analytics events. The analytics backend is not part of this app: the events
 * are written to the log.
 */
public class TWXAnalyticsService {

    private static TWXAnalyticsService instance;

    /**
     * One instance serves the whole process, and the context is not kept.
     */
    public static synchronized TWXAnalyticsService getInstance(Context context) {
        if (instance == null) {
            instance = new TWXAnalyticsService();
        }
        return instance;
    }

    public void signoutFromProject(TWXProject project) {
        // The tests find this line by its tag and its "signout project=" text.
        Log.i("TWXAnalytics", "signout project=" + project.getId());
    }
}

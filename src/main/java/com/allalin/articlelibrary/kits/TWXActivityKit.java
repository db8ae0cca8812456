package com.allalin.articlelibrary.kits;

import android.app.Activity;
import android.content.Intent;

/**
 * Finishes a screen with a message for the screen below it, which acts on it in
 * TWXBaseCollectionActivity: 1 reloads it, 2 only leaves, 5 finishes every screen up to the root
 * collection's, and NAVIGATE_UP finishes as many screens as EXTRA_COUNT says.
 */
public class TWXActivityKit {

    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_COUNT = "count";
    public static final int MESSAGE_RELOAD = 1;
    public static final int MESSAGE_TO_ROOT = 5;
    /**
     * Message values must stay distinct from 1, 2 and 5.
     */
    public static final int NAVIGATE_UP = 3;

    public static void finishWithMessage(int message, Activity activity) {
        // The screen below only gets this if it started this one for a result.
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_MESSAGE, message));
        activity.finish();
    }

    /**
     * Finishes this screen and then amount - 1 screens below it.
     */
    public static void finishWithNavigateUp(Activity activity, int amount) {
        // For example, amount 3 finishes this screen and passes 2, so two more screens finish.
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_MESSAGE, NAVIGATE_UP).putExtra(EXTRA_COUNT, amount - 1));
        activity.finish();
    }
}

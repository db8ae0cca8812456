/*
 * Shows an error text in an alert with one OK button; the three-argument form also runs a callback
 * once the alert goes away, and the two-argument form passes none.
 */
package com.allalin.articlelibrary.ui;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.allalin.articlelibrary.R;
import com.allalin.articlelibrary.data.callbacks.TWXCallback;

public class TWXAlerter {

    public static void showError(String message, Activity activity) {
        showError(message, activity, null);
    }

    /**
     * The callback runs when the alert is dismissed, by its button or otherwise.
     */
    public static void showError(String message, Activity activity, TWXCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    // A null callback makes dismissal do nothing more.
                    if (callback != null) {
                        callback.onCallback();
                    }
                })
                .show();
    }
}

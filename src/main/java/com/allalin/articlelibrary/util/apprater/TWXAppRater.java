package com.allalin.articlelibrary.util.apprater;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.allalin.articlelibrary.R;
import com.allalin.articlelibrary.data.callbacks.TWXCallback;
import com.allalin.twixlreader.BuildConfig;

public class TWXAppRater {

    /**
     * Rate opens the app's page in the store; the other buttons only close the dialog. The
     * callback, if any, runs when the dialog closes.
     */
    public static void showRateDialog(Activity activity, TWXCallback callback) {
        // The market: scheme is handled by the store app, and the id is this build's application
        // id.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, (dialog, which) -> activity.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID))))
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_never, null)
                .setOnDismissListener(dialog -> {
                    // Dismiss fires for every button and also for back or outside taps, so the
                    // callback runs once on every close.
                    if (callback != null) {
                        callback.onCallback();
                    }
                })
                .show();
    }
}

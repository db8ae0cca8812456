package com.allalin.articlelibrary.data.userSettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The custom variables that tp-set-custom-vars links store for each project.
 */
public class TWXCustomVars {

    private static final TWXCustomVars INSTANCE = new TWXCustomVars();

    public static TWXCustomVars getInstance() {
        return INSTANCE;
    }

    /**
     * Stores each query parameter of the link: tp-set-custom-vars://?name=value&amp;other=2.
     */
    public void process(Context context, Uri uri, String projectId) {
        // One preferences file per project, so the same name in two projects is kept apart.
        SharedPreferences.Editor editor = context.getSharedPreferences("custom_vars_" + projectId, Context.MODE_PRIVATE).edit();
        for (String name : uri.getQueryParameterNames()) {
            // A name given twice keeps only its first value. apply writes in the background.
            editor.putString(name, uri.getQueryParameter(name));
        }
        editor.apply();
    }
}

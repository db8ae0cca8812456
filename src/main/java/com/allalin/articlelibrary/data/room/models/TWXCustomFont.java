package com.allalin.articlelibrary.data.room.models;

import android.content.Context;
import android.graphics.Typeface;

/**
 * A font shipped in the assets under the path in file.
 */
public class TWXCustomFont {

    public String id;
    public String file;

    public String getId() {
        return id;
    }

    public Typeface getTypeface(Context context) {
        // file is a path inside the assets. A missing asset makes this throw.
        return Typeface.createFromAsset(context.getAssets(), file);
    }
}

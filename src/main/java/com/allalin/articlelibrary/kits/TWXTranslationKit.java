/*
 * Looks up a localized string resource through the given context.
 */
package com.allalin.articlelibrary.kits;

import android.content.Context;

public class TWXTranslationKit {

    public static String translate(Context context, int resourceId) {
        return context.getString(resourceId);
    }
}

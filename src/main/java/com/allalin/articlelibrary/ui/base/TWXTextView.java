/*
 * An AppCompat text view with only the context constructor, made in code.
 */
package com.allalin.articlelibrary.ui.base;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

public class TWXTextView extends AppCompatTextView {

    public TWXTextView(Context context) {
        super(context);
    }
}

/*
 * Holds the context and the root view with its own type T, so subclasses use the view without
 * casts.
 */
package com.allalin.pageslibrary.viewholders.base;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class TWXBaseViewHolder<T extends View> extends RecyclerView.ViewHolder {

    protected final Context context;
    protected final T baseView;

    public TWXBaseViewHolder(Context context, T baseView) {
        super(baseView);
        this.context = context;
        this.baseView = baseView;
    }
}

/*
 * Binds a list of content items to item-style holders, one fixed-height row each, drawn with the
 * collection's item style and the project's custom fonts. Three ConstraintSets are built once per
 * adapter from the same five-slot layout and handed to every holder. One is unchanged, one has the
 * three centre slots gone, and one has the centre slot invisible. Taps and long taps reach the
 * listener through the holders.
 */
package com.allalin.articlelibrary.ui.collection.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.allalin.articlelibrary.R;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.kits.TWXPixelKit;
import com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle.TWXItemStyleViewHolder;

import java.util.List;

/**
 * Lists a collection's items, each drawn from the collection's item style.
 */
public class TWXBaseCollectionAdapter extends RecyclerView.Adapter<TWXItemStyleViewHolder> {

    /**
     * Row height in dp, turned into pixels by TWXPixelKit for each new holder.
     */
    private static final int ITEM_HEIGHT_DP = 150;
    private final Context context;
    private final CollectionAdapterListener listener;
    private final TWXProject project;
    private final TWXCollection collection;
    private final List<TWXContentItem> items;
    /**
     * Each set is its own copy from slots(). The constructor only changes visibility on the other
     * two, so centerSet keeps the plain layout.
     */
    private final ConstraintSet centerSet = slots();
    private final ConstraintSet noCenterSet = slots();
    /**
     * An invisible centre slot still takes its space, so the slots above and below it stay where
     * they would be with a title.
     */
    private final ConstraintSet centerButCenterInvisible = slots();

    public TWXBaseCollectionAdapter(Context context, CollectionAdapterListener listener, TWXProject project, TWXCollection collection, List<TWXContentItem> items) {
        this.context = context;
        this.listener = listener;
        this.project = project;
        this.collection = collection;
        this.items = items;
        centerButCenterInvisible.setVisibility(R.id.center_container, View.INVISIBLE);
        // With all three centre slots gone, only the top and bottom slots can show.
        noCenterSet.setVisibility(R.id.center_top_container, View.GONE);
        noCenterSet.setVisibility(R.id.center_container, View.GONE);
        noCenterSet.setVisibility(R.id.center_bottom_container, View.GONE);
    }

    /**
     * Full-width slots: top at the top, center centred with center-top right above it and
     * center-bottom right below it, bottom at the bottom.
     */
    private static ConstraintSet slots() {
        ConstraintSet set = new ConstraintSet();
        int[] ids = {R.id.top_container, R.id.center_top_container, R.id.center_container, R.id.center_bottom_container, R.id.bottom_container};
        for (int id : ids) {
            set.constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT);
            set.constrainHeight(id, ConstraintSet.WRAP_CONTENT);
            set.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            set.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        }
        set.connect(R.id.top_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        // Tying the centre slot's top and bottom to the parent centres it vertically.
        set.connect(R.id.center_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        set.connect(R.id.center_container, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        // Centre-top hangs from the centre slot's top edge and centre-bottom from its bottom edge,
        // so both follow the centre slot.
        set.connect(R.id.center_top_container, ConstraintSet.BOTTOM, R.id.center_container, ConstraintSet.TOP);
        set.connect(R.id.center_bottom_container, ConstraintSet.TOP, R.id.center_container, ConstraintSet.BOTTOM);
        set.connect(R.id.bottom_container, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        return set;
    }

    @NonNull
    @Override
    public TWXItemStyleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every holder gets the same three set instances, so they are shared across all rows.
        TWXItemStyleViewHolder holder = new TWXItemStyleViewHolder(context, listener, centerSet, noCenterSet, centerButCenterInvisible, project);
        // Each row is full width and a fixed height, whatever its content.
        holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TWXPixelKit.scaledPixel(ITEM_HEIGHT_DP, context)));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull TWXItemStyleViewHolder holder, int position) {
        // The item style and fonts come from the adapter's collection and project, not from the
        // item.
        holder.onBind(items.get(position), collection.itemStyle, project.customFonts, false);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Receives the item taps and long taps; the adapter only passes it on to each holder.
     */
    public interface CollectionAdapterListener {

        void onContentItemClicked(TWXContentItem item);

        void onContentItemLongClicked(TWXContentItem item);
    }
}

/*
 * Checks how the collection adapter lays out an item style's layers. A style is parsed from JSON
 * with Gson, the adapter is built over one or two content items, and a view holder is created and
 * bound directly, with no RecyclerView around it. The first test reads back the text placed in
 * each slot container of every text layer. The second binds one holder several times and checks
 * the image tags and the status icon. The expected strings give each line's text followed by a
 * bar, and an empty string for an empty slot.
 */
package com.allalin.articlelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXItemStyle;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter;
import com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle.TWXItemStyleViewHolder;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ItemStyleSlotsTest {

    /**
     * The second layer's first line also checks token substitution and casing together: {word} is
     * taken from the item's text library and titlecased, so "hello WORLD" is expected as "Hello
     * World".
     */
    private static final String LAYERS = "{\"textLayers\": ["
            // before the centre a line with a top margin goes to the top slot; the plain line
            // between two centred ones joins the centre; a bottom-margin line and all after it
            // go to the bottom slot
            + "{\"textLines\": [{\"text\": \"t\", \"layout\": {\"margins\": {\"top\": 2}}},"
            + " {\"text\": \"c1\", \"layout\": {\"centerVertically\": true}}, {\"text\": \"m\", \"layout\": {}},"
            + " {\"text\": \"c2\", \"layout\": {\"centerVertically\": true}},"
            + " {\"text\": \"b1\", \"layout\": {\"margins\": {\"bottom\": 2}}}, {\"text\": \"b2\", \"layout\": {}}]},"
            // without a centred line: plain lines on top until one with only a bottom margin
            + "{\"textLines\": [{\"text\": \"{word}\", \"layout\": {}, \"style\": {\"textTransform\": \"titlecase\"}},"
            + " {\"text\": \"low\", \"layout\": {\"margins\": {\"bottom\": 2}}}, {\"text\": \"lower\", \"layout\": {}}]}]}";

    @Test
    public void eachLineGoesToItsSlot() {
        TWXProject project = new TWXProject();
        TWXCollection collection = new TWXCollection();
        collection.itemStyle = new Gson().fromJson(LAYERS, TWXItemStyle.class);
        TWXContentItem item = new TWXContentItem();
        item.contentType = "article";
        // Supplies the value for the {word} token in the second layer; without it the line would
        // keep its token text.
        item.textLibrary = Collections.singletonMap("word", "hello WORLD");
        TWXBaseCollectionAdapter adapter = new TWXBaseCollectionAdapter(RuntimeEnvironment.getApplication(), null, project,
                collection, Collections.singletonList(item));
        // The holder is made for view type 0 under a bare FrameLayout and bound to position 0 by
        // hand, as a RecyclerView would call these two methods.
        TWXItemStyleViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, 0);

        // Each text layer becomes one child of itemView in layer order, so child 0 is the layer
        // with centred lines.
        ViewGroup centred = (ViewGroup) ((ViewGroup) holder.itemView).getChildAt(0);
        assertEquals("t|", CollectionScreenTest.texts(centred.findViewById(R.id.top_container)));
        // Both centre side slots stay empty because the plain line "m" between the centred lines
        // is put into the centre container itself.
        assertEquals("", CollectionScreenTest.texts(centred.findViewById(R.id.center_top_container)));
        assertEquals("c1|m|c2|", CollectionScreenTest.texts(centred.findViewById(R.id.center_container)));
        assertEquals("", CollectionScreenTest.texts(centred.findViewById(R.id.center_bottom_container)));
        assertEquals("b1|b2|", CollectionScreenTest.texts(centred.findViewById(R.id.bottom_container)));

        ViewGroup plain = (ViewGroup) ((ViewGroup) holder.itemView).getChildAt(1);
        assertEquals("Hello World|", CollectionScreenTest.texts(plain.findViewById(R.id.top_container)));
        assertEquals("low|lower|", CollectionScreenTest.texts(plain.findViewById(R.id.bottom_container)));
        // With no centred line the centre container is hidden with GONE, not only left empty.
        assertEquals(View.GONE, plain.findViewById(R.id.center_container).getVisibility());
    }

    @Test
    public void aRebindKeepsEachImageInItsViewAndNoEarlierStatusIcon() {
        TWXCollection collection = new TWXCollection();
        // Two image layers named a and b, and one status layer whose only line is the
        // {icon-download-status} token.
        collection.itemStyle = new Gson().fromJson("{\"imageLayers\": [{\"image\": \"a\"}, {\"image\": \"b\"}], \"statusLayers\":"
                + " [{\"textLines\": [{\"text\": \"{icon-download-status}\", \"layout\": {}}]}]}", TWXItemStyle.class);
        // Both items link to collections, "winter" and "home", and carry the same two image files,
        // so only the status lookup differs between them.
        TWXContentItem[] links = {new TWXContentItem(), new TWXContentItem()};
        for (int i = 0; i < 2; i++) {
            links[i].contentType = "collection-link";
            links[i].targetCollectionId = i == 0 ? "winter" : "home";
            links[i].images = new HashMap<>();
            links[i].images.put("a", "a.png");
            links[i].images.put("b", "b.png");
        }
        TWXBaseCollectionAdapter adapter = new TWXBaseCollectionAdapter(RuntimeEnvironment.getApplication(), null, new TWXProject(),
                collection, Arrays.asList(links));
        TWXItemStyleViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 0); // the first view already shows a.png
        ViewGroup views = (ViewGroup) holder.itemView;
        // Image layers are the first two children of itemView; the test reads the file each view
        // shows from its tag.
        assertEquals("a.png b.png", views.getChildAt(0).getTag() + " " + views.getChildAt(1).getTag());

        adapter.onBindViewHolder(holder, 1); // before the atomic winter's status has come back
        // Runs the database worker and the main looper until idle, so any status lookup started
        // for "winter" has returned before the check.
        Settle.settle(RuntimeEnvironment.getApplication());
        // A late result for the earlier "winter" bind must not put an icon on the holder now bound
        // to "home".
        assertNull(CollectionScreenTest.statusIcon(holder.itemView));
    }
}

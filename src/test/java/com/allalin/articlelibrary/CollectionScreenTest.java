/*
 * Robolectric tests of the collection screen the app launches into, with view-search helpers that
 * AccountStoreLinksTest also uses. One test reads the first row's slots, text styles, border and
 * download icons. It then marks a collection offline in the database and checks the icon after a
 * full reload. The other serves content from a MockWebServer and checks where a tap on a
 * collection, an article and a PDF leads.
 */
package com.allalin.articlelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.ui.TWXNavigator;
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity;
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity;
import com.allalin.articlelibrary.ui.collection.base.decoration.TWXBorderDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class CollectionScreenTest {

    /**
     * Resolves the package's launch intent and checks that it targets the browse screen before
     * Settle starts it.
     */
    private static TWXBrowseCollectionActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(TWXBrowseCollectionActivity.class.getName(), launch.getComponent().getClassName());
        return Settle.start(TWXBrowseCollectionActivity.class, launch).get();
    }

    /**
     * Uses the first RecyclerView under the window. findViewByPosition gives null for a row that
     * is not laid out.
     */
    static View item(Activity activity, int position) {
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Searches depth-first, the view itself before its children, and returns the first match or
     * null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Joins the texts of the direct TextView children, each followed by "|", so one child "TRAVEL"
     * gives "TRAVEL|". A slot that is not visible gives "".
     */
    static String texts(View slot) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; slot.getVisibility() == View.VISIBLE && i < ((ViewGroup) slot).getChildCount(); i++) {
            View child = ((ViewGroup) slot).getChildAt(i);
            result.append(child instanceof TextView ? ((TextView) child).getText() + "|" : "");
        }
        return result.toString();
    }

    /**
     * The resource id that the download-status icon shows, or null where there is none.
     */
    static Object statusIcon(View view) {
        // An ImageView whose tag is an Integer counts as the status icon; the first one found
        // depth-first wins.
        if (view instanceof ImageView && view.getTag() instanceof Integer) {
            return view.getTag();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Object icon = statusIcon(((ViewGroup) view).getChildAt(i));
            if (icon != null) {
                return icon;
            }
        }
        return null;
    }

    @Test
    public void startShowsTheRootCollectionDrawnFromItsItemStyle() {
        TWXBrowseCollectionActivity activity = launch();
        assertEquals("Alpine Review", activity.getTitle().toString());
        View lakes = item(activity, 0);
        // the category line has only a bottom margin, so it sits right above the centred title
        assertEquals("TRAVEL|", texts(lakes.findViewById(R.id.center_top_container)));
        assertEquals(Typeface.BOLD, ((TextView) ((ViewGroup) lakes.findViewById(R.id.center_top_container)).getChildAt(0)).getTypeface().getStyle());
        assertEquals("Alpine Lakes|", texts(lakes.findViewById(R.id.center_container)));
        assertEquals("Five lakes above the tree line|", texts(lakes.findViewById(R.id.center_bottom_container)));
        // This item style leaves the top slot empty and gone.
        assertEquals(View.GONE, lakes.findViewById(R.id.top_container).getVisibility());
        boolean bottomLine = false;
        // Passes if any direct child's background is a border drawable with a bottom border.
        for (int i = 0; i < ((ViewGroup) lakes).getChildCount(); i++) {
            View child = ((ViewGroup) lakes).getChildAt(i);
            bottomLine |= child.getBackground() instanceof TWXBorderDrawable && ((TWXBorderDrawable) child.getBackground()).getBottomBorderWidth() > 0;
        }
        assertTrue(bottomLine);
        // The article row has no status icon; the collection row at position 3 shows the download
        // icon.
        assertNull(statusIcon(lakes));
        assertEquals(R.drawable.ic_square_and_arrow_down, statusIcon(item(activity, 3)));

        // Marking winter offline in the database changes nothing on screen until the forced reload
        // has settled.
        Settle.inDatabase(activity, db -> {
            TWXCollection winter = db.collectionsDao().getById("winter");
            winter.offline = true;
            db.collectionsDao().update(winter);
            return null;
        });
        activity.forceFullReloadWithHUD();
        Settle.settle(activity);
        assertEquals(R.drawable.ic_checkmark_square, statusIcon(item(activity, 3)));
    }

    @Test
    public void aTapOnEachKindOfItemOpensItsDestination() throws Exception {
        // Only the PDF path gets a body; every other request, covers included, gets 404.
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return request.getPath().equals("/docs/trail-guide.pdf") ? new MockResponse().setBody("%PDF-1.4 guide") : new MockResponse().setResponseCode(404);
                }
            });
            // The content server must be set before launch, since launching already makes the
            // requests counted below.
            Settle.useContentServer(server.url("/").toString());
            TWXBrowseCollectionActivity activity = launch();
            assertEquals(4, server.getRequestCount()); // a cover that fails is asked for once online, not again

            // Position 3 is the winter collection, opened in the detail screen by its collection
            // id.
            item(activity, 3).performClick();
            Settle.settle(activity);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(TWXDetailCollectionActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("winter", next.getStringExtra(TWXNavigator.EXTRA_COLLECTION_ID));

            // Position 0 is the alpine-lakes article, opened by its item id.
            item(activity, 0).performClick();
            next = shadowOf(activity).getNextStartedActivity();
            assertEquals(TWXDetailCollectionActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("alpine-lakes", next.getStringExtra(TWXNavigator.EXTRA_ITEM_ID));

            // Position 2 is a PDF; after settling, a view intent with the PDF type is started.
            item(activity, 2).performClick();
            Settle.settle(activity);
            next = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, next.getAction());
            assertEquals("application/pdf", next.getType());
        }
    }
}

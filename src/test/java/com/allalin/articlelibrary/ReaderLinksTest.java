/*
 * Exercises how the reader screen handles links tapped in its WebView. Each test hands a URL to
 * the page's WebViewClient as a tap would. It then checks the page loaded, the screen started, the
 * alert shown, or the result the screen finished with. The tests cover page moves inside an
 * article, item links with history back, links to other collections and up to the root or parent,
 * web, mail, phone, share, search and download links, navigators built with null arguments, and
 * the result messages a finished screen passes down.
 */
package com.allalin.articlelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.kits.TWXActivityKit;
import com.allalin.articlelibrary.ui.TWXNavigator;
import com.allalin.articlelibrary.ui.TWXUrlNavigator;
import com.allalin.articlelibrary.ui.activities.browser.TWXBrowserActivity;
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity;
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ReaderLinksTest {

    /**
     * Opened fresh before each test; some tests replace it with a reader on another collection.
     */
    private TWXDetailCollectionActivity reader;

    @Before
    public void openTheFirstArticle() {
        // The navigation history is cleared through a static call, so it outlives any single
        // screen; clearing it gives each test an empty history.
        TWXUrlNavigator.cleanHistoryBack();
        // Page index 0 is the article's page1.html: the extra counts from 0, the file names from
        // 1.
        reader = read("home", "alpine-lakes", 0);
    }

    static TWXDetailCollectionActivity read(String collection, String item, int page) {
        return Settle.start(TWXDetailCollectionActivity.class, new Intent(RuntimeEnvironment.getApplication(), TWXDetailCollectionActivity.class)
                .putExtra(TWXNavigator.EXTRA_COLLECTION_ID, collection)
                .putExtra(TWXNavigator.EXTRA_ITEM_ID, item)
                .putExtra(TWXNavigator.EXTRA_PAGE, page)).get();
    }

    /**
     * Taps the link in the shown page; true when the app took it over from the page.
     */
    static boolean tap(Activity screen, String url) {
        WebView page = CollectionScreenTest.find(screen.getWindow().getDecorView(), WebView.class);
        // Calls the client directly; true means the app handled the link, false means the WebView
        // loads it itself.
        boolean taken = shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        // Settles so that database and main-thread work started by the link is done before the
        // caller checks.
        Settle.settle(screen);
        return taken;
    }

    private String shown() {
        String url = shadowOf(CollectionScreenTest.find(reader.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        // Drops everything up to and including "articles/", which is 9 characters, leaving the
        // item folder and page file.
        return url.substring(url.indexOf("articles/") + 9);
    }

    private Intent opened() {
        // Robolectric hands out each started intent once, so null means nothing was started since
        // the last call.
        return shadowOf(reader).getNextStartedActivity();
    }

    static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissed so the dialog does not stay open for the rest of the test.
        dialog.dismiss();
        return message;
    }

    /**
     * Has a screen that this one started finish with the result.
     */
    private static void finishAbove(Activity below, Intent result) {
        Intent above = new Intent(below, TWXBrowserActivity.class);
        // The browser screen is only recorded as started for REQUEST_NAVIGATION; the next line
        // delivers its result as if it had finished with RESULT_OK.
        below.startActivityForResult(above, TWXNavigator.REQUEST_NAVIGATION);
        shadowOf(below).receiveResult(above, Activity.RESULT_OK, result);
        Settle.settle(below);
    }

    static int message(Activity finished) {
        assertTrue(finished.isFinishing());
        // Reads the message the screen finished with, or 0 when it gave none.
        return shadowOf(finished).getResultIntent().getIntExtra(TWXActivityKit.EXTRA_MESSAGE, 0);
    }

    @Test
    public void pageLinksMoveWithinTheArticleAndStopAtItsEnds() {
        assertEquals("alpine-lakes/page1.html", shown());
        tap(reader, "tp-next-page://");
        assertEquals("alpine-lakes/page2.html", shown());
        tap(reader, "tp-last-page://");
        // On the last page neither of these links moves further.
        tap(reader, "goto_next_page");
        tap(reader, "tp-next-article://");
        assertEquals("alpine-lakes/page3.html", shown());
        tap(reader, "goto_first_page");
        // On the first page the backward links change nothing.
        tap(reader, "tp-previous-page://");
        tap(reader, "tp-previous-article://");
        assertEquals("alpine-lakes/page1.html", shown());
        // Inside an article tp-next-article moves one page, as tp-next-page does.
        tap(reader, "tp-next-article://");
        assertEquals("alpine-lakes/page2.html", shown());
        // Both links are taken by the app, but the loaded page stays page2.
        assertTrue(tap(reader, "tp-article-bottom://"));
        assertTrue(tap(reader, "tp-article-top://"));
        assertEquals("alpine-lakes/page2.html", shown());
        assertEquals(null, opened());
    }

    @Test
    public void itemLinksShowTheItemAtThePageAndHistoryGoesBack() {
        tap(reader, "tp-next-page://");
        tap(reader, "tp-pagelink://glacier-walk/2");
        assertEquals("glacier-walk/page2.html", shown());
        tap(reader, "tp-pagelink://glacier-walk/1");
        assertEquals("glacier-walk/page1.html", shown());
        // Numbering differs by link: tp-pagelink's number counts from 1, while navto's "#2" counts
        // from 0 and shows page3.
        tap(reader, "navto://alpine-lakes#2");
        assertEquals("alpine-lakes/page3.html", shown());

        tap(reader, "tp-history-back://"); // a navto link is kept as it was, and replayed
        assertEquals("alpine-lakes/page3.html", shown());
        tap(reader, "tp-history-back://"); // a link into the shown item keeps only its page
        assertEquals("alpine-lakes/page2.html", shown());
        tap(reader, "tp-history-back://"); // before the first tp-pagelink: alpine-lakes page 2
        assertEquals("alpine-lakes/page2.html", shown());
        tap(reader, "tp-history-back://"); // the page step
        assertEquals("alpine-lakes/page1.html", shown());
        tap(reader, "tp-history-back://"); // nothing left: leave for the parent
        // With the history empty, the reader finishes with message 2 for the screen below.
        assertEquals(2, message(reader));

        reader = read("home", "alpine-lakes", 0);
        // A tp-collection link into the reader's own collection shows the item in place; here "#2"
        // counts from 1 and shows page2.
        tap(reader, "tp-collection://home/glacier-walk#2");
        assertEquals("glacier-walk/page2.html", shown());
        tap(reader, "tp-history-back://"); // a tp-collection link is gone back from
        assertTrue(reader.isFinishing());
    }

    @Test
    public void collectionLinksOpenOtherCollectionsOrLeave() {
        tap(reader, "tp-collection://winter/ski-history#2");
        Intent next = opened();
        // A link into another collection starts a new reader instead of changing this one.
        assertEquals(TWXDetailCollectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("winter", next.getStringExtra(TWXNavigator.EXTRA_COLLECTION_ID));
        assertEquals("ski-history", next.getStringExtra(TWXNavigator.EXTRA_ITEM_ID));
        // "#2" in the link arrives as page index 1.
        assertEquals(1, next.getIntExtra(TWXNavigator.EXTRA_PAGE, -1));
        tap(reader, "tp-collection://winter");
        next = opened();
        assertEquals("winter", next.getStringExtra(TWXNavigator.EXTRA_COLLECTION_ID));
        assertEquals(null, next.getStringExtra(TWXNavigator.EXTRA_ITEM_ID));
        // An unknown collection id raises an alert that quotes the link.
        tap(reader, "tp-collection://nowhere");
        assertEquals("This link is not supported: tp-collection://nowhere", alert());
        tap(reader, "tp-collection://root");
        tap(reader, "tp-store://show");
        // In the home collection, neither the root link nor the store link finishes the reader.
        assertFalse(reader.isFinishing());

        // Runs on the app's database worker, as the app does, and changes winter's atomic flag
        // before reading in it.
        Settle.inDatabase(reader, db -> {
            TWXCollection winter = db.collectionsDao().getById("winter");
            winter.atomic = false;
            db.collectionsDao().update(winter);
            return null;
        });
        TWXDetailCollectionActivity inner = read("winter", "snow-science", 0);
        tap(inner, "tp-collection://root");
        // From inside winter, the root link finishes the reader with message 5.
        assertEquals(5, message(inner));
        inner = read("winter", "snow-science", 0);
        tap(inner, "tp-store://show");
        assertEquals(5, message(inner));
        inner = read("winter", "snow-science", 0);
        tap(inner, "tp-collection://parent");
        assertEquals(2, message(inner));
        inner = read("winter", "snow-science", 0);
        tap(inner, "tp-navigate-up://2");
        assertEquals(TWXActivityKit.NAVIGATE_UP, message(inner));
        // The count passed down is 1, one less than the 2 in the link.
        assertEquals(1, shadowOf(inner).getResultIntent().getIntExtra(TWXActivityKit.EXTRA_COUNT, 0));
    }

    @Test
    public void webMailPhoneShareSearchAndDownloadLinksOpenTheirDestinations() {
        // A plain web link is not taken, so the WebView loads it itself.
        assertFalse(tap(reader, "http://localhost/plain.html"));
        tap(reader, "https://localhost/a.html?tp-open-in-web-browser=1");
        Intent next = opened();
        assertEquals(TWXBrowserActivity.class.getName(), next.getComponent().getClassName());
        // The in-app browser gets the full URL, query parameter included.
        assertEquals("https://localhost/a.html?tp-open-in-web-browser=1", next.getStringExtra(TWXNavigator.EXTRA_URL));
        tap(reader, "https://localhost/a.html?tp-open-in-device-browser=1");
        // The device-browser parameter starts an intent carrying the URL as its data.
        assertEquals("https://localhost/a.html?tp-open-in-device-browser=1", opened().getDataString());
        tap(reader, "https://localhost/guide.pdf");
        next = opened();
        // A PDF link is opened by its type, application/pdf, with the URL as data.
        assertEquals("application/pdf", next.getType());
        assertEquals("https://localhost/guide.pdf", next.getDataString());
        tap(reader, "file://" + reader.getFilesDir() + "/guide.pdf");
        // A file in the files folder is handed out through the app's FileProvider authority, under
        // the offline path name.
        assertEquals("content://com.allalin.articlelibrary.fileprovider/offline/guide.pdf", opened().getDataString());
        tap(reader, "mailto:editor@localhost");
        next = opened();
        assertEquals(Intent.ACTION_SENDTO, next.getAction());
        assertEquals("mailto:editor@localhost", next.getDataString());
        tap(reader, "callto:123");
        // Both callto: and an upper-case TEL: become a lower-case tel: URI.
        assertEquals("tel:123", opened().getDataString());
        tap(reader, "TEL:456");
        assertEquals("tel:456", opened().getDataString());
        tap(reader, "tp-share://");
        // The started intent carries the share intent in EXTRA_INTENT, as a chooser does; its text
        // is the article's title.
        Intent share = opened().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Alpine Lakes", share.getStringExtra(Intent.EXTRA_TEXT));
        tap(reader, "tp-downloads://");
        assertTrue(opened().getBooleanExtra(TWXNavigator.EXTRA_DOWNLOADS, false));
        tap(reader, "tp-search://walk");
        next = opened();
        // The search results screen is started from the intent the link produced, and must list
        // the one matching item.
        TWXBrowseCollectionActivity results = Settle.start(TWXBrowseCollectionActivity.class, next).get();
        assertEquals("A Glacier Walk|", CollectionScreenTest.texts(CollectionScreenTest.item(results, 0).findViewById(R.id.center_container)));
        assertEquals(null, CollectionScreenTest.item(results, 1));
        tap(reader, "unknown://thing");
        assertEquals("This link is not supported: unknown://thing", alert());
    }

    @Test
    public void aNavigatorWithoutItemCollectionOrCallbackStillTakesItsLinks() {
        // With three null arguments the navigator still moves the reader one page forward.
        assertTrue(new TWXUrlNavigator("tp-next-article://", reader, null, null, null, 0, 2).start(reader));
        assertEquals("alpine-lakes/page2.html", shown());
        assertTrue(new TWXUrlNavigator("tp-next-page://", reader, null, null, null, 0, 2).start());
        assertTrue(new TWXUrlNavigator("tp-last-page://", reader, null, null).start()); // kept as page_number://0
        assertTrue(new TWXUrlNavigator("tp-history-back://", reader, null, null).start());
        // The project is read on the database worker and passed in; clearing the token finishes
        // the reader with message 5.
        new TWXUrlNavigator("tp-entitlements-clear-token://", reader, Settle.inDatabase(reader, db -> db.projectsDao().getFirst()), null).start();
        Settle.settle(reader);
        assertEquals(5, message(reader));
    }

    @Test
    public void aFinishedScreenTellsTheScreenBelowWhatToDo() {
        // A search screen inside winter, the screen that receives the results below.
        ActivityController<TWXBrowseCollectionActivity> search = Settle.start(TWXBrowseCollectionActivity.class,
                new Intent().putExtra(TWXNavigator.EXTRA_COLLECTION_ID, "winter").putExtra(TWXNavigator.EXTRA_SEARCH, "x"));
        Intent up = new Intent().putExtra(TWXActivityKit.EXTRA_MESSAGE, TWXActivityKit.NAVIGATE_UP);
        // A NAVIGATE_UP with count 0 ends here, and the search screen stays.
        finishAbove(search.get(), up.putExtra(TWXActivityKit.EXTRA_COUNT, 0));
        assertFalse(search.get().isFinishing());
        // With count 2 the screen finishes and passes NAVIGATE_UP down with count 1.
        finishAbove(search.get(), up.putExtra(TWXActivityKit.EXTRA_COUNT, 2));
        assertEquals(TWXActivityKit.NAVIGATE_UP, message(search.get()));
        assertEquals(1, shadowOf(search.get()).getResultIntent().getIntExtra(TWXActivityKit.EXTRA_COUNT, 0));

        Intent toRoot = new Intent().putExtra(TWXActivityKit.EXTRA_MESSAGE, TWXActivityKit.MESSAGE_TO_ROOT);
        finishAbove(reader, toRoot);
        assertFalse(reader.isFinishing()); // the root collection's screen stays
        TWXDetailCollectionActivity inner = read("winter", "snow-science", 0);
        // A reader inside winter is not the root, so it finishes and passes message 5 down.
        finishAbove(inner, toRoot);
        assertEquals(5, message(inner));
    }
}

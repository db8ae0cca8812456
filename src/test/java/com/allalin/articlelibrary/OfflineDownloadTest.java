/*
 * Drives the offline download of the atomic "winter" collection end to end under Robolectric. A
 * MockWebServer serves files from stubs/content-server, and the app is pointed at it before each
 * test. Screens are started through ActivityControllers and settled until the database worker and
 * the main looper are idle. The serving flag lets a test make every request fail with 404 and
 * later recover. The tests cover the progress fragment's Stop and Retry button and its timer
 * threads across recreation, the page shown once the download is done, removal by a long tap, and
 * the progress arithmetic.
 */
package com.allalin.articlelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.allalin.articlelibrary.ui.TWXNavigator;
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity;
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity;
import com.allalin.articlelibrary.ui.activities.loading.fragment.TWXDownloadProgressFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class OfflineDownloadTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Volatile because the dispatcher reads it on the server's threads while the tests change it
     * on the test thread.
     */
    private volatile boolean serving = true;

    @Before
    public void serveTheContentServerFiles() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The request path is looked up under stubs/content-server, relative to the
                // working directory.
                File file = new File("stubs/content-server" + request.getRequestUrl().encodedPath());
                if (!serving || !file.isFile()) {
                    return new MockResponse().setResponseCode(404);
                } else if (request.getMethod().equals("HEAD")) {
                    // A HEAD request gets only the file's length as Content-Length, with no body.
                    return new MockResponse().setHeader("Content-Length", file.length());
                }
                try {
                    return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
                } catch (Exception e) {
                    // A file that cannot be read is answered with 500 rather than failing the
                    // dispatcher.
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start();
        // Set here, before any screen starts, because the setting has to be in place before the
        // database is made.
        Settle.useContentServer(server.url("/").toString());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Opens the reader on "winter" with no item or page extras.
     */
    private static Intent winter() {
        return new Intent(RuntimeEnvironment.getApplication(), TWXDetailCollectionActivity.class)
                .putExtra(TWXNavigator.EXTRA_COLLECTION_ID, "winter");
    }

    /**
     * Returns null once the fragment has been removed; the tests take that as the sign that the
     * download has ended.
     */
    private static TWXDownloadProgressFragment progress(TWXDetailCollectionActivity reader) {
        for (Fragment fragment : reader.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TWXDownloadProgressFragment) {
                return (TWXDownloadProgressFragment) fragment;
            }
        }
        return null;
    }

    private static String shownPage(TWXDetailCollectionActivity reader) {
        return shadowOf(CollectionScreenTest.find(reader.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    private static String button(TWXDetailCollectionActivity reader) {
        // Reads "Stop" while the download runs and "Retry" after it has stalled.
        return ((Button) progress(reader).getView().findViewById(R.id.cancel_button)).getText().toString();
    }

    @Test
    public void openingTheAtomicCollectionDownloadsItAndReadsItOffline() {
        ActivityController<TWXBrowseCollectionActivity> homeScreen = Settle.start(TWXBrowseCollectionActivity.class, new Intent());
        TWXBrowseCollectionActivity home = homeScreen.get();
        CollectionScreenTest.item(home, 3).performClick();
        Settle.settle(home);
        // Home is paused and stopped as when another screen covers it, so the later restart can
        // refresh its status icons.
        homeScreen.pause().stop();
        // The reader is built from the intent that the tap on item 3 started, not from winter().
        ActivityController<TWXDetailCollectionActivity> readerScreen = Robolectric.buildActivity(TWXDetailCollectionActivity.class,
                shadowOf(home).getNextStartedActivity());
        TWXDetailCollectionActivity reader = readerScreen.get();
        List<TWXDownloadProgressFragment> shown = new ArrayList<>();
        // Registered before setup so the first progress fragment is recorded even though it is
        // gone by the time the wait below ends; false limits this to the reader's own fragments.
        reader.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle state) {
                shown.add((TWXDownloadProgressFragment) fragment);
            }
        }, false);
        readerScreen.setup().visible();
        // Waits until a progress fragment has been shown and has since been removed.
        Settle.until(reader, () -> !shown.isEmpty() && progress(reader) == null);
        assertEquals(100, shown.get(0).getValueProgressBar());
        String page = shownPage(reader);
        // A file: URL ending in the first page shows that the downloaded copy is read, not the
        // server's.
        assertTrue(page, page.startsWith("file:") && page.endsWith("/snow-science/page1.html"));

        reader.finish();
        // Bringing home back to the front must switch winter's icon on item 3 to the checkmark.
        homeScreen.restart().start().resume();
        Settle.settle(home);
        assertEquals(R.drawable.ic_checkmark_square, CollectionScreenTest.statusIcon(CollectionScreenTest.item(home, 3)));
    }

    /**
     * The progress screen's timers that run now and did not run before.
     */
    private static List<Thread> newTimers(Set<Thread> before) throws InterruptedException {
        // Gives cancelled timer threads a moment to end before they are counted.
        Thread.sleep(100);
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads from before the test are left out, so timers from other tests or the runner
            // are not counted.
            if (thread.getName().startsWith("Timer-") && !before.contains(thread)) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void aFailedFileShowsRetryWhichSurvivesRecreationAndCompletesTheDownload() throws Exception {
        // Snapshot of the threads already running, for newTimers to compare against.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        serving = false;
        ActivityController<TWXDetailCollectionActivity> readerScreen = Settle.start(TWXDetailCollectionActivity.class, winter());
        assertEquals("Stop", button(readerScreen.get()));
        // Sleeps in real time because the check runs on a timer thread, which the looper clock
        // that Settle moves on does not drive.
        Thread.sleep(7500); // the fragment's first check of stalled progress
        Settle.settle(readerScreen.get());
        assertEquals("Retry", button(readerScreen.get()));

        // Recreation rebuilds the activity and its fragment; the Retry state must carry over and
        // the old screen's timer must stop.
        readerScreen.recreate();
        TWXDetailCollectionActivity reader = readerScreen.get();
        Settle.settle(reader);
        assertEquals("Retry", button(reader));
        assertEquals(1, newTimers(before).size()); // the recreated screen's alone

        serving = true;
        // With the server answering again, tapping Retry restarts the download.
        progress(reader).getView().findViewById(R.id.cancel_button).performClick();
        Settle.until(reader, () -> progress(reader) == null);
        assertTrue(shownPage(reader).startsWith("file:"));
        // Once the download is done no timer thread from this test is left running.
        assertEquals(0, newTimers(before).size());
    }

    @Test
    public void stopLeavesTheScreen() {
        serving = false;
        TWXDetailCollectionActivity reader = Settle.start(TWXDetailCollectionActivity.class, winter()).get();
        progress(reader).getView().findViewById(R.id.cancel_button).performClick();
        // With nothing served, Stop finishes the reader at once, without settling first.
        assertTrue(reader.isFinishing());
    }

    @Test
    public void aLongTapOnADownloadedCollectionRemovesIt() {
        // Downloads winter by opening the reader and waiting for its offline folder under the
        // files folder.
        Settle.until(Settle.start(TWXDetailCollectionActivity.class, winter()).get(), () -> new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline/winter").exists());
        TWXBrowseCollectionActivity home = Settle.start(TWXBrowseCollectionActivity.class, new Intent()).get();
        Settle.until(home, () -> Integer.valueOf(R.drawable.ic_checkmark_square).equals(CollectionScreenTest.statusIcon(CollectionScreenTest.item(home, 3))));

        // A long tap on a downloaded collection deletes it: the icon goes back to the download
        // arrow, the folder is gone and no screen is started.
        CollectionScreenTest.item(home, 3).performLongClick();
        Settle.settle(home);
        assertEquals(R.drawable.ic_square_and_arrow_down, CollectionScreenTest.statusIcon(CollectionScreenTest.item(home, 3)));
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline/winter").exists());
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        // On a collection that is not downloaded, the same long tap opens it instead.
        CollectionScreenTest.item(home, 3).performLongClick();
        Settle.settle(home);
        assertEquals("winter", shadowOf(home).getNextStartedActivity().getStringExtra(TWXNavigator.EXTRA_COLLECTION_ID));
    }

    @Test
    public void progressIsEachZipsShareOfTheTotal() {
        // Nothing is served, so the real download makes no progress of its own to change the bar.
        serving = false;
        TWXDownloadProgressFragment progress = progress(Settle.start(TWXDetailCollectionActivity.class, winter()).get());
        Map<String, Long> zips = new HashMap<>();
        // Two zips of 1050 and 2950 bytes, 4000 in total, matching the total set below.
        zips.put("a", 1050L);
        zips.put("b", 2950L);
        Map<String, Integer> images = new HashMap<>();
        images.put("a/cover", 1);
        progress.setDefaultOfflineFileSizeProgress(zips);
        Bundle totals = new Bundle();
        totals.putLong("totalSizeToDownload", 4000);
        progress.setTotalToDownload(totals);

        // 1050 / 100 is integer division, giving 10, so 40 percent counts as 400 bytes, not 420.
        progress.onArticleDownloadedUpdateProgress(2, "a", "a", 40, zips, images);
        assertEquals(10, progress.getValueProgressBar()); // 1050 / 100 * 40 = 400 of 4000
        progress.onArticleDownloadedUpdateProgress(2, "a", "a", 20, zips, images);
        assertEquals(10, progress.getValueProgressBar()); // never backwards
        // A zip name that is not in the size map adds nothing.
        progress.onArticleDownloadedUpdateProgress(2, "unknown", "u", 90, zips, images);
        assertEquals(10, progress.getValueProgressBar());
        progress.onArticleDownloadedUpdateProgress(4, "a", "a", 100, zips, images);
        // 1050 of 4000 is 26.25 percent, shown as 26.
        assertEquals(26, progress.getValueProgressBar()); // the whole 1050
        progress.onArticleDownloadedUpdateProgress(4, "b", "b", 100, zips, images);
        // Adding b's 2950 would make 4000 of 4000, yet the bar is held at 26.
        assertEquals(26, progress.getValueProgressBar()); // all in: only setCompleteProgressBar shows 100
        progress.setCompleteProgressBar();
        assertEquals(100, progress.getValueProgressBar());
    }
}

/*
 * Lays the subclass's content view under a centered progress spinner and reads the project, the
 * collection and its items as a database task, then hands them to the subclass. An atomic
 * collection that is not yet offline gets a download-progress fragment instead: its zips and
 * images are fetched on one shared worker, unpacked, saved as offline in one transaction, and the
 * screen loads again, which now shows the content. The text of the fragment's button survives
 * recreation, so a screen that showed Retry does not restart the download by itself. Results from
 * screens started above are read as messages to pass down, go up or reload.
 */
package com.allalin.articlelibrary.ui.activities.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.allalin.articlelibrary.R;
import com.allalin.articlelibrary.data.download.TWXDownloader;

import com.allalin.articlelibrary.data.room.RoomCallback;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.kits.TWXActivityKit;
import com.allalin.articlelibrary.kits.core.TWXLogger;
import com.allalin.articlelibrary.ui.TWXNavigator;
import com.allalin.articlelibrary.ui.activities.loading.fragment.TWXDownloadProgressFragment;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A screen that shows one collection of the project: the one in the intent, or the root.
 */
public abstract class TWXBaseCollectionActivity extends AppCompatActivity {

    /**
     * One worker for all collection screens, so downloads started from several screens run one
     * after another.
     */
    private static final ExecutorService DOWNLOADS = Executors.newSingleThreadExecutor();

    /**
     * project, collection and items are set by load and read by queryItems and onContentLoaded in
     * subclasses.
     */
    protected TWXProject project;
    protected TWXCollection collection;
    protected List<TWXContentItem> items;
    private ProgressBar hud;
    /**
     * Last button text the progress fragment reported, saved in instance state; equal to the retry
     * label, it stops the automatic download start.
     */
    private String buttonText;
    /**
     * Null while no download screen is shown, which makes retry do nothing.
     */
    private TWXDownloadProgressFragment progressFragment;
    /**
     * Set and cleared on the main thread only: the worker clears it through posts to the main
     * looper or in onResult.
     */
    private boolean downloading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before load, so showOfflineDownload sees the saved button text.
        if (savedInstanceState != null) {
            buttonText = savedInstanceState.getString(TWXDownloadProgressFragment.BUTTON_TEXT);
        }
        FrameLayout root = new FrameLayout(this);
        root.addView(createContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        hud = new ProgressBar(this);
        // Added after the content, so the spinner draws on top of it.
        root.addView(hud, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        load();
    }

    protected abstract View createContentView();

    /**
     * Called on the main thread once project, collection and items are read.
     */
    protected abstract void onContentLoaded();

    /**
     * Runs inside the task after project and collection are set, so overrides can use both.
     */
    protected List<TWXContentItem> queryItems(TWXDatabase db) {
        return db.itemDao().getAll(project.getId(), collection.getId());
    }

    private void load() {
        hud.setVisibility(View.VISIBLE);
        // With no collection id in the intent, the project's root collection is shown.
        final String collectionId = getIntent().getStringExtra(TWXNavigator.EXTRA_COLLECTION_ID);
        TWXDatabaseHelper.executeTask(this, new RoomCallback<List<TWXContentItem>>() {
            @Override
            public List<TWXContentItem> executeQuery(TWXDatabase db) {
                project = db.projectsDao().getFirst();
                collection = collectionId != null ? db.collectionsDao().getById(collectionId) : db.collectionsDao().getRoot(project.getId());
                return queryItems(db);
            }

            @Override
            public void onResult(List<TWXContentItem> result) {
                items = result;
                hud.setVisibility(View.GONE);
                setTitle(collection.title);
                // The download screen replaces the content, and onContentLoaded waits for the
                // reload after the download.
                if (collection.isAtomic() && !collection.isOffline()) {
                    showOfflineDownload();
                } else {
                    onContentLoaded();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TWXDownloadProgressFragment.BUTTON_TEXT, buttonText);
    }

    /**
     * An atomic collection is read from local files: its items' zips and images are downloaded
     * first, under a progress screen. A screen recreated while it showed Retry waits for it.
     */
    private void showOfflineDownload() {
        Bundle arguments = new Bundle();
        arguments.putString(TWXDownloadProgressFragment.TITLE, collection.title);
        arguments.putParcelable(TWXDownloadProgressFragment.STYLE, collection.collectionStyle);
        arguments.putString(TWXDownloadProgressFragment.BUTTON_TEXT, buttonText);
        // An empty collection sends no first item to the fragment.
        if (!items.isEmpty()) {
            arguments.putParcelable(TWXDownloadProgressFragment.FIRST_CONTENT_ITEM, items.get(0));
        }
        progressFragment = new TWXDownloadProgressFragment();
        progressFragment.setArguments(arguments);
        // commitNow adds the fragment at once, so its isAdded check already passes for the first
        // steps the worker reports.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, progressFragment).commitNow();
        // After recreation on a Retry button, the download waits for
        // retryToggleOfflineOptionCollectionOnline to be called.
        if (!getString(R.string.error_view_retry).equals(buttonText)) {
            retryToggleOfflineOptionCollectionOnline();
        }
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    /**
     * Downloads what is still missing of the collection; nothing while a download runs.
     */
    public void retryToggleOfflineOptionCollectionOnline() {
        if (downloading || progressFragment == null) {
            return;
        }
        downloading = true;
        // Fragment, collection, items and folder are copied into locals, so the worker keeps its
        // own set even when load assigns new ones.
        final TWXDownloadProgressFragment fragment = progressFragment;
        final TWXCollection target = collection;
        final List<TWXContentItem> toDownload = items;
        final File folder = offlineFolder(target.getId());
        DOWNLOADS.execute(() -> download(fragment, target, toDownload, folder));
    }

    /**
     * Hands a step to the fragment on the main thread while it is still shown.
     */
    private static void report(Handler main, TWXDownloadProgressFragment fragment, Runnable step) {
        main.post(() -> {
            // Steps that arrive after the fragment was removed or the screen closed are dropped.
            if (fragment.isAdded()) {
                step.run();
            }
        });
    }

    protected File offlineFolder(String collectionId) {
        // Each item gets its own folder inside this one, named by item id.
        return new File(getFilesDir(), "offline/" + collectionId);
    }

    /**
     * Runs off the main thread and reports each step to the fragment on the main thread: state 2
     * with the percent while a zip downloads, 4 when it is in, 6 for each image. When all is in,
     * the zips are unpacked and the collection is marked offline.
     */
    private void download(TWXDownloadProgressFragment fragment, TWXCollection target, List<TWXContentItem> toDownload, File folder) {
        Handler main = new Handler(Looper.getMainLooper());
        // Zip sizes are keyed by item id; images by "itemId/imageKey" with weight 1 each, since
        // their sizes are not fetched.
        Map<String, Long> zipSizes = new HashMap<>();
        Map<String, Integer> imageSizes = new HashMap<>();
        boolean failed = false;
        long total = 0;
        for (TWXContentItem item : toDownload) {
            try {
                if (item.zip != null) {
                    // A failed size lookup counts an error but the loop goes on, and the download
                    // pass below still runs.
                    zipSizes.put(item.getId(), TWXDownloader.size(item.zip));
                    total += zipSizes.get(item.getId());
                }
            } catch (IOException e) {
                failed = true;
                report(main, fragment, fragment::increseDownloadError);
            }
            for (String image : item.images == null ? Collections.<String>emptySet() : item.images.keySet()) {
                // An item "a" with images "cover" and "logo" adds "a/cover" and "a/logo".
                imageSizes.put(item.getId() + "/" + image, 1);
            }
        }
        final Bundle totals = new Bundle();
        totals.putLong("totalSizeToDownload", total);
        // Posted before any progress step; main-looper posts from one thread run in order, so the
        // fragment knows the sizes first.
        report(main, fragment, () -> {
            fragment.setDefaultOfflineFileSizeProgress(zipSizes);
            fragment.setTotalToDownload(totals);
        });
        for (TWXContentItem item : toDownload) {
            // Stops between items once the screen is finishing; nothing after the loop runs then.
            if (isFinishing()) {
                return;
            }
            File itemFolder = new File(folder, item.getId());
            try {
                if (item.zip != null) {
                    File zip = new File(itemFolder, "content.zip");
                    // A zip already on disk from an earlier attempt is not fetched again, but
                    // state 4 is still reported for it.
                    if (!zip.exists()) {
                        TWXDownloader.download(item.zip, zip, percent -> report(main, fragment, () ->
                                fragment.onArticleDownloadedUpdateProgress(2, item.getId(), item.getId(), percent, zipSizes, imageSizes)));
                    }
                    report(main, fragment, () -> fragment.onArticleDownloadedUpdateProgress(4, item.getId(), item.getId(), 100, zipSizes, imageSizes));
                }
                for (String image : item.images == null ? Collections.<String>emptySet() : item.images.keySet()) {
                    // Each image is stored under the last path segment of its address, so
                    // ".../img/cover.jpg" becomes cover.jpg.
                    File file = new File(itemFolder, Uri.parse(item.images.get(image)).getLastPathSegment());
                    if (!file.exists()) {
                        TWXDownloader.download(item.images.get(image), file, null);
                    }
                    report(main, fragment, () -> fragment.onArticleDownloadedUpdateProgress(6, null, item.getId() + "/" + image, 100, zipSizes, imageSizes));
                }
            } catch (IOException e) {
                failed = true;
                report(main, fragment, fragment::increseDownloadError);
            }
        }
        // Any error leaves the collection online with nothing unpacked and only clears the flag,
        // so a retry can run.
        if (failed) {
            main.post(() -> downloading = false);
            return;
        }
        // The bar is completed before unpacking, which can take a while.
        report(main, fragment, fragment::setCompleteProgressBar);
        try {
            for (TWXContentItem item : toDownload) {
                File itemFolder = new File(folder, item.getId());
                if (item.zip != null) {
                    TWXDownloader.unzip(new File(itemFolder, "content.zip"), itemFolder);
                }
                // Set in memory here and saved in the transaction below.
                item.offlineDir = itemFolder.getPath();
            }
        } catch (IOException e) {
            // Only logged; the flag is cleared and the collection stays online, so a later retry
            // unpacks again.
            TWXLogger.error(e);
            main.post(() -> downloading = false);
            return;
        }
        target.offline = true;
        TWXDatabaseHelper.executeTask(this, new RoomCallback<Object>() {
            @Override
            public Object executeQuery(TWXDatabase db) {
                // Items and collection are saved together, so the collection is never marked
                // offline without its items' folders.
                db.runInTransaction(() -> {
                    for (TWXContentItem item : toDownload) {
                        db.itemDao().update(item);
                    }
                    db.collectionsDao().update(target);
                });
                return null;
            }

            @Override
            public void onResult(Object result) {
                downloading = false;
                // Allowing state loss lets the fragment go even if the screen was stopped
                // meanwhile.
                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                progressFragment = null;
                // Cleared so a later atomic download starts on its own, not held back by an old
                // Retry text.
                buttonText = null;
                // The collection is now offline, so load ends in onContentLoaded.
                load();
            }
        });
    }

    public void logoutDone() {
        load();
    }

    /**
     * Shows the progress indicator while the content is read again from the database.
     */
    public void forceFullReloadWithHUD() {
        load();
    }

    /**
     * Acts on the message of the screen that finished above this one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No result data, as after Back, or no collection loaded yet: nothing to act on.
        if (data == null || collection == null) {
            return;
        }
        // A missing message or count reads as 0, which matches no navigation branch below.
        int message = data.getIntExtra(TWXActivityKit.EXTRA_MESSAGE, 0);
        int count = data.getIntExtra(TWXActivityKit.EXTRA_COUNT, 0);
        // A non-root screen passes the message on by finishing with it, so each screen below does
        // the same down to the root collection.
        if (message == TWXActivityKit.MESSAGE_TO_ROOT && !collection.isRoot()) {
            TWXActivityKit.finishWithMessage(TWXActivityKit.MESSAGE_TO_ROOT, this);
        } else if (message == TWXActivityKit.NAVIGATE_UP && count > 0) {
            TWXActivityKit.finishWithNavigateUp(this, count);
        } else if (message == TWXActivityKit.MESSAGE_RELOAD) {
            load();
        }
    }
}

/*
 * Lists items in a RecyclerView through the collection adapter, which reports taps and long taps
 * back here. The item query changes with the intent: search text, downloads flag, or the
 * collection's own items. A tap on a collection-link item looks up its target and opens it; other
 * items open through the navigator. A long tap on a link to an offline atomic collection removes
 * its downloaded files and marks it online.
 */
package com.allalin.articlelibrary.ui.activities.collection.browse;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allalin.articlelibrary.data.download.TWXDownloader;
import com.allalin.articlelibrary.data.room.RoomCallback;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.ui.TWXNavigator;
import com.allalin.articlelibrary.ui.TWXUrlNavigator;
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity;
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter;

import java.util.List;

/**
 * Lists a collection's items; also the results of a search and the downloaded collections.
 */
public class TWXBrowseCollectionActivity extends TWXBaseCollectionActivity implements TWXBaseCollectionAdapter.CollectionAdapterListener {

    private RecyclerView recyclerView;

    /**
     * Started as the app's start screen, it begins a new link history.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every TWXNavigator start of this screen adds extras, so only a launch without them, and
        // not a recreation, clears the history.
        if (savedInstanceState == null && getIntent().getExtras() == null) {
            TWXUrlNavigator.cleanHistoryBack();
        }
    }

    @Override
    protected View createContentView() {
        recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        return recyclerView;
    }

    @Override
    protected List<TWXContentItem> queryItems(TWXDatabase db) {
        // Search wins over the downloads flag; with neither, the collection's own items are
        // listed.
        String search = getIntent().getStringExtra(TWXNavigator.EXTRA_SEARCH);
        if (search != null) {
            return db.itemDao().search(project.getId(), search);
        } else if (getIntent().getBooleanExtra(TWXNavigator.EXTRA_DOWNLOADS, false)) {
            return db.itemDao().getDownloaded(project.getId());
        }
        return super.queryItems(db);
    }

    @Override
    protected void onContentLoaded() {
        // This screen is both the context and the listener for taps.
        recyclerView.setAdapter(new TWXBaseCollectionAdapter(this, this, project, collection, items));
    }

    /**
     * Back on this screen, the items are bound again, so that their download status is current.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // The adapter is still null while the download screen is shown.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onContentItemClicked(TWXContentItem item) {
        if ("collection-link".equalsIgnoreCase(item.getContentType())) {
            // The target is read as a task, then opened with no item and page 0, so a detail
            // target starts at its first item.
            TWXDatabaseHelper.executeTask(this, new RoomCallback<TWXCollection>() {
                @Override
                public TWXCollection executeQuery(TWXDatabase db) {
                    return db.collectionsDao().getById(item.getTargetCollectionId());
                }

                @Override
                public void onResult(TWXCollection target) {
                    TWXNavigator.navigateToViewControllerForCollection(target, null, project, TWXBrowseCollectionActivity.this, false, 0);
                }
            });
        } else {
            // A pdf opens in the outside viewer, anything else in the reader.
            TWXNavigator.navigateToContentItem(item, collection, project, 0, this);
        }
    }

    /**
     * On a collection-link whose atomic target is offline, removes the download and marks the
     * target online; on one that is not offline, opens it, which downloads it.
     */
    @Override
    public void onContentItemLongClicked(TWXContentItem item) {
        if (!"collection-link".equalsIgnoreCase(item.getContentType())) {
            return;
        }
        TWXDatabaseHelper.executeTask(this, new RoomCallback<Boolean>() {
            @Override
            public Boolean executeQuery(TWXDatabase db) {
                TWXCollection target = db.collectionsDao().getById(item.getTargetCollectionId());
                // Any other target, or none, reports false, and onResult then opens the link as a
                // tap would.
                if (target == null || !target.isAtomic() || !target.isOffline()) {
                    return false;
                }
                // The files are deleted before the database is changed.
                TWXDownloader.delete(offlineFolder(target.getId()));
                db.runInTransaction(() -> {
                    for (TWXContentItem downloaded : db.itemDao().getAll(project.getId(), target.getId())) {
                        downloaded.offlineDir = null;
                        db.itemDao().update(downloaded);
                    }
                    target.offline = false;
                    db.collectionsDao().update(target);
                });
                return true;
            }

            @Override
            public void onResult(Boolean removed) {
                if (removed) {
                    // The reload shows the collection again with the changed state.
                    forceFullReloadWithHUD();
                } else {
                    onContentItemClicked(item);
                }
            }
        });
    }
}

package com.allalin.articlelibrary.ui.activities.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.allalin.articlelibrary.data.room.RoomCallback;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.kits.TWXActivityKit;
import com.allalin.articlelibrary.ui.TWXNavigator;

import java.util.List;

/**
 * A screen that shows one collection of the project: the one in the intent, or the root.
 */
public abstract class TWXBaseCollectionActivity extends AppCompatActivity {

    protected TWXProject project;
    protected TWXCollection collection;
    protected List<TWXContentItem> items;
    protected FrameLayout root;
    private ProgressBar hud;
    private String buttonText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        root.addView(createContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        hud = new ProgressBar(this);
        root.addView(hud, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        load();
    }

    protected abstract View createContentView();

    /**
     * Called on the main thread once project, collection and items are read.
     */
    protected abstract void onContentLoaded();

    protected List<TWXContentItem> queryItems(TWXDatabase db) {
        return db.itemDao().getAll(project.getId(), collection.getId());
    }

    private void load() {
        hud.setVisibility(View.VISIBLE);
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
                onContentLoaded();
            }
        });
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void retryToggleOfflineOptionCollectionOnline() {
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
        if (data == null || collection == null) {
            return;
        }
        int message = data.getIntExtra(TWXActivityKit.EXTRA_MESSAGE, 0);
        int count = data.getIntExtra(TWXActivityKit.EXTRA_COUNT, 0);
        if (message == TWXActivityKit.MESSAGE_TO_ROOT && !collection.isRoot()) {
            TWXActivityKit.finishWithMessage(TWXActivityKit.MESSAGE_TO_ROOT, this);
        } else if (message == TWXActivityKit.NAVIGATE_UP && count > 0) {
            TWXActivityKit.finishWithNavigateUp(this, count);
        } else if (message == TWXActivityKit.MESSAGE_RELOAD) {
            load();
        }
    }
}

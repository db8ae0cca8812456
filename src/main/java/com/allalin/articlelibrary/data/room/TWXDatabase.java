/*
 * Room database holding projects, collections and content items, kept as one shared instance per
 * context. When the database file is first created, the project bundled in the assets is read, its
 * relative URLs are prefixed with the content server base, and everything is inserted in one
 * transaction. getInstance must run off the main thread, since opening and seeding do disk work.
 */
package com.allalin.articlelibrary.data.room;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.allalin.articlelibrary.R;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Database(entities = {TWXProject.class, TWXCollection.class, TWXContentItem.class}, version = 1, exportSchema = false)
@TypeConverters(TWXConverters.class)
public abstract class TWXDatabase extends RoomDatabase {

    /**
     * The project's content shipped in the assets, with URLs relative to the content server.
     */
    static final String BUNDLED_CONTENT = "content.json";
    // Shared preferences file and key whose value, when set, replaces the content server base from
    // the resources.
    public static final String SETTINGS = "settings";
    public static final String CONTENT_SERVER_URL = "content_server_url";

    // Guarded by the class lock of getInstance; instanceContext records which context opened
    // instance.
    private static TWXDatabase instance;
    private static Context instanceContext;

    public abstract TWXItemDao itemDao();

    public abstract TWXCollectionsDao collectionsDao();

    public abstract TWXProjectsDao projectsDao();

    /**
     * Opens the database of this application, filling it with the bundled content when it is
     * created. Called off the main thread.
     */
    static synchronized TWXDatabase getInstance(Context context) {
        // A different context object builds a new database and closes the old one.
        if (instance == null || instanceContext != context) {
            // An array, because the anonymous callback can only write through an effectively final
            // variable.
            final boolean[] created = {false};
            TWXDatabase db = Room.databaseBuilder(context, TWXDatabase.class, "twx.db")
                    .addCallback(new Callback() {
                        @Override
                        public void onCreate(@NonNull SupportSQLiteDatabase database) {
                            created[0] = true;
                        }
                    }).build();
            // Room opens lazily; forcing the open here runs onCreate now, so created is set before
            // it is checked. Opening an existing file leaves it false and skips seeding.
            db.getOpenHelper().getWritableDatabase();
            if (created[0]) {
                db.loadBundledContent(context);
            }
            // The old instance is closed only after the new one is ready.
            if (instance != null) {
                instance.close();
            }
            instance = db;
            instanceContext = context;
        }
        return instance;
    }

    private void loadBundledContent(Context context) {
        Content content;
        try (Reader reader = new InputStreamReader(context.getAssets().open(BUNDLED_CONTENT), StandardCharsets.UTF_8)) {
            content = new Gson().fromJson(reader, Content.class);
        } catch (IOException e) {
            // A missing or unreadable asset makes getInstance throw.
            throw new IllegalStateException(e);
        }
        String base = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .getString(CONTENT_SERVER_URL, context.getString(R.string.content_server_url));
        for (TWXContentItem item : content.items) {
            if (item.images != null) {
                for (Map.Entry<String, String> image : item.images.entrySet()) {
                    // Plain concatenation with no slash added: base B and value img/a.jpg give
                    // Bimg/a.jpg.
                    image.setValue(base + image.getValue());
                }
            }
            if (item.pages != null) {
                List<String> pages = new ArrayList<>();
                for (String page : item.pages) {
                    pages.add(base + page);
                }
                item.pages = pages;
            }
            // A null zip or file stays null instead of becoming the base alone.
            item.zip = item.zip == null ? null : base + item.zip;
            item.file = item.file == null ? null : base + item.file;
        }
        // One transaction, so a failing insert leaves none of the bundled rows behind.
        runInTransaction(() -> {
            projectsDao().insert(content.project);
            collectionsDao().insertAll(content.collections);
            itemDao().insertAll(content.items);
        });
    }

    // Gson fills these from the JSON keys project, collections and items.
    private static class Content {
        TWXProject project;
        List<TWXCollection> collections;
        List<TWXContentItem> items;
    }
}

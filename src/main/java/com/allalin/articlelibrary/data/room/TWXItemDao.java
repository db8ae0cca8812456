/*
 * Room queries over the content items table, each scoped to a project: lookups by id or name,
 * counts and ordered lists per collection, a title and name search, and the links to collections
 * kept offline.
 */
package com.allalin.articlelibrary.data.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.allalin.articlelibrary.data.room.models.TWXContentItem;

import java.util.List;

@Dao
public interface TWXItemDao {

    @Query("SELECT * FROM items WHERE id = :id")
    TWXContentItem getById(String id);

    /**
     * Same match as findByCollection with the arguments in another order; null when nothing
     * matches.
     */
    @Query("SELECT * FROM items WHERE projectId = :projectId AND name = :name AND collectionId = :collectionId LIMIT 1")
    TWXContentItem findbyProject(String projectId, String name, String collectionId);

    @Query("SELECT COUNT(*) FROM items WHERE projectId = :projectId AND collectionId = :collectionId")
    int getCount(String projectId, String collectionId);

    /**
     * Ascending position order; an empty list when the collection has no items.
     */
    @Query("SELECT * FROM items WHERE projectId = :projectId AND collectionId = :collectionId ORDER BY position")
    List<TWXContentItem> getAll(String projectId, String collectionId);

    @Query("SELECT * FROM items WHERE projectId = :projectId AND collectionId = :collectionId AND name = :name LIMIT 1")
    TWXContentItem findByCollection(String projectId, String collectionId, String name);

    /**
     * Substring match on title or name; SQLite's LIKE ignores case for ASCII letters, and % or _
     * inside query act as wildcards.
     */
    @Query("SELECT * FROM items WHERE projectId = :projectId AND (title LIKE '%' || :query || '%' OR name LIKE '%' || :query || '%') ORDER BY position")
    List<TWXContentItem> search(String projectId, String query);

    /**
     * The collection-links whose atomic target collection is offline.
     */
    @Query("SELECT items.* FROM items JOIN collections ON collections.id = items.targetCollectionId"
            + " WHERE items.projectId = :projectId AND items.contentType = 'collection-link' AND collections.atomic = 1 AND collections.offline = 1"
            + " ORDER BY items.position")
    List<TWXContentItem> getDownloaded(String projectId);

    /**
     * Items whose id is already present replace the stored rows.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<TWXContentItem> items);

    @Update
    void update(TWXContentItem item);
}

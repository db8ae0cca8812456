/*
 * Room queries for the collections table: lookups by id, by the project's root flag or by a
 * name-or-id key, plus bulk insert and update.
 */
package com.allalin.articlelibrary.data.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.allalin.articlelibrary.data.room.models.TWXCollection;

import java.util.List;

@Dao
public interface TWXCollectionsDao {

    @Query("SELECT * FROM collections WHERE id = :id")
    TWXCollection getById(String id);

    /**
     * Without ORDER BY, which row comes back when several are marked root is not fixed; no root
     * gives null.
     */
    @Query("SELECT * FROM collections WHERE projectId = :projectId AND root = 1 LIMIT 1")
    TWXCollection getRoot(String projectId);

    /**
     * The key is a collection's lower-cased name (tp-collection links) or its id.
     */
    @Query("SELECT * FROM collections WHERE lower(name) = :key OR id = :key LIMIT 1")
    TWXCollection find(String key);

    /**
     * A collection whose id already exists replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<TWXCollection> collections);

    @Update
    void update(TWXCollection collection);
}

/*
 * Room access to the projects table.
 */
package com.allalin.articlelibrary.data.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.allalin.articlelibrary.data.room.models.TWXProject;

@Dao
public interface TWXProjectsDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TWXProject project);

    /**
     * No ORDER BY, so with several projects the row returned is not fixed; null when the table is
     * empty.
     */
    @Query("SELECT * FROM projects LIMIT 1")
    TWXProject getFirst();
}

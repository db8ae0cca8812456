/*
 * Room entity for a row of the collections table; the two style objects are stored as JSON text
 * through TWXConverters.
 */
package com.allalin.articlelibrary.data.room.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "collections")
public class TWXCollection {

    @PrimaryKey
    @NonNull
    public String id = "";
    public String projectId;
    public String name;
    public String title;
    public boolean root;
    /**
     * "detail" opens the reader, anything else the browse screen.
     */
    public String openCollectionAs;
    /**
     * getDownloaded in TWXItemDao lists links whose target collection has both atomic and offline
     * set.
     */
    public boolean atomic;
    public boolean offline;
    public TWXItemStyle itemStyle;
    public TWXCollectionStyle collectionStyle;

    public String getId() {
        return id;
    }

    public boolean isRoot() {
        return root;
    }

    public String getOpenCollectionAs() {
        return openCollectionAs;
    }

    public boolean isAtomic() {
        return atomic;
    }

    public boolean isOffline() {
        return offline;
    }
}

/*
 * Room entity for a row of the projects table; the custom font list is stored as JSON text through
 * TWXConverters.
 */
package com.allalin.articlelibrary.data.room.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.List;

@Entity(tableName = "projects")
public class TWXProject {

    @PrimaryKey
    @NonNull
    public String id = "";
    public String title;
    public String entitlementToken;
    public boolean supportsEntitlements;
    public boolean offlineMode;
    public List<TWXCustomFont> customFonts;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Only this field has a setter; the change reaches the database only when the row is written
     * again.
     */
    public void setEntitlementToken(String entitlementToken) {
        this.entitlementToken = entitlementToken;
    }

    public boolean supportsEntitlements() {
        return supportsEntitlements;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }
}

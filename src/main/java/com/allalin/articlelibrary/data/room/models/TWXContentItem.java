package com.allalin.articlelibrary.data.room.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.Gson;

import java.io.File;
import java.util.List;
import java.util.Map;

@Entity(tableName = "items")
public class TWXContentItem implements Parcelable {

    @PrimaryKey
    @NonNull
    public String id = "";
    public String projectId;
    public String collectionId;
    public int position;
    public String name;
    /**
     * "pdf", "collection-link", anything else is an article.
     */
    public String contentType;
    public String title;
    public String targetCollectionId;
    public Map<String, String> textLibrary;
    /**
     * Image name to its URL on the content server.
     */
    public Map<String, String> images;
    /**
     * The article's HTML pages on the content server, in reading order.
     */
    public List<String> pages;
    public String zip;
    public String file;
    /**
     * The folder that holds the downloaded zip's pages and the images, or null while online.
     */
    public String offlineDir;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public String getContentType() {
        return contentType;
    }

    public String getTitle() {
        return title;
    }

    public String getTargetCollectionId() {
        return targetCollectionId;
    }

    public Map<String, String> getTextLibrary() {
        return textLibrary;
    }

    public boolean hasImage(String name) {
        // True only when the map exists and holds a non-null URL for the name.
        return images != null && images.get(name) != null;
    }

    /**
     * The URL always carries the size as its query. Offline, a downloaded image is read from
     * offlineDir.
     */
    public String getImage(String name, boolean online, int width, int height) {
        // Call after hasImage(name), since images must be non-null. Width 300 and height 200
        // append ?width=300&height=200, to the local file URI as well.
        return localOr(images.get(name), online) + "?width=" + width + "&height=" + height;
    }

    public String getCoverImageUrl(boolean online, int width, int height) {
        return hasImage("cover") ? getImage("cover", online, width, height) : null;
    }

    public String getPageUrl(int index) {
        // Pages are always read locally once offlineDir is set. index must be within pages.
        return localOr(pages.get(index), false);
    }

    private String localOr(String url, boolean online) {
        if (online || offlineDir == null) {
            return url;
        }
        // Only the URL's last path segment is used, so "B/img/a.png" is read from
        // offlineDir/a.png. Two URLs ending in the same file name share one file.
        return Uri.fromFile(new File(offlineDir, Uri.parse(url).getLastPathSegment())).toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole item travels as JSON, so this and CREATOR stay in step without listing the
        // fields.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<TWXContentItem> CREATOR = new Creator<TWXContentItem>() {
        @Override
        public TWXContentItem createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), TWXContentItem.class);
        }

        @Override
        public TWXContentItem[] newArray(int size) {
            return new TWXContentItem[size];
        }
    };
}

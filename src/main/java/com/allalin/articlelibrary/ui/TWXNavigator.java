/*
 * Builds one intent for each destination and starts it through start, so every screen opened here
 * reports back to the caller's onActivityResult. The app's screens get a collection id, item id,
 * page, search text, downloads flag, url or paywall type as extras. Other destinations are reached
 * through ACTION_VIEW, ACTION_DIAL, ACTION_SENDTO or a share chooser. A pdf item is first
 * downloaded into the app's files as a database task and then opened through a FileProvider
 * content URI.
 */
package com.allalin.articlelibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.allalin.articlelibrary.R;
import com.allalin.articlelibrary.data.download.TWXDownloader;
import com.allalin.articlelibrary.data.room.RoomCallback;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.ui.activities.browser.TWXBrowserActivity;
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity;
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity;
import com.allalin.articlelibrary.ui.activities.entitlements.TWXSignInActivity;
import com.allalin.articlelibrary.ui.activities.paywall.TWXPayWallActivity;

import java.io.File;
import java.io.IOException;

/**
 * Opens each destination. The app's own screens are started for a result, which
 * TWXBaseCollectionActivity acts on.
 */
public class TWXNavigator {

    /**
     * Extra keys read by the started screens: the base collection screen reads the collection id,
     * the reader the item id and page, the list screen the search text and downloads flag, the
     * in-app browser the url.
     */
    public static final String EXTRA_COLLECTION_ID = "collectionId";
    public static final String EXTRA_ITEM_ID = "itemId";
    public static final String EXTRA_PAGE = "page";
    public static final String EXTRA_SEARCH = "search";
    public static final String EXTRA_DOWNLOADS = "downloads";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_PAYWALL_TYPE = "paywallType";
    /**
     * The base screen's result handler does not check this code; it acts only on the extras of the
     * returned intent.
     */
    public static final int REQUEST_NAVIGATION = 1;
    /**
     * FileProvider.getUriForFile needs this to be the authority of a provider the app declares,
     * with a path that covers files/pdf.
     */
    private static final String FILE_PROVIDER = "com.allalin.articlelibrary.fileprovider";
    private static final String PDF = "application/pdf";

    private static void start(Activity activity, Intent intent) {
        activity.startActivityForResult(intent, REQUEST_NAVIGATION);
    }

    public static void navigateToViewControllerForCollection(TWXCollection collection, TWXContentItem item, TWXProject project, Activity activity, boolean fromLink, int page) {
        // "detail" opens the reader; any other value, null included, opens the list, since equals
        // is called on the literal.
        Class<?> screen = "detail".equals(collection.getOpenCollectionAs()) ? TWXDetailCollectionActivity.class : TWXBrowseCollectionActivity.class;
        start(activity, new Intent(activity, screen)
                .putExtra(EXTRA_COLLECTION_ID, collection.getId())
                .putExtra(EXTRA_ITEM_ID, item == null ? null : item.getId())
                .putExtra(EXTRA_PAGE, page));
    }

    /**
     * Opens the reader on the item and page; a pdf is fetched once into the app's files and
     * handed to the pdf viewer.
     */
    public static void navigateToContentItem(TWXContentItem item, TWXCollection collection, TWXProject project, int page, Activity activity) {
        // Content type is compared ignoring case, so "PDF" also takes this path.
        if ("pdf".equalsIgnoreCase(item.getContentType())) {
            // The file is named after the item's name, so an item whose name is already on disk is
            // not fetched again.
            File file = new File(activity.getFilesDir(), "pdf/" + item.getName() + ".pdf");
            // The download runs as the task's query part; onResult gets the file or null and opens
            // the viewer or shows the error.
            TWXDatabaseHelper.executeTask(activity, new RoomCallback<File>() {
                @Override
                public File executeQuery(TWXDatabase db) {
                    try {
                        // An existing file is used as it is; otherwise the downloader's return
                        // value is taken as the file to open, with no progress listener.
                        return file.exists() ? file : TWXDownloader.download(item.file, file, null);
                    } catch (IOException e) {
                        // A failed download becomes null, which onResult turns into the download
                        // error alert.
                        return null;
                    }
                }

                @Override
                public void onResult(File result) {
                    if (result == null) {
                        TWXAlerter.showError(activity.getString(R.string.error_download), activity);
                    } else {
                        navigateToPDFController(result.getPath(), project, collection, activity, item, item.getTitle(), page);
                    }
                }
            });
            // Without this return the pdf item would also be opened in the reader.
            return;
        }
        // The collection id comes from the item itself, not from the collection argument.
        start(activity, new Intent(activity, TWXDetailCollectionActivity.class)
                .putExtra(EXTRA_COLLECTION_ID, item.getCollectionId())
                .putExtra(EXTRA_ITEM_ID, item.getId())
                .putExtra(EXTRA_PAGE, page));
    }

    public static void navigateToPDFController(String path, TWXProject project, TWXCollection collection, Activity activity, TWXContentItem item, String title, int page) {
        // A content URI plus the read-grant flag lets the outside pdf viewer open a file in the
        // app's private storage.
        Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER, new File(path));
        start(activity, new Intent(Intent.ACTION_VIEW).setDataAndType(uri, PDF)
                .putExtra(Intent.EXTRA_TITLE, title)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    public static void navigateToExternalPdfController(TWXProject project, String url, Activity activity) {
        start(activity, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), PDF));
    }

    public static void navigateToBrowser(String url, Activity activity) {
        start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void navigateToInternalBrowser(String url, TWXProject project, Activity activity) {
        start(activity, new Intent(activity, TWXBrowserActivity.class).putExtra(EXTRA_URL, url));
    }

    /**
     * "tel:123" and "callto:123" both dial 123.
     */
    public static void navigateToCall(Activity activity, String url) {
        // Everything after the first colon is dialled; with no colon indexOf gives -1, so "123" is
        // used whole and also dials tel:123.
        start(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + url.substring(url.indexOf(':') + 1))));
    }

    public static void navigateToEmailSheet(Uri uri, Activity activity) {
        start(activity, new Intent(Intent.ACTION_SENDTO, uri));
    }

    public static void navigateToShare(TWXProject project, TWXContentItem item, Activity activity) {
        // Only the item's title is shared as plain text, and it also titles the chooser.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, item.getTitle());
        start(activity, Intent.createChooser(send, item.getTitle()));
    }

    public static void navigateToSearch(String query, TWXProject project, Activity activity) {
        // Search is the list screen with a search extra; its queryItems then searches, and with no
        // collection id the root collection is loaded for the title.
        start(activity, new Intent(activity, TWXBrowseCollectionActivity.class).putExtra(EXTRA_SEARCH, query));
    }

    public static void navigateToDownloads(String host, TWXProject project, Activity activity) {
        // The list screen sees this flag and lists downloaded items instead of a collection.
        start(activity, new Intent(activity, TWXBrowseCollectionActivity.class).putExtra(EXTRA_DOWNLOADS, true));
    }

    public static void navigateToPayWall(int type, TWXProject project, TWXCollection collection, TWXContentItem item, boolean fromLink, Activity activity) {
        start(activity, new Intent(activity, TWXPayWallActivity.class).putExtra(EXTRA_PAYWALL_TYPE, type));
    }

    public static void navigateToEntitlementsForProject(TWXProject project, TWXCollection collection, TWXContentItem item, boolean fromLink, Activity activity) {
        // The sign-in screen finishes with a reload message on success, which makes the calling
        // screen load again.
        start(activity, new Intent(activity, TWXSignInActivity.class));
    }
}

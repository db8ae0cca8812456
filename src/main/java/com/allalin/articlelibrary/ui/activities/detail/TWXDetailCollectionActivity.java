/*
 * Shows the pages of one item in a WebView through a page holder and moves between items and pages
 * in response to links. Plain internal links load in the view; others go first to the
 * page-or-location check and, if that returns null, to a new TWXUrlNavigator, which calls back
 * here for an item of the same collection or a page of the current one. The shown item is kept
 * across reloads.
 */
package com.allalin.articlelibrary.ui.activities.detail;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.ui.TWXNavigator;
import com.allalin.articlelibrary.ui.TWXUrlNavigator;
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity;
import com.allalin.pageslibrary.viewholders.pages.TWXWebPageViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader: shows one item of the collection at a page. Links in a page that are not plain web
 * links go through TWXUrlNavigator.
 */
public class TWXDetailCollectionActivity extends TWXBaseCollectionActivity implements TWXUrlNavigator.TpCollectionCallback {

    private TWXWebPageViewHolder pageHolder;
    /**
     * The item on screen, null until the first one is shown; a reload keeps showing it.
     */
    private TWXContentItem item;

    @Override
    protected View createContentView() {
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads send the tapped address to one handler, so links act alike on old
                // and new WebView versions.
                return onLinkTapped(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onLinkTapped(url);
            }
        });
        pageHolder = new TWXWebPageViewHolder(this, webView);
        return webView;
    }

    private boolean onLinkTapped(String url) {
        if (TWXUrlNavigator.isAnInternalLink(url)) {
            // False lets the WebView load the link itself.
            return false;
        }
        if (TWXUrlNavigator.onLoadArticlePageOrLocation(Uri.parse(url), pageHolder) == null) {
            // The last argument is the last page index: 9 for ten pages.
            new TWXUrlNavigator(url, this, project, collection, item, pageHolder.getCurrentPage(), pageHolder.getPagesCount() - 1).start(this);
        }
        // True keeps the WebView from loading the tapped address.
        return true;
    }

    /**
     * Shows the item and page of the intent, or after a reload the ones shown before.
     */
    @Override
    protected void onContentLoaded() {
        // Before the first show the id comes from the intent; after it, from the item on screen.
        String itemId = item != null ? item.getId() : getIntent().getStringExtra(TWXNavigator.EXTRA_ITEM_ID);
        TWXContentItem shown = items.isEmpty() ? null : items.get(0);
        // If no id matches, as with a null id, the first item is kept.
        for (TWXContentItem candidate : items) {
            if (candidate.getId().equals(itemId)) {
                shown = candidate;
            }
        }
        if (shown != null) {
            // After a reload the page on screen is kept, not the intent's page.
            showItem(shown, item != null ? pageHolder.getCurrentPage() : getIntent().getIntExtra(TWXNavigator.EXTRA_PAGE, 0));
        }
    }

    private void showItem(TWXContentItem shown, int page) {
        item = shown;
        List<String> urls = new ArrayList<>();
        // Items without pages give an empty list.
        for (int i = 0; shown.pages != null && i < shown.pages.size(); i++) {
            urls.add(shown.getPageUrl(i));
        }
        pageHolder.setPages(urls, page);
    }

    @Override
    public void onUrlLoadIsSameCollection(TWXContentItem contentItem, int pageNumber) {
        // A pdf in the same collection opens through the navigator in the outside viewer; other
        // items replace the one shown here.
        if ("pdf".equalsIgnoreCase(contentItem.getContentType())) {
            TWXNavigator.navigateToContentItem(contentItem, collection, project, pageNumber, this);
        } else {
            showItem(contentItem, pageNumber);
        }
    }

    @Override
    public void onUrlLoadIsSameContentItem(int pageNumber) {
        pageHolder.showPage(pageNumber, false);
    }
}

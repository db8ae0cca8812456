/*
 * Loads an article's pages, given as URLs, into the holder's one WebView. Every page move goes
 * through showPage, which clamps the index and loads that URL. Scrolling to the top or bottom
 * works inside the current page.
 */
package com.allalin.pageslibrary.viewholders.pages;

import android.content.Context;
import android.webkit.WebView;

import com.allalin.pageslibrary.models.interfaces.IPageViewHolder;
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows an article's pages one at a time in one WebView.
 */
public class TWXWebPageViewHolder extends TWXBaseViewHolder<WebView> implements IPageViewHolder {

    /**
     * Empty until setPages, so page moves before it do nothing.
     */
    private List<String> pages = new ArrayList<>();
    private int currentPage;

    public TWXWebPageViewHolder(Context context, WebView webView) {
        super(context, webView);
    }

    /**
     * The page is kept within the article.
     */
    public void setPages(List<String> pages, int page) {
        // The caller's list is kept as given, so later changes to it change the page count.
        this.pages = pages;
        showPage(page, false);
    }

    @Override
    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public int getPagesCount() {
        return pages.size();
    }

    @Override
    public void showNextPage(boolean animated) {
        showPage(currentPage + 1, animated);
    }

    @Override
    public void showPreviousPage(boolean animated) {
        showPage(currentPage - 1, animated);
    }

    @Override
    public void showPage(int page, boolean animated) {
        if (pages.isEmpty()) {
            return;
        }
        // With 3 pages, 5 becomes 2 and -1 becomes 0, so next on the last page reloads it.
        currentPage = Math.max(0, Math.min(page, pages.size() - 1));
        baseView.loadUrl(pages.get(currentPage));
    }

    @Override
    public void goToTopOfPage(boolean animated) {
        // pageUp(true) goes straight to the top of the page rather than up one screen.
        baseView.pageUp(true);
    }

    @Override
    public void goToBottomOfPage(boolean animated) {
        baseView.pageDown(true);
    }
}

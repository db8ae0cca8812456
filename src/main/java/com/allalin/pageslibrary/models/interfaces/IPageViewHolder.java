package com.allalin.pageslibrary.models.interfaces;

/**
 * Shows one article's pages, one at a time. Pages are counted from 0.
 */
public interface IPageViewHolder {

    int getCurrentPage();

    int getPagesCount();

    void showNextPage(boolean animated);

    void showPreviousPage(boolean animated);

    void showPage(int page, boolean animated);

    /**
     * Scrolls within the current page and never moves to another page.
     */
    void goToTopOfPage(boolean animated);

    void goToBottomOfPage(boolean animated);
}

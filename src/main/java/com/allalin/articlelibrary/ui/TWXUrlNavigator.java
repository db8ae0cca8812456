/*
 * Turns a link string into an in-app action. The constructor parses the link once, and start
 * offers the parsed Uri to a fixed chain of static handlers; the first handler that recognises the
 * link acts on it and claims it. Handlers that need stored data look it up through
 * TWXDatabaseHelper.executeTask and act in onResult, so they claim the link before that work has
 * finished. Outcomes come back through UrlCallback (isUrl when acted on, isNotUrl when not) and,
 * for moves inside the current collection or item, through TpCollectionCallback. A static history
 * list shared by every instance records how to undo each claimed link, tp-history-back pops and
 * replays it, and two static flags let a handler suppress that recording for the current call.
 */
package com.allalin.articlelibrary.ui;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.allalin.articlelibrary.R;
import com.allalin.articlelibrary.data.callbacks.TWXCallback;
import com.allalin.articlelibrary.data.purchase.TWXRestorePurchaseRepo;
import com.allalin.articlelibrary.data.room.RoomCallback;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.data.userSettings.TWXCustomVars;
import com.allalin.articlelibrary.kits.TWXActivityKit;
import com.allalin.articlelibrary.kits.TWXTranslationKit;
import com.allalin.articlelibrary.kits.core.TWXLogger;
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity;
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity;
import com.allalin.articlelibrary.ui.activities.paywall.TWXPayWallActivity;
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService;
import com.allalin.articlelibrary.util.apprater.TWXAppRater;
import com.allalin.articlelibrary.util.categories.TWXString;
import com.allalin.pageslibrary.models.interfaces.IPageViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one parsed link plus the project, collection, item and page it was opened from. All link
 * handling is in static methods, so tp-history-back can replay a popped entry through a fresh
 * instance.
 */
public class TWXUrlNavigator {

    /**
     * Hosts compared against Uri.getHost() for tp-collection, tp-paywall and tp-store links. For
     * tp-collection, parent calls TWXActivityKit.finishWithMessage, and root (like tp-store's
     * show) leads to the project's root collection.
     */
    public static final String TWX_HOST_PARENT = "parent";
    public static final String TWX_HOST_ROOT = "root";
    public static final String TWX_HOST_TOGGLE = "toggle";
    public static final String TWX_HOST_HAMBURGER_MENU = "hamburger-menu";
    public static final String TWX_HOST_SHOW = "show";
    public static final String TWX_HOST_SELF = "self";
    public static final String TWX_HOST_HIDE = "hide";
    /**
     * Scheme values compared against Uri.getScheme(). Most handlers ignore case; tp-store is
     * compared with equals.
     */
    public static final String TWX_SCHEME_TP_COLLECTION = "tp-collection";
    public static final String TWX_SCHEME_NAV_TO = "navto";
    public static final String TWX_SCHEME_TP_PAGELINK = "tp-pagelink";
    public static final String TWX_SCHEME_TP_PAYWALL = "tp-paywall";
    public static final String TWX_SCHEME_STORE = "tp-store";
    public static final String TWX_SCHEME_SUBSCRIPTIONS = "tp-subscriptions";
    public static final String TWX_SCHEME_SHARE = "tp-share";
    public static final String TWX_SCHEME_RATE_MY_APP = "tp-appstore-rating";
    public static final String TWX_SCHEME_SEARCH = "tp-search";
    public static final String TWX_SCHEME_DOWNLOADS = "tp-downloads";
    public static final String TWX_SCHEME_SET_CUSTOM_VARS = "tp-set-custom-vars";
    public static final String TWX_SCHEME_GET_CUSTOM_VARS = "tp-get-custom-vars";
    public static final String TWX_SCHEME_CLOSE = "tp-close";
    public static final String TWX_SCHEME_TOOLBAR = "tp-toolbar";
    public static final String TWX_SCHEME_ENTITLEMENTS_SIGN_IN = "tp-entitlements-signin";
    public static final String TWX_SCHEME_ENTITLEMENTS_GET_TOKEN = "tp-entitlements-get-token";
    public static final String TWX_SCHEME_ENTITLEMENTS_SET_TOKEN = "tp-entitlements-set-token";
    public static final String TWX_SCHEME_ENTITLEMENTS_REGISTER = "tp-entitlements-register";
    public static final String TWX_SCHEME_ENTITLEMENTS_CLEAR_TOKEN = "tp-entitlements-clear-token";
    public static final String TWX_SCHEME_ENTITLEMENT_GET_TOKEN = "tp-entitlement-get-token";
    public static final String TWX_SCHEME_ENTITLEMENT_SET_TOKEN = "tp-entitlement-set-token";
    public static final String TWX_SCHEME_DEVICE_INFO = "tp-device-info";
    public static final String TWX_SCHEME_NAVIGATE_UP = "tp-navigate-up";
    public static final String TWX_SCHEME_PREVIOUS_ARTICLE = "tp-previous-article";
    public static final String TWX_SCHEME_NEXT_ARTICLE = "tp-next-article";
    public static final String TWX_SCHEME_FIRST_ARTICLE = "tp-first-article";
    public static final String TWX_SCHEME_LAST_ARTICLE = "tp-last-article";
    public static final String TWX_SCHEME_PREVIOUS_PAGE = "tp-previous-page";
    /**
     * The goto_ forms are whole link strings with no scheme. onLoadArticlePageOrLocation matches
     * them against the full text, and onSaveHistoryBack also accepts them as scheme names.
     */
    public static final String TWX_FULL_PREVIOUS_PAGE = "goto_previous_page";
    public static final String TWX_SCHEME_NEXT_PAGE = "tp-next-page";
    public static final String TWX_FULL_NEXT_PAGE = "goto_next_page";
    public static final String TWX_SCHEME_GO_TO_FIRST_PAGE = "tp-first-page";
    public static final String TWX_FULL_GO_TO_FIRST_PAGE = "goto_first_page";
    public static final String TWX_SCHEME_GO_TO_LAST_PAGE = "tp-last-page";
    public static final String TWX_FULL_GO_TO_LAST_PAGE = "goto_last_page";
    public static final String TWX_SCHEME_ARTICLE_TOP = "tp-article-top";
    public static final String TWX_SCHEME_ARTICLE_BOTTOM = "tp-article-bottom";
    public static final String TWX_FULL_RESTORE_PURCHASES = "tp-restore-purchases";
    public static final String TWX_SCHEME_HISTORY_BACK = "tp-history-back";
    public static final String TWX_SCHEME_TOC = "tp-toc";
    /**
     * These two markers include their "=1" and are searched for anywhere in the link text by
     * isAnInternalLink and onLoadUrlOnLoadUri.
     */
    public static final String TWX_SCHEME_OPEN_IN_WEB_BROWSER = "tp-open-in-web-browser=1";
    public static final String TWX_SCHEME_OPEN_IN_DEVICE_BROWSER = "tp-open-in-device-browser=1";
    /**
     * Suffix appended to a history entry recorded for a tp-collection link. When tp-history-back
     * pops an entry containing it, the activity's onBackPressed runs instead of replaying the
     * entry.
     */
    private static String TWX_NEW_PARENT = "NEW_PARENT";
    /**
     * Prefixes matched against the lower-cased full link text, not the parsed scheme, so
     * upper-case forms such as "MAILTO:" or "Tel:" also match.
     */
    public static final String TWX_STARTS_WITH_MAIL_TO = "mailto";
    public static final String TWX_STARTS_WITH_TELEPHONE_1 = "tel:";
    public static final String TWX_STARTS_WITH_TELEPHONE_2 = "callto:";
    /**
     * Stack of undo links shared by all navigators for the life of the process. onSaveHistoryBack
     * pushes, onLoadHistoryBack pops the last entry, and cleanHistoryBack replaces it with an
     * empty list.
     */
    private static List<String> historyBackList = new ArrayList<>();
    /**
     * True while a tp-history-back is being handled, so the replayed navigation is not pushed back
     * onto the stack. Both onSaveHistoryBack and start reset it to false.
     */
    private static boolean isTpHistoryBack = false;
    /**
     * Cleared by onLoadPageArticle when a next or previous step could not move, so start skips
     * recording. start sets it back to true after every claimed link.
     */
    private static boolean saveHistory = true;
    private Uri uri;
    private TWXProject project;
    private TWXCollection collection;
    private TWXContentItem contentItem;
    private WeakReference<Activity> activity;
    /**
     * Id of the current content item, or null when there is no item or its id is blank. Handlers
     * compare it with looked-up items to tell whether a link points at the item already shown.
     */
    private String itemId;
    /**
     * Zero-based page indexes. lastPageNumber is the last index, not a page count. Both are 0 when
     * the shorter constructors are used.
     */
    private int currentPageNumber;
    private int lastPageNumber;
    private final static String TWX_PAGE_NUMBER = "page_number";

    /**
     * Constructor for Booklink
     */
    public TWXUrlNavigator(String booklink, Activity activity, TWXProject project, TWXCollection collection) {
        // Delegates with no content item, so itemId is null and both page indexes are 0.
        this(booklink, activity, project, collection, null);
    }

    /**
     * Both page indexes default to 0, so next-page and previous-page links built this way never
     * move: 0 + 1 exceeds last index 0, and 0 - 1 is negative.
     */
    public TWXUrlNavigator(String booklink, Activity activity, TWXProject project, TWXCollection collection, TWXContentItem item) {
        this(booklink, activity, project, collection, item, 0, 0);
    }

    public TWXUrlNavigator(String booklink, Activity activity, TWXProject project, TWXCollection collection, TWXContentItem item, int currentPageNumber, int lastPageNumber) {
        if (booklink.startsWith("www.")) {
            booklink = "https://" + booklink;
        }
        this.uri = Uri.parse(booklink);
        this.project = project;
        this.collection = collection;
        this.contentItem = item;
        // The id is trimmed only for the emptiness test. A blank id counts as no item, so
        // same-item checks against itemId cannot match.
        if (this.contentItem != null && !this.contentItem.getId().trim().equals("")) {
            this.itemId = contentItem.getId();
        } else {
            this.itemId = null;
        }
        this.currentPageNumber = currentPageNumber;
        this.lastPageNumber = lastPageNumber;
        // Held weakly so the navigator does not keep a finished activity alive. Once it is
        // collected, start claims nothing and reports isNotUrl, and the default callback then
        // shows nothing.
        this.activity = new WeakReference<>(activity);
    }

    /**
     * Handles tp-paywall only with host show (paywall type 0), and tp-subscriptions with any host
     * (the subscriptions type). A tp-paywall link with another host or none returns false and
     * falls through to the later handlers.
     */
    private static boolean onLoadUrlPaywall(Uri uri, Activity activity, TWXProject project, TWXCollection collection, UrlCallback callback) {
        if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(TWX_SCHEME_TP_PAYWALL)) {
            if (uri.getHost() != null && uri.getHost().equalsIgnoreCase(TWX_HOST_SHOW)) {
                TWXNavigator.navigateToPayWall(0, project, collection, null, true, activity);
                finish(callback);
                return true;
            }
        } else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(TWX_SCHEME_SUBSCRIPTIONS)) {
            TWXNavigator.navigateToPayWall(TWXPayWallActivity.TYPE_SUBSCRIPTIONS, project, collection, null, true, activity);
            finish(callback);
            return true;
        }
        return false;
    }

    /**
     * The item is fetched by itemId inside a database task, so the link is claimed before the
     * lookup ends. If no item is found, nothing is shown and neither callback method is called.
     */
    public static boolean onLoadUrlShare(Uri uri, String itemId, Activity activity, TWXProject project, UrlCallback urlCallback) {
        if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(TWX_SCHEME_SHARE)) {
            TWXDatabaseHelper.executeTask(activity, new RoomCallback<TWXContentItem>() {
                @Override
                public TWXContentItem executeQuery(TWXDatabase db) {
                    return db.itemDao().getById(itemId);
                }

                @Override
                public void onResult(TWXContentItem contentItem) {
                    if (contentItem != null) {
                        TWXNavigator.navigateToShare(project, contentItem, activity);
                        finish(urlCallback);
                    }
                }
            });

            return true;
        }
        return false;
    }

    /**
     * Shows the translated unsupported-URL message followed by ": " and the link text. This
     * overload passes the callback on to TWXAlerter.showError.
     */
    public static void showUnsupportedLinkView(Activity activity, String linkText, TWXCallback callback) {
        TWXAlerter.showError(TWXTranslationKit.translate(activity, R.string.error_unsupported_url) + ": " + linkText, activity, callback);
    }

    private static void showUnsupportedLinkView(Activity activity, String linkText) {
        TWXAlerter.showError(TWXTranslationKit.translate(activity, R.string.error_unsupported_url) + ": " + linkText, activity);
    }

    /**
     * Article-level previous/next schemes move by one page within the current item, just like page
     * steps. lastPageNumber is an index, not a count. With current 4 and last 4, next is still
     * claimed but does not move, and the step is not recorded in history. Without a collection
     * callback there is no page to move, and a next or previous step is not recorded either.
     */
    private static boolean onLoadPageArticle(Uri uri, final int currentPageNumber, final int lastPageNumber, TpCollectionCallback tpCollectionCallback) {
        // The article and page forms of next and previous reach the same branches. With current 2
        // and last 4, next gives index 3 and the callback moves there. With current 0, previous
        // gives -1, so nothing moves and saveHistory is cleared.
        if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(TWX_SCHEME_NEXT_PAGE)
                || uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(TWX_SCHEME_NEXT_ARTICLE)) {
            int pageNumber = currentPageNumber + 1;
            if (pageNumber <= lastPageNumber && tpCollectionCallback != null) {
                tpCollectionCallback.onUrlLoadIsSameContentItem(pageNumber);
            } else {
                saveHistory = false;
            }
            return true;
        } else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(TWX_SCHEME_PREVIOUS_PAGE)
                || uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(TWX_SCHEME_PREVIOUS_ARTICLE)) {
            int pageNumber = currentPageNumber - 1;
            if (pageNumber >= 0 && tpCollectionCallback != null) {
                tpCollectionCallback.onUrlLoadIsSameContentItem(pageNumber);
            } else {
                saveHistory = false;
            }
            return true;
        } else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(TWX_SCHEME_GO_TO_FIRST_PAGE)) {
            if (tpCollectionCallback != null) tpCollectionCallback.onUrlLoadIsSameContentItem(0);
            return true;
        } else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(TWX_SCHEME_GO_TO_LAST_PAGE)) {
            if (tpCollectionCallback != null) tpCollectionCallback.onUrlLoadIsSameContentItem(lastPageNumber);
            return true;
        }
        return false;
    }

    private static boolean onLoadUrlTpPageLink(Uri uri, Activity activity, TWXProject project, TWXCollection collection,
                                               String itemId, int currentPageNumber, UrlCallback urlCallback, TpCollectionCallback tpCollectionCallback) {
        // Handles tp-pagelink and navto, whose host names the target item. The database task
        // resolves that name, and onResult chooses between paging the current item, switching
        // items within the same collection, or opening the item through TWXNavigator.
        if ((uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(TWX_SCHEME_TP_PAGELINK))
                || uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(TWX_SCHEME_NAV_TO)) {
            TWXDatabaseHelper.executeTask(activity, new RoomCallback<TWXContentItem>() {
                // These fields carry results from executeQuery to onResult. onResult receives
                // executeQuery's return value, so it runs afterwards and sees what executeQuery
                // stored.
                private boolean isCurrentArticle = false;
                private TWXCollection myCollection;

                @Override
                public TWXContentItem executeQuery(TWXDatabase db) {
                    TWXContentItem contentItem;
                    // When project and collection are both known, the host is looked up as an item
                    // name within that project and collection. Otherwise the current item is
                    // loaded by itemId.
                    if (project != null && collection != null && uri != null) {
                        contentItem = db.itemDao().findbyProject(project.getId(), uri.getHost(), collection.getId());
                    } else if (itemId != null) {
                        contentItem = db.itemDao().getById(itemId);
                    } else {
                        contentItem = null;
                    }
                    if (contentItem != null) {
                        myCollection = db.collectionsDao().getById(contentItem.getCollectionId());
                    } else {
                        // When nothing matched, the current item is loaded instead and
                        // isCurrentArticle is set. A link naming an unknown item therefore pages
                        // within the item already shown, and myCollection stays null.
                        contentItem = db.itemDao().getById(itemId);
                        isCurrentArticle = true;
                    }
                    return contentItem;
                }

                @Override
                public void onResult(TWXContentItem contentItem) {
                    // The page index stays 0 unless the link carries one. A malformed number
                    // throws before the assignment, the exception is swallowed, and 0 is kept.
                    int pageNumber = 0;
                    try {
                        // navto takes the fragment as a zero-based index made non-negative by
                        // Math.abs, so a fragment of 2 gives index 2 and -2 also gives 2.
                        if (uri.getScheme().equalsIgnoreCase(TWX_SCHEME_NAV_TO)) {
                            if (uri.getFragment() != null && !uri.getFragment().isEmpty()) {
                                pageNumber = Math.abs(Integer.valueOf(uri.getFragment()));
                            }
                        } else { // page number taken from the path, e.g. tp-pagelink://item/3
                            // tp-pagelink takes a one-based page number from the path. The path is
                            // trimmed of "/" by TWXString.trimStringByString, parsed and reduced
                            // by one, so /3 gives index 2, and /0 gives abs(-1), which is index 1.
                            if (uri.getPath() != null && uri.getPath().contains("/")) {
                                String iPageNumber = TWXString.trimStringByString(uri.getPath(), "/");
                                pageNumber = Math.abs(Integer.valueOf(iPageNumber) - 1);
                            }
                        }
                        // When the link fell back to the current item and the newest history entry
                        // already names that item, the entry is replaced through onSaveHistoryBack
                        // with the current page. An empty history or a missing item throws here;
                        // the exception is swallowed after the page index has been set.
                        if (isCurrentArticle && historyBackList.get(historyBackList.size() - 1).contains(uri.getScheme() + "://" + contentItem.getName())) {
                            // Remove last saved historyBack, because it has changed to current article by tp-pagelink
                            historyBackList.remove(historyBackList.size() - 1);
                            onSaveHistoryBack(Uri.parse(uri.getScheme() + "://" + contentItem.getName() + "/" + currentPageNumber), contentItem, currentPageNumber);
                        }
                    } catch (Exception ignored) {
                    }
                    // The branches are decided in order. The current item pages in place; another
                    // item of the caller's collection goes to onUrlLoadIsSameCollection; anything
                    // else found opens through TWXNavigator; and no item at all reports isNotUrl.
                    // Only the third branch calls isUrl.
                    if (contentItem != null && tpCollectionCallback != null && contentItem.getId().equals(itemId)) {
                        // show content item at page
                        tpCollectionCallback.onUrlLoadIsSameContentItem(pageNumber);
                    } else if (tpCollectionCallback != null && myCollection != null && collection.getId().equals(myCollection.getId())) {
                        // show other content item in same collection
                        tpCollectionCallback.onUrlLoadIsSameCollection(contentItem, pageNumber);
                    } else if (contentItem != null) {
                        // myCollection is the found item's own collection. It is null on the
                        // fallback path, where the current item was reused.
                        TWXNavigator.navigateToContentItem(contentItem, myCollection, project, pageNumber, activity);
                        finish(urlCallback);
                    } else {
                        if (urlCallback != null) {
                            urlCallback.isNotUrl(uri);
                        }
                    }
                }
            });
            return true;
        }
        return false;
    }

    public static boolean onLoadUrlOnLoadUri(String uri, TWXProject project, TWXCollection collection, Activity activity, UrlCallback callback) {
        return onLoadUrlOnLoadUri(Uri.parse(uri), project, collection, activity, callback);
    }

    /**
     * True only for text that starts with http, www or file, contains neither open-in-browser
     * marker and does not end in ".pdf". Only the first letters are checked, so both http and
     * https pass, and the checks are case-sensitive.
     */
    public static boolean isAnInternalLink(String url) {
        return !url.contains(TWX_SCHEME_OPEN_IN_DEVICE_BROWSER) && !url.contains(TWX_SCHEME_OPEN_IN_WEB_BROWSER) && (url.startsWith("http") || url.startsWith("www") || url.startsWith("file")) && !url.endsWith(".pdf");
    }

    /**
     * Load Uri
     */
    private static boolean onLoadUrlOnLoadUri(Uri uri, TWXProject project, TWXCollection collection, Activity activity, UrlCallback callback) {
        // Claims every http, https and file link, so the handlers after it never see one. The
        // ".pdf" ending is tested on the whole text, so a query after the extension sends the link
        // to a browser instead. Local PDFs open by path with the project title, so project must be
        // non-null; remote PDFs have spaces replaced by %20.
        if (uri.getScheme() != null && (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")
                || uri.getScheme().equalsIgnoreCase("file"))) {
            if (uri.toString().endsWith(".pdf")) {
                if (uri.getScheme().equalsIgnoreCase("file")) {
                    TWXNavigator.navigateToPDFController(uri.getPath(), project, collection, activity, null, project.getTitle(), 0);
                } else {
                    TWXNavigator.navigateToExternalPdfController(project, uri.toString().replace(" ", "%20"), activity);
                }
            } else {
                // Only the device-browser marker is tested here. Every other web link, including
                // one carrying the web-browser marker, goes to navigateToInternalBrowser.
                if (uri.toString().contains(TWX_SCHEME_OPEN_IN_DEVICE_BROWSER)) {
                    TWXNavigator.navigateToBrowser(uri.toString(), activity);
                } else {
                    TWXNavigator.navigateToInternalBrowser(uri.toString(), project, activity);
                }
            }
            finish(callback);
            return true;
        }
        return false;
    }

    /**
     * Navigate to tp-collection://
     */
    private static boolean onLoadUrlNavigateTpCollection(Uri uri, Activity activity, TWXProject project, TWXCollection collection,
                                                         String itemId, UrlCallback urlCallback, TpCollectionCallback tpCollectionCallback) {
        // For tp-collection links, the host is a collection name or parent/root, the path an item
        // name and the fragment a one-based page. tp-store is handled below and accepts only the
        // show host.
        if (uri.getScheme() != null) {
            if (uri.getScheme().equalsIgnoreCase(TWX_SCHEME_TP_COLLECTION)) {
                final String host = uri.getHost();
                String path = null;
                if (uri.getPath() != null && !uri.getPath().isEmpty()) {
                    // The path is lower-cased with every "/" removed, so "/Intro/" becomes
                    // "intro". An absent or empty path leaves null, which is what lets root refer
                    // to the root collection.
                    path = uri.getPath().toLowerCase().replaceAll("/", "");
                }
                if (host == null) {
                    return false;
                }
                // parent calls finishWithMessage with 2 and reports isUrl at once.
                if (host.equalsIgnoreCase(TWX_HOST_PARENT)) {
                    TWXActivityKit.finishWithMessage(2, activity);
                    finish(urlCallback);
                } else if (host.equalsIgnoreCase(TWX_HOST_ROOT) && path == null) {
                    if (collection == null) {
                        TWXDatabaseHelper.executeTask(activity, new RoomCallback<TWXCollection>() {
                            @Override
                            public TWXCollection executeQuery(TWXDatabase db) {
                                return db.collectionsDao().getRoot(project.getId());
                            }

                            @Override
                            public void onResult(TWXCollection newCollection) {
                                TWXNavigator.navigateToViewControllerForCollection(newCollection, null, project, activity, false, 0);
                                finish(urlCallback);
                            }
                        });
                    } else if (!collection.isRoot()) {
                        TWXActivityKit.finishWithMessage(TWXActivityKit.MESSAGE_TO_ROOT, activity);
                        finish(urlCallback);
                    }
                } else {
                    // An absent path returns false. An empty path passes with a null item name, so
                    // the lookup below is made with that null name.
                    if (uri.getPath() == null || uri.getHost() == null) {
                        return false;
                    }
                    // The host is lower-cased and used as the collection name.
                    final String collectionName = uri.getHost().toLowerCase();
                    final String contentItemName = path;
                    int pageNum = 0;
                    // The fragment is one-based: 3 gives index 2, a missing fragment gives 0, a
                    // non-number stays 0 through the swallowed exception, and 0 yields -1
                    // unchanged.
                    try {
                        if (uri.getFragment() != null && !TextUtils.isEmpty(uri.getFragment())) {
                            pageNum = Integer.valueOf(uri.getFragment()) - 1;
                        }
                    } catch (Exception ignored) {
                    }
                    final int pageNumber = pageNum;

                    TWXDatabaseHelper.executeTask(activity, new RoomCallback<TWXContentItem>() {
                        private TWXCollection myCollection;
                        private TWXContentItem myContentItem;

                        @Override
                        public TWXContentItem executeQuery(TWXDatabase db) {
                            // The collection is found by its lower-cased name alone, since find
                            // takes no project id. When none is found, null is returned with
                            // myCollection unset, and onResult reports that as not a link.
                            TWXCollection coll = db.collectionsDao().find(collectionName);
                            if (coll == null) {
                                return null;
                            }
                            myCollection = coll;
                            // A collection holding exactly one item that is of type pdf and opens
                            // as detail remembers that item, so the collection view can be opened
                            // with it when the named item is not found.
                            int count = db.itemDao().getCount(project.getId(), coll.getId());
                            if (count == 1) {
                                List<TWXContentItem> items = db.itemDao().getAll(project.getId(), coll.getId());
                                if (items.get(0).getContentType().equals("pdf")) {
                                    if (coll.getOpenCollectionAs().equals("detail")) {
                                        myContentItem = items.get(0);
                                    }
                                }
                            }
                            return db.itemDao().findByCollection(project.getId(), coll.getId(), contentItemName);
                        }

                        @Override
                        public void onResult(TWXContentItem contentItem) {
                            // Decided in order: an unknown collection reports isNotUrl; the
                            // current item pages in place; the caller's own collection switches
                            // items through onUrlLoadIsSameCollection, where the item may be null;
                            // otherwise the found item or the collection view opens.
                            if (myCollection == null) {
                                if (urlCallback != null) {
                                    urlCallback.isNotUrl(uri);
                                }
                            } else if (tpCollectionCallback != null && contentItem != null && contentItem.getId().equals(itemId)) {
                                // show content item at page
                                tpCollectionCallback.onUrlLoadIsSameContentItem(pageNumber);
                                finish(urlCallback);
                            } else if (tpCollectionCallback != null && collection != null && collection.getId().equals(myCollection.getId())) {
                                // show other content item in same collection
                                tpCollectionCallback.onUrlLoadIsSameCollection(contentItem, pageNumber);
                                finish(urlCallback);
                            } else {
                                // PDF items open with the caller's collection, which may be null
                                // here, rather than the collection found by name.
                                if (contentItem != null && contentItem.getContentType().equalsIgnoreCase("pdf")) {
                                    TWXNavigator.navigateToContentItem(contentItem, collection, project, pageNumber, activity);
                                    finish(urlCallback);
                                } else if (contentItem != null) {
                                    TWXNavigator.navigateToContentItem(contentItem, myCollection, project, pageNumber, activity);
                                    finish(urlCallback);
                                } else {
                                    // No item matched the name, so the collection view opens with
                                    // the remembered single PDF, if any, and the page index.
                                    if (myContentItem == null) {
                                        myContentItem = contentItem;
                                    }
                                    TWXNavigator.navigateToViewControllerForCollection(myCollection, myContentItem, project, activity, true, pageNumber);
                                    finish(urlCallback);
                                }
                            }
                        }
                    });
                }
                return true;
            } else if (uri.getScheme().equals(TWX_SCHEME_STORE)) {
                final String host = uri.getHost();
                if (host == null) {
                    return false;
                }

                if (host.equals(TWX_HOST_SHOW)) {
                    if (collection == null) {
                        TWXDatabaseHelper.executeTask(activity, new RoomCallback<TWXCollection>() {
                            @Override
                            public TWXCollection executeQuery(TWXDatabase db) {
                                return db.collectionsDao().getRoot(project.getId());
                            }

                            @Override
                            public void onResult(TWXCollection newCollection) {
                                TWXNavigator.navigateToViewControllerForCollection(newCollection, null, project, activity, false, 0);
                                finish(urlCallback);
                            }
                        });
                    } else if (!collection.isRoot()) {
                        TWXActivityKit.finishWithMessage(TWXActivityKit.MESSAGE_TO_ROOT, activity);
                        finish(urlCallback);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Navigate up tp-navigate-up://
     */
    private static boolean onLoadUrlNavigateUp(Uri uri, Activity activity, UrlCallback callback) {
        // The host must be an integer: with 2, finishWithNavigateUp is called with 2. Zero or a
        // negative number is claimed without a call. A non-numeric host makes parseInt throw; the
        // exception is swallowed and the link falls through unclaimed.
        if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(TWX_SCHEME_NAVIGATE_UP) && uri.getHost() != null) {
            try {
                int amount = Integer.parseInt(uri.getHost());
                if (amount > 0) {
                    TWXActivityKit.finishWithNavigateUp(activity, amount);
                }
                finish(callback);
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Matches on the whole lower-cased link text starting with tel: or callto: and passes the
     * unchanged text to navigateToCall. The parsed scheme only has to be non-null.
     */
    public static boolean onLoadUrlTelephoneLink(Uri uri, Activity activity, UrlCallback callback) {
        if (uri.getScheme() != null && (uri.toString().toLowerCase().startsWith(TWX_STARTS_WITH_TELEPHONE_1)
                || uri.toString().toLowerCase().startsWith(TWX_STARTS_WITH_TELEPHONE_2))) {

            TWXNavigator.navigateToCall(activity, uri.toString());
            finish(callback);
            return true;
        }
        return false;
    }

    public static boolean onLoadUrlMailLink(Uri uri, Activity activity, UrlCallback callback) {
        // Any text starting with mailto, in any case, goes to navigateToEmailSheet with the parsed
        // Uri.
        if (uri.getScheme() != null && uri.toString().toLowerCase().startsWith(TWX_STARTS_WITH_MAIL_TO)) {
            TWXNavigator.navigateToEmailSheet(uri, activity);
            finish(callback);
            return true;
        }
        return false;
    }

    private static boolean onLoadUrlRateApp(Uri uri, Activity activity, UrlCallback callback) {
        if (uri.getScheme() != null) {
            if (uri.getScheme().equalsIgnoreCase(TWX_SCHEME_RATE_MY_APP)) {
                // The rating dialog is shown with no callback, and isUrl is reported at once.
                TWXAppRater.showRateDialog(activity, null);
                finish(callback);
                return true;
            }
        }
        return false;
    }

    private static boolean onLoadUrlSearchLink(Uri uri, Activity activity, TWXProject project, UrlCallback callback) {
        if (uri.getScheme() != null) {
            if (uri.getScheme().equalsIgnoreCase(TWX_SCHEME_SEARCH)) {
                // Passes the host, which may be null, to navigateToSearch. The path and query are
                // not read.
                TWXNavigator.navigateToSearch(uri.getHost(), project, activity);
                finish(callback);
                return true;
            }
        }
        return false;
    }

    private static boolean onLoadUrlTpDownloadsUri(Uri uri, Activity activity, TWXProject project, UrlCallback callback) {
        if (uri.getScheme() != null) {
            if (uri.getScheme().equalsIgnoreCase(TWX_SCHEME_DOWNLOADS)) {
                // Passes the host, which may be null, to navigateToDownloads. The rest of the link
                // is not read.
                TWXNavigator.navigateToDownloads(uri.getHost(), project, activity);
                finish(callback);
                return true;
            }
        }
        return false;
    }

    private static boolean onLoadUrlSetCustomVars(Uri uri, Activity activity, TWXProject project, UrlCallback callback) {
        if (uri.getScheme() != null) {
            if (uri.getScheme().equalsIgnoreCase(TWX_SCHEME_SET_CUSTOM_VARS)) {
                // project must be non-null here. The whole Uri goes to TWXCustomVars with the
                // project id, and only the two collection activity types are told to reload.
                TWXCustomVars.getInstance().process(activity, uri, project.getId());
                if (activity instanceof TWXBrowseCollectionActivity) {
                    ((TWXBrowseCollectionActivity) activity).forceFullReloadWithHUD();
                } else if (activity instanceof TWXDetailCollectionActivity) {
                    ((TWXDetailCollectionActivity) activity).forceFullReloadWithHUD();
                }
                finish(callback);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the restore and reports isUrl at once, before the repository answers. On error the
     * message is logged and shown, and finishWithMessage with MESSAGE_RELOAD runs through
     * showError's callback; on success it runs directly.
     */
    public static boolean onLoadUrlTpRestorePurchase(Uri uri, Activity activity, TWXProject project, UrlCallback callback) {
        if (uri.getScheme() != null) {
            if (uri.getScheme().equalsIgnoreCase(TWX_FULL_RESTORE_PURCHASES)) {
                new TWXRestorePurchaseRepo(error -> {
                    if (error != null) {
                        TWXLogger.error(error);
                        TWXAlerter.showError(error, activity, () -> TWXActivityKit.finishWithMessage(TWXActivityKit.MESSAGE_RELOAD, activity));
                    } else {
                        TWXActivityKit.finishWithMessage(TWXActivityKit.MESSAGE_RELOAD, activity);
                    }
                }, project, activity).start();
                finish(callback);
                return true;
            }
        }
        return false;
    }

    /**
     * Logout user from Entitlements Service
     */
    private static boolean onLoadUrlLogout(Uri uri, final Activity context, TWXProject project, TWXCollection collection, UrlCallback urlCallback) {
        if (uri.getScheme() != null) {
            if (uri.getScheme().equalsIgnoreCase(TWX_SCHEME_ENTITLEMENTS_CLEAR_TOKEN)) {
                // The analytics sign-out runs first. The token is blanked on the passed project
                // object itself inside the database task, and the project is inserted again, so
                // every holder of this object sees the empty token.
                TWXAnalyticsService.getInstance(context).signoutFromProject(project);
                TWXDatabaseHelper.executeTask(context, new RoomCallback() {
                    @Override
                    public Object executeQuery(TWXDatabase db) {
                        project.setEntitlementToken("");
                        db.projectsDao().insert(project);
                        return null;
                    }

                    @Override
                    public void onResult(Object result) {
                        // At the root collection the screen stays and is told the logout is done.
                        // Deeper screens, and those without a collection, finish with a message.
                        if (collection != null && collection.isRoot()) {
                            if (context instanceof TWXBrowseCollectionActivity) {
                                ((TWXBrowseCollectionActivity) context).logoutDone();
                            } else if (context instanceof TWXDetailCollectionActivity) {
                                ((TWXDetailCollectionActivity) context).logoutDone();
                            }
                        } else {
                            TWXActivityKit.finishWithMessage(TWXActivityKit.MESSAGE_TO_ROOT, context);
                        }
                        finish(urlCallback);
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Every handler that completes its action reports through here. A null callback is allowed and
     * is simply not called.
     */
    private static void finish(UrlCallback callback) {
        if (callback != null) {
            callback.isUrl();
        }
    }

    /**
     * Sign in user from Entitlements Service
     */

    private static boolean onLoadUrlSignIn(Uri uri, TWXProject project, TWXCollection collection, Activity activity, UrlCallback callback) {
        // Claims the link even when the project does not support entitlements, in which case it
        // only reports isUrl. project must be non-null.
        if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(TWX_SCHEME_ENTITLEMENTS_SIGN_IN)) {
            if (project.supportsEntitlements()) {
                TWXNavigator.navigateToEntitlementsForProject(project, collection, null, true, activity);
            }
            finish(callback);
            return true;
        }
        return false;
    }

    /**
     * Saves the location to return to with tp-history-back
     */
    public static void onSaveHistoryBack(Uri uri, TWXContentItem contentItem, int currentPageNumber) {
        // Records the inverse of a link rather than the link itself, so replaying the newest entry
        // undoes the step. Nothing is recorded while a history-back is running, and the flag is
        // reset at the end either way.
        if (!isTpHistoryBack) {
            String saveUri = null;
            // Null or empty schemes and history-back links are never recorded, apart from the
            // null-Uri case handled below.
            if (uri != null && uri.getScheme() != null && !uri.getScheme().isEmpty() && !uri.getScheme().equalsIgnoreCase(TWX_SCHEME_HISTORY_BACK)) {
                // Page steps are stored as the opposite step without a page number: after next,
                // going back issues previous.
                if (uri.getScheme().equalsIgnoreCase(TWX_SCHEME_NEXT_PAGE) || uri.getScheme().equalsIgnoreCase(TWX_FULL_NEXT_PAGE)) {
                    saveUri = TWX_SCHEME_PREVIOUS_PAGE + "://";
                } else if (uri.getScheme().equalsIgnoreCase(TWX_SCHEME_PREVIOUS_PAGE) || uri.getScheme().equalsIgnoreCase(TWX_FULL_PREVIOUS_PAGE)) {
                    saveUri = TWX_SCHEME_NEXT_PAGE + "://";
                } else if (uri.getScheme().equalsIgnoreCase(TWX_SCHEME_GO_TO_LAST_PAGE) || uri.getScheme().equalsIgnoreCase(TWX_FULL_GO_TO_LAST_PAGE)
                        || uri.getScheme().equalsIgnoreCase(TWX_SCHEME_GO_TO_FIRST_PAGE) || uri.getScheme().equalsIgnoreCase(TWX_FULL_GO_TO_FIRST_PAGE)) {
                    saveUri = TWX_PAGE_NUMBER + "://" + currentPageNumber;
                } else if (uri.getScheme().equalsIgnoreCase(TWX_SCHEME_PREVIOUS_ARTICLE)
                        || uri.getScheme().equalsIgnoreCase(TWX_SCHEME_NEXT_ARTICLE)) {
                    if (contentItem != null) {
                        saveUri = TWX_SCHEME_TP_PAGELINK + "://" + contentItem.getName() + "/" + (currentPageNumber + 1);
                    }
                } else if (uri.getScheme().equalsIgnoreCase(TWX_SCHEME_TP_PAGELINK) || uri.getScheme().equalsIgnoreCase(TWX_SCHEME_TP_COLLECTION)) {
                    // With no content item nothing is recorded for these links. A host that names
                    // the current item by name or id only needs a page_number entry.
                    if (contentItem != null) {
                        // A link into the current item only needs its page number
                        if (uri.getHost().split("/")[0].equalsIgnoreCase(contentItem.getName())
                                || uri.getHost().split("/")[0].equalsIgnoreCase(contentItem.getId())) {
                            saveUri = TWX_PAGE_NUMBER + "://" + currentPageNumber;
                        } else {
                            saveUri = TWX_SCHEME_TP_PAGELINK + "://" + contentItem.getName() + "/" + (currentPageNumber + 1);
                        }
                        if (uri.getScheme().equalsIgnoreCase(TWX_SCHEME_TP_COLLECTION)) {
                            saveUri = saveUri + TWX_NEW_PARENT;
                        }
                    }
                } else {
                    // Any other scheme, such as a web, mail or paywall link, is stored as it was,
                    // so replaying it repeats the action.
                    saveUri = uri.toString();
                }
            } else if (uri == null && contentItem != null) {
                // With no Uri but an item, the position in the item is recorded as a one-based
                // tp-pagelink.
                saveUri = TWX_SCHEME_TP_PAGELINK + "://" + contentItem.getName() + "/" + (currentPageNumber + 1);
            }
            if (saveUri != null) {
                historyBackList.add(saveUri);
            }
        }
        isTpHistoryBack = false;
    }

    private static boolean onLoadHistoryBack(Uri uri, TWXProject project, TWXCollection collection, Activity activity,
                                             int currentPage, int lastPage, UrlCallback callback, TpCollectionCallback tpCollectionCallback) {
        // Marks the call as a history-back, so neither this call nor the replayed navigation
        // records a new entry.
        if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(TWX_SCHEME_HISTORY_BACK)) {
            isTpHistoryBack = true;
            Uri myUri;
            if (historyBackList.size() > 0) {
                myUri = Uri.parse(historyBackList.get(historyBackList.size() - 1));
                historyBackList.remove(historyBackList.size() - 1);
            } else {
                myUri = Uri.parse(TWX_SCHEME_TP_COLLECTION + "://" + TWX_HOST_PARENT);
            }
            // Entries recorded from tp-collection links call onBackPressed and skip the replay.
            if (myUri.toString().contains(TWX_NEW_PARENT)) {
                activity.onBackPressed();
                return true;
            }
            //if page_number://2 ===> no need to reload url, don't care where you come from, just change pageNumber
            if (myUri != null && myUri.getScheme().equalsIgnoreCase(TWX_PAGE_NUMBER)) {
                if (tpCollectionCallback != null) {
                    tpCollectionCallback.onUrlLoadIsSameContentItem(Integer.parseInt(myUri.getHost()));
                }
            } else {
                // Other entries replay through a new navigator with no content item, so its itemId
                // is null, but with this call's page indexes and callbacks. Its own start clears
                // isTpHistoryBack when it finishes.
                TWXUrlNavigator navigator = new TWXUrlNavigator(myUri.toString(), activity, project, collection, null, currentPage, lastPage);
                navigator.start(callback, tpCollectionCallback);
            }
            return true;
        }
        return false;
    }

    /**
     * Replaces the list rather than clearing it, and returns true every time.
     */
    public static boolean cleanHistoryBack() {
        historyBackList = new ArrayList<>();
        return true;
    }

    /**
     * Applies page moves directly to a page view holder and returns the holder when a move was
     * made. It returns null when the link is not a page move or the move is impossible; a null
     * holder is returned unchanged.
     */
    public static IPageViewHolder onLoadArticlePageOrLocation(Uri uri, IPageViewHolder pageViewHolder) {
        if (pageViewHolder == null) {
            return pageViewHolder;
        }
        int currentPage = pageViewHolder.getCurrentPage();
        // Next needs a following page: with 5 pages at index 4, 5 <= 4 fails, no later branch
        // matches, and null is returned. Previous at index 0 behaves the same way. The goto_ forms
        // parse with no scheme, so the save below records nothing for them.
        if (((uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(TWX_SCHEME_NEXT_PAGE)) || uri.toString().equalsIgnoreCase(TWX_FULL_NEXT_PAGE))
                && pageViewHolder.getCurrentPage() + 1 <= pageViewHolder.getPagesCount() - 1) {
            pageViewHolder.showNextPage(false);
        } else if (((uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(TWX_SCHEME_PREVIOUS_PAGE)) || uri.toString().equalsIgnoreCase(TWX_FULL_PREVIOUS_PAGE))
                && pageViewHolder.getCurrentPage() - 1 >= 0) {
            pageViewHolder.showPreviousPage(false);
        } else if ((uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(TWX_SCHEME_GO_TO_FIRST_PAGE)) || uri.toString().equalsIgnoreCase(TWX_FULL_GO_TO_FIRST_PAGE)) {
            // With one page or none, first page calls showPreviousPage rather than showPage(0).
            if (pageViewHolder.getPagesCount() <= 1) {
                pageViewHolder.showPreviousPage(false);
            } else {
                pageViewHolder.showPage(0, false);
            }
        } else if ((uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(TWX_SCHEME_GO_TO_LAST_PAGE)) || uri.toString().equalsIgnoreCase(TWX_FULL_GO_TO_LAST_PAGE)) {
            pageViewHolder.showPage(pageViewHolder.getPagesCount() - 1, false);
        } else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(TWX_SCHEME_ARTICLE_TOP)) {
            pageViewHolder.goToTopOfPage(false);
        } else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(TWX_SCHEME_ARTICLE_BOTTOM)) {
            pageViewHolder.goToBottomOfPage(false);
        } else {
            // Not a page move: no history is recorded and the caller gets null.
            return null;
        }
        // Recorded with the page index before the move and no content item, so only page-level
        // entries can result.
        TWXUrlNavigator.onSaveHistoryBack(uri, null, currentPage);
        return pageViewHolder;
    }

    /**
     * Uses no collection callback and the default UrlCallback built below.
     */
    public boolean start() {
        return start(null);
    }

    /**
     * The default callback ignores isUrl. Its isNotUrl reads the weak reference again, so the
     * unsupported-link error is shown only while the activity still exists.
     */
    public boolean start(TpCollectionCallback tpCollectionCallback) {
        return start(new UrlCallback() {
            public void isUrl() {
            }

            public void isNotUrl(Uri uri) {
                if (activity.get() != null) {
                    TWXUrlNavigator.showUnsupportedLinkView(activity.get(), uri.toString());
                }
            }
        }, tpCollectionCallback);
    }

    public boolean start(UrlCallback callback, TpCollectionCallback tpCollectionCallback) {
        // Handlers are tried left to right, and || stops at the first one that claims the link;
        // each checks only its own scheme or prefix. A collected activity skips the whole chain.
        // History-back runs last and replays its popped entry through a second pass of this same
        // chain.
        if (activity.get() != null && (onLoadUrlSignIn(uri, project, collection, activity.get(), callback)
                || onLoadUrlSetCustomVars(uri, activity.get(), project, callback) || onLoadUrlLogout(uri, activity.get(), project, collection, callback)
                || onLoadUrlSearchLink(uri, activity.get(), project, callback) || onLoadUrlRateApp(uri, activity.get(), callback)
                || onLoadUrlMailLink(uri, activity.get(), callback) || onLoadUrlPaywall(uri, activity.get(), project, collection, callback)
                || onLoadUrlTelephoneLink(uri, activity.get(), callback) || onLoadUrlShare(uri, itemId, activity.get(), project, callback)
                || onLoadUrlNavigateUp(uri, activity.get(), callback) || onLoadUrlNavigateTpCollection(uri, activity.get(), project, collection, itemId, callback, tpCollectionCallback)
                || onLoadUrlOnLoadUri(uri, project, collection, activity.get(), callback)
                || onLoadUrlTpPageLink(uri, activity.get(), project, collection, itemId, currentPageNumber, callback, tpCollectionCallback)
                || onLoadUrlTpRestorePurchase(uri, activity.get(), project, callback)
                || onLoadUrlTpDownloadsUri(uri, activity.get(), project, callback)
                || onLoadPageArticle(uri, currentPageNumber, lastPageNumber, tpCollectionCallback)
                || onLoadHistoryBack(uri, project, collection, activity.get(), currentPageNumber, lastPageNumber, callback, tpCollectionCallback)
        )) {

            // A claimed link is recorded unless a history-back ran or a handler cleared
            // saveHistory. Both flags are then reset so they affect only this call. Asynchronous
            // handlers are recorded here before their lookup ends, using this navigator's item and
            // page.
            if (!isTpHistoryBack && saveHistory) {
                onSaveHistoryBack(uri, contentItem, currentPageNumber);
            }
            saveHistory = true; //Default do save history...
            isTpHistoryBack = false;
            return true;
        } else {
            // Unclaimed links, including every link once the activity is gone, are reported
            // through isNotUrl.
            if (callback != null) {
                callback.isNotUrl(uri);
            }
            return false;
        }
    }

    /**
     * isUrl is called after a handler has acted, and isNotUrl receives the Uri when nothing
     * claimed it or a lookup found nothing. Some claimed links produce neither call, for example a
     * share whose item is missing.
     */
    public interface UrlCallback {

        void isUrl();

        void isNotUrl(Uri uri);
    }

    /**
     * Lets the screen that shows the current collection handle moves itself.
     * onUrlLoadIsSameContentItem receives a zero-based page index. onUrlLoadIsSameCollection
     * receives another item with its page index; from tp-collection links that item may be null
     * when the name did not match.
     */
    public interface TpCollectionCallback {

        void onUrlLoadIsSameCollection(TWXContentItem contentItem, int pageNumber);

        void onUrlLoadIsSameContentItem(int pageNumber);
    }


}

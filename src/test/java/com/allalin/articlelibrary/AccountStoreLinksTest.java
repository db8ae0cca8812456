/*
 * Robolectric tests of the reader's account and store links: sign-in, logout, custom variables,
 * the paywall, restoring purchases and the rate dialog. Each test starts from a reader opened on
 * the first page of the alpine-lakes article in the home collection and feeds it links. It then
 * checks the started activity, the alert text, the value from message, the database or the shared
 * preferences.
 */
package com.allalin.articlelibrary;

import static com.allalin.articlelibrary.ReaderLinksTest.alert;
import static com.allalin.articlelibrary.ReaderLinksTest.message;
import static com.allalin.articlelibrary.ReaderLinksTest.read;
import static com.allalin.articlelibrary.ReaderLinksTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.ui.TWXNavigator;
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity;
import com.allalin.articlelibrary.ui.activities.entitlements.TWXSignInActivity;
import com.allalin.articlelibrary.ui.activities.paywall.TWXPayWallActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.function.Consumer;

import stubs.signin.SignInService;
import stubs.store.AppStore;

/**
 * The fixed 360 by 1000 dp screen gives every test the same configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class AccountStoreLinksTest {

    private TWXDetailCollectionActivity reader;

    @Before
    public void openTheFirstArticle() {
        reader = read("home", "alpine-lakes", 0);
    }

    /**
     * Runs the change in the database through Settle and returns the first project read
     * afterwards, so change(db -> { }) only reads it.
     */
    private TWXProject change(Consumer<TWXDatabase> change) {
        return Settle.inDatabase(reader, db -> {
            change.accept(db);
            return db.projectsDao().getFirst();
        });
    }

    /**
     * Takes the screen's next started intent, checks that it targets the given class, and starts
     * that activity.
     */
    private <T extends Activity> T openedFrom(Activity screen, Class<T> type) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Settle.start(type, next).get();
    }

    @Test
    public void signInStoresTheGrantedTokenAndRefusesOthers() {
        tap(reader, "tp-entitlements-signin://");
        TWXSignInActivity signIn = openedFrom(reader, TWXSignInActivity.class);
        // The test relies on the form being the content view's first child, with email, password
        // and button at 0, 1 and 2.
        ViewGroup form = (ViewGroup) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        EditText email = (EditText) form.getChildAt(0);
        EditText password = (EditText) form.getChildAt(1);
        Button button = (Button) form.getChildAt(2);

        // With the email alone, the form asks for both fields.
        email.setText("reader@localhost");
        button.performClick();
        Settle.settle(signIn);
        assertEquals("Enter your email and password.", alert());
        password.setText("secret");
        button.performClick();
        Settle.settle(signIn);
        // Both fields are filled but the account is not registered, so it is refused.
        assertEquals("This account was not recognised.", alert());
        SignInService.register("reader@localhost", "secret");
        button.performClick();
        Settle.settle(signIn);
        // Once the account is registered, sign-in finishes with result 1 and stores a token
        // prefixed with the project id.
        assertEquals(1, message(signIn));
        assertTrue(change(db -> { }).entitlementToken.startsWith("alpine:"));

        // With entitlements off and the reader reopened to pick up the change, the sign-in link
        // starts nothing.
        change(db -> {
            TWXProject project = db.projectsDao().getFirst();
            project.supportsEntitlements = false;
            db.projectsDao().insert(project);
        });
        reader = read("home", "alpine-lakes", 0);
        tap(reader, "tp-entitlements-signin://");
        assertEquals(null, shadowOf(reader).getNextStartedActivity());
    }

    @Test
    public void logoutEmptiesTheTokenAndLeavesDeeperScreens() {
        // A stored token gives logout something to empty.
        change(db -> {
            TWXProject project = db.projectsDao().getFirst();
            project.entitlementToken = "alpine:granted";
            db.projectsDao().insert(project);
            TWXCollection winter = db.collectionsDao().getById("winter");
            winter.atomic = false;
            db.collectionsDao().update(winter);
        });
        tap(reader, "tp-entitlements-clear-token://");
        // On the top reader, logout stays on the screen, empties the token to "" and logs a
        // signout for the project.
        assertFalse(reader.isFinishing());
        assertEquals("", change(db -> { }).entitlementToken);
        assertTrue(ShadowLog.getLogsForTag("TWXAnalytics").get(0).msg.contains("signout project=alpine"));

        // The same link on a reader opened in the winter collection finishes it with result 5.
        TWXDetailCollectionActivity inner = read("winter", "snow-science", 0);
        tap(inner, "tp-entitlements-clear-token://");
        assertEquals(5, message(inner));
    }

    @Test
    public void customVariablesAreStoredAndTheScreenReloads() {
        // Moving to page two first shows that the reload keeps the reader on that page.
        tap(reader, "tp-next-page://");
        ProgressBar hud = CollectionScreenTest.find(reader.getWindow().getDecorView(), ProgressBar.class);
        WebView page = CollectionScreenTest.find(reader.getWindow().getDecorView(), WebView.class);
        // The link goes straight to the WebViewClient, as a page's navigation would.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tp-set-custom-vars://?edition=winter&level=2");
        // The progress HUD shows while the variables are stored and hides once the work settles.
        assertEquals(View.VISIBLE, hud.getVisibility());
        Settle.settle(reader);
        assertEquals(View.GONE, hud.getVisibility());
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("alpine-lakes/page2.html"));
        // Variables land in preferences named after the project id, each stored as a string, so
        // level is "2".
        SharedPreferences vars = reader.getSharedPreferences("custom_vars_alpine", 0);
        assertEquals("winter", vars.getString("edition", null));
        assertEquals("2", vars.getString("level", null));
    }

    @Test
    public void thePaywallAnswersUnpaidUnlessTheStoreGrantsThePurchase() {
        tap(reader, "tp-subscriptions://");
        // The subscriptions link asks for paywall type 13. Reading the intent here removes it, so
        // openedFrom below sees the paywall's intent.
        assertEquals(13, shadowOf(reader).getNextStartedActivity().getIntExtra(TWXNavigator.EXTRA_PAYWALL_TYPE, 0));
        tap(reader, "tp-paywall://show");
        TWXPayWallActivity paywall = openedFrom(reader, TWXPayWallActivity.class);
        Button buy = CollectionScreenTest.find(paywall.getWindow().getDecorView(), Button.class);
        // Without a grant, the store refuses and the paywall shows the unpaid alert.
        buy.performClick();
        Settle.settle(paywall);
        assertEquals("The purchase was not completed.", alert());
        // The granted id is the project id plus the content suffix, so the next buy succeeds and
        // finishes with result 1.
        AppStore.grant("alpine.content");
        buy.performClick();
        Settle.settle(paywall);
        assertEquals(1, message(paywall));
    }

    @Test
    public void restoringPurchasesFinishesAfterTheStoreAnswersOrFails() {
        // With the store available, restoring finishes at once with result 1.
        tap(reader, "tp-restore-purchases://");
        assertEquals(1, message(reader));

        reader = read("home", "alpine-lakes", 0);
        // Availability is set back in finally, so a failing tap does not leave the store down for
        // other tests.
        AppStore.setAvailable(false);
        try {
            tap(reader, "tp-restore-purchases://");
        } finally {
            AppStore.setAvailable(true);
        }
        // The failure shows an alert while the reader stays open; the reader finishes with result
        // 1 after settling.
        assertFalse(reader.isFinishing());
        assertEquals("The store is not available", alert());
        Settle.settle(reader);
        assertEquals(1, message(reader));
    }

    @Test
    public void theRateDialogOpensTheStorePageOrCloses() {
        tap(reader, "tp-appstore-rating://");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Later only closes the dialog and starts nothing.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Settle.settle(reader);
        assertFalse(dialog.isShowing());
        assertEquals(null, shadowOf(reader).getNextStartedActivity());

        // Rate opens the store page for this build's application id.
        tap(reader, "tp-appstore-rating://");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.settle(reader);
        Intent store = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.magazinereader", store.getDataString());
    }
}

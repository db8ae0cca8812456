/*
 * Shows a title and one buy button, and the paywall type extra chooses between the subscription
 * and the content product. A tap runs a database task through TWXDatabaseHelper that reads the
 * first project, builds the product id from its id and a suffix, and asks AppStore to buy it. The
 * task answers null for success or an error text. onResult shows that error in an alert, or
 * finishes the screen with the reload message.
 */
package com.allalin.articlelibrary.ui.activities.paywall;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.allalin.articlelibrary.R;
import com.allalin.articlelibrary.data.room.RoomCallback;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper;
import com.allalin.articlelibrary.kits.TWXActivityKit;
import com.allalin.articlelibrary.ui.TWXAlerter;
import com.allalin.articlelibrary.ui.TWXNavigator;

import java.io.IOException;

import stubs.store.AppStore;

/**
 * The project's paywall: type 13 offers the subscription, any other the content. Buying goes
 * through the app store.
 */
public class TWXPayWallActivity extends AppCompatActivity {

    public static final int TYPE_SUBSCRIPTIONS = 13;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, which gives the content paywall.
        boolean subscriptions = getIntent().getIntExtra(TWXNavigator.EXTRA_PAYWALL_TYPE, 0) == TYPE_SUBSCRIPTIONS;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(subscriptions ? R.string.paywall_subscriptions : R.string.paywall_title);
        Button buy = new Button(this);
        buy.setText(R.string.paywall_buy);
        buy.setOnClickListener(v -> buy(subscriptions ? ".subscription" : ".content"));
        layout.addView(title);
        layout.addView(buy);
        setContentView(layout);
    }

    private void buy(String product) {
        TWXDatabaseHelper.executeTask(this, new RoomCallback<String>() {
            @Override
            public String executeQuery(TWXDatabase db) {
                try {
                    // The product id is the first project's id plus the suffix, so project
                    // "alpine" buys "alpine.content". A false answer from the store becomes the
                    // unpaid message.
                    return AppStore.purchase(db.projectsDao().getFirst().getId() + product) ? null : getString(R.string.paywall_unpaid);
                } catch (IOException e) {
                    // A store failure is passed on as its message text.
                    return e.getMessage();
                }
            }

            @Override
            public void onResult(String error) {
                // Null is the success answer from executeQuery.
                if (error != null) {
                    TWXAlerter.showError(error, TWXPayWallActivity.this);
                } else {
                    TWXActivityKit.finishWithMessage(TWXActivityKit.MESSAGE_RELOAD, TWXPayWallActivity.this);
                }
            }
        });
    }
}

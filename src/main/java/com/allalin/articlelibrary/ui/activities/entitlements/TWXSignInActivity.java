/*
 * Reads an email and password from a simple form, signs in against the first project as a database
 * task, stores the returned token on that project and, on success, finishes with a reload message
 * for the screen below.
 */
package com.allalin.articlelibrary.ui.activities.entitlements;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.allalin.articlelibrary.R;
import com.allalin.articlelibrary.data.room.RoomCallback;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.kits.TWXActivityKit;
import com.allalin.articlelibrary.ui.TWXAlerter;

import stubs.signin.SignInService;

/**
 * Signs in to the project's entitlements service and stores the granted token on the project.
 */
public class TWXSignInActivity extends AppCompatActivity {

    private EditText email;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        email = new EditText(this);
        email.setHint(R.string.signin_email);
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password = new EditText(this);
        password.setHint(R.string.signin_password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button signIn = new Button(this);
        signIn.setText(R.string.signin_button);
        // The email is trimmed; the password is used exactly as typed.
        signIn.setOnClickListener(v -> signIn(email.getText().toString().trim(), password.getText().toString()));
        layout.addView(email);
        layout.addView(password);
        layout.addView(signIn);
        setContentView(layout);
    }

    private void signIn(String mail, String secret) {
        // Empty fields are refused before any sign-in request.
        if (mail.isEmpty() || secret.isEmpty()) {
            TWXAlerter.showError(getString(R.string.signin_empty), this);
            return;
        }
        TWXDatabaseHelper.executeTask(this, new RoomCallback<String>() {
            @Override
            public String executeQuery(TWXDatabase db) {
                TWXProject project = db.projectsDao().getFirst();
                // Runs inside the task's query part, together with the project write.
                String token = SignInService.signIn(project.getId(), mail, secret);
                // A null token means a refusal: nothing is written and onResult shows the error.
                if (token != null) {
                    project.setEntitlementToken(token);
                    db.projectsDao().insert(project);
                }
                return token;
            }

            @Override
            public void onResult(String token) {
                if (token == null) {
                    TWXAlerter.showError(getString(R.string.signin_refused), TWXSignInActivity.this);
                } else {
                    // The reload message makes the screen below read its content again through
                    // onActivityResult.
                    TWXActivityKit.finishWithMessage(TWXActivityKit.MESSAGE_RELOAD, TWXSignInActivity.this);
                }
            }
        });
    }
}

/*
 * Shows the terms and privacy policy screen at launch and hands off to LoginActivity once
 * acceptance is stored. onCreate reads a boolean from the app's shared preferences. If it is
 * already true, onCreate starts the login screen and finishes at once. Otherwise the screen stays
 * until accept stores the flag and does the same navigation.
 */
package com.selvoza.androidapp.ui.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.utils.FirebaseUtil;

public class LauncherActivity extends AppCompatActivity {
    /**
     * Preference key read in onCreate and written in accept, so both use the same entry.
     */
    private static final String TERMS_AND_PRIVACY_POLICY = "terms-and-privacy-policy";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        Window window = this.getWindow();

        // setStatusBarColor only takes effect while the window draws the system bar backgrounds,
        // so this flag comes first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(true);
        }

        // A missing key reads as false, so on the first launch the terms are shown.
        boolean termsAcceptedPreviously = Application.getPreferences().getBoolean(TERMS_AND_PRIVACY_POLICY, false);

        if (termsAcceptedPreviously) { navigateToLogin(); }

        TextView textView = findViewById(R.id.terms);
        // Makes links inside the terms text clickable instead of plain text.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseUtil.logScreenView("Terms & Condition", getClass().getSimpleName());
    }

    private void navigateToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing removes this screen from the back stack, so Back from the login screen does
        // not return here.
        finish();
    }

    public void accept(View view) {
        SharedPreferences.Editor editor = Application.getPreferences().edit();
        editor.putBoolean(TERMS_AND_PRIVACY_POLICY, true);
        // apply writes to disk in the background but updates the in-memory value at once, so a
        // later read in this process sees true.
        editor.apply();
        navigateToLogin();
    }
}

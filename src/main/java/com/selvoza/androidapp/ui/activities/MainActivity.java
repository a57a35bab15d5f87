/*
 * Shows the terms and privacy policy screen until it has been accepted. Accepting stores a boolean
 * preference, and on later launches that flag sends the user straight to the login screen. It also
 * makes the status bar transparent on newer Android versions and logs a screen view on each
 * resume.
 */
package com.selvoza.androidapp.ui.activities;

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

public class MainActivity extends AppCompatActivity {

    private TextView mTvTerms;
    private final static String TERMS_AND_PRIVACY_POLICY = "terms-and-privacy-policy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The transparent status bar is set only on API 23 and up. Contrast enforcement exists
        // only from API 29, hence the nested check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.setStatusBarContrastEnforced(true);
            }
        }

        // When the terms were already accepted, the rest of onCreate still runs after login is
        // started.
        if (Application.getPreferences().getBoolean(TERMS_AND_PRIVACY_POLICY, false)) {
            navigateToLogin();
        }

        mTvTerms = findViewById(R.id.terms);
        // LinkMovementMethod makes the links in the terms text respond to taps.
        mTvTerms.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseUtil.logScreenView("Terms & Conditions", this.getLocalClassName());
    }

    private void navigateToLogin() {
        startActivity(new Intent(MainActivity.this, LoginActivity.class));
        // finish() keeps the terms screen off the back stack, so back from login does not return
        // here.
        finish();
    }

    /**
     * Takes a View, as a click handler does. The flag is saved with apply(), which writes
     * asynchronously, before moving on to login.
     */
    public void accept(View view) {
        SharedPreferences.Editor editor = Application.getPreferences().edit();
        editor.putBoolean(TERMS_AND_PRIVACY_POLICY, true);
        editor.apply();
        navigateToLogin();
    }

}

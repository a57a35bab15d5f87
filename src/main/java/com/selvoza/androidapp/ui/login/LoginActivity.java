/*
 * Runs the login screen with two forms: a standard one with client, username and password, and a
 * Flex one with only username and password. Each submit method checks its fields, copies the
 * values into the controller's public fields and posts SUBMIT. The controller state, observed in
 * onCreate, drives the screen. LOADING shows the spinner, LOADED switches to the Flex form,
 * COMPLETE opens MainActivity, and ERROR re-enables both submit buttons and shows the controller's
 * error text. onCreate also resizes the logo around the soft keyboard and asks Play for an
 * available update.
 */
package com.selvoza.androidapp.ui.login;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.selvoza.androidapp.MainActivity;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.controllers.LoginController;
import com.selvoza.androidapp.databinding.ActivityLoginBinding;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.ui.settings.SettingsDialogFragment;
import com.selvoza.androidapp.utils.FirebaseUtil;
import com.selvoza.androidapp.utils.ScreenUtil;

import java.util.Objects;

public class LoginActivity extends AppCompatActivity {
    private ActivityLoginBinding _binding;
    /**
     * Initialised with the object, so the controller exists before onCreate; _setupUI reads its
     * user field to prefill the form.
     */
    private final LoginController _controller = Controller.get(LoginController.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A resource boolean, so each device configuration can decide whether the screen is locked
        // to portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        _binding = ActivityLoginBinding.inflate(getLayoutInflater());
        View view = _binding.getRoot();
        setContentView(view);
        _controller.add(Controller.ViewEvent.LOAD);
        _setupUI();

        // shrink the logo view in portrait mode when the keyboard opens
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect rect = new Rect();
            view.getWindowVisibleDisplayFrame(rect);
            int screenHeight = view.getRootView().getHeight();
            // Anything hiding more than 500 px of the root counts as a keyboard. For example, a
            // 2000 px root with a visible frame from 0 to 1200 gives 800, so the keyboard is
            // treated as open.
            int keypadHeight = screenHeight - (rect.bottom - rect.top);
            boolean keyboardIsOpen = keypadHeight > 500;
            LinearLayout.LayoutParams ivLogoParams = (LinearLayout.LayoutParams) _binding.ivLogo.getLayoutParams();
            int orientation = getResources().getConfiguration().orientation;
            int spLogo = orientation == Configuration.ORIENTATION_LANDSCAPE
                ? 200
                : 100;
            // Landscape returns here, so spLogo's landscape value is never applied. In portrait
            // the logo is 100 dp with the keyboard open and 250 dp with it closed.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) { return; }
            int portraitHeight = keyboardIsOpen
                ? spLogo
                : 250;
            // Converted to pixels because LayoutParams.height is in pixels and is compared with
            // this value below.
            int px = ScreenUtil.dpToPx(this, portraitHeight);
            // This listener runs on every layout pass, and setting the params asks for another
            // pass, so they are set only when the height changes.
            if (ivLogoParams != null && ivLogoParams.height == px) { return; }
            if (ivLogoParams == null) {
                // With no params yet, fresh ones are made with full width and the new height.
                ivLogoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px);
            }
            else {
                ivLogoParams.height = px;
            }
            _binding.ivLogo.setLayoutParams(ivLogoParams);
        });

        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
        appUpdateManager.getAppUpdateInfo()
            .addOnSuccessListener(appUpdateInfo -> {
                // This only reveals the update link; the user starts the update by tapping it
                // (_update). The flag lets the menu and settings screens show the link too.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    Application.getInstance().isUpdateAvailable = true;
                    // The view change is posted to the UI thread, where views may be touched.
                    runOnUiThread(() -> {
                        _binding.tvUpdate.setVisibility(View.VISIBLE);
                    });
                }
            });

        _controller.observe(this, state -> {
            switch (state) {
                case LOADING:
                    _binding.vLoading.setVisibility(View.VISIBLE);
                    break;
                case LOADED:
                    // LOADED reuses the same switch to the Flex form as the "click here" link.
                    _goToFlex(view);
                    break;
                case COMPLETE:
                    _binding.vLoading.setVisibility(View.GONE);
                    // Set before MainActivity starts, so it can tell it was opened from login.
                    Application.getInstance().fromLogin = true;
                    startActivity(new Intent(this, MainActivity.class));
                    // Finishing means Back from MainActivity does not return to the login form.
                    finish();
                    break;
                case ERROR:
                    _binding.vLoading.setVisibility(View.GONE);
                    // Both buttons are re-enabled because either form may have sent the SUBMIT
                    // that failed.
                    _binding.bSubmit.setEnabled(true);
                    _binding.bSubmitFlex.setEnabled(true);

                    new MaterialAlertDialogBuilder(this, R.style.MaterialDialogStyle)
                        .setMessage(_controller.error)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            // do nothing
                        })
                        .show();
                    break;
            }
        });
        FirebaseUtil.logScreenView("Login", getClass().getSimpleName());
    }

    private void _setupUI() {
        _binding.bSupport.setOnClickListener(view ->
            new SettingsDialogFragment(SettingsDialogFragment.Settings.EVENT_MENU)
                .show(getSupportFragmentManager(), "Menu")
        );

        // Fills the version into the login_version string format.
        _binding.tvVersion.setText(getString(R.string.login_version, "4.9.0"));
        _binding.bSubmit.setOnClickListener(this::_submit);
        _binding.tvUpdate.setOnClickListener(this::_update);
        _binding.bSubmitFlex.setOnClickListener(this::_submitFlex);
        _binding.tvClickHere.setOnClickListener(this::_goToFlex);
        _binding.tvBack.setOnClickListener(this::_goBack);

        // With no stored user there is nothing to prefill, and the remember box keeps its layout
        // default.
        if (_controller.user == null) { return; }

        Objects.requireNonNull(_binding.tilClient.getEditText()).setText(_controller.user.instanceId);
        Objects.requireNonNull(_binding.tilUsername.getEditText()).setText(_controller.user.username);
        // The remember box starts checked only when the stored username is non-empty.
        _binding.cbRemember.setChecked(!_controller.user.username.isEmpty());
    }

    private void _submit(final View view) {
        // Every field is checked, not just the first failing one, so all empty fields are flagged
        // at once. For example, a filled client with an empty username and password marks two
        // fields and posts nothing.
        boolean allSet = true;
        TextInputLayout[] tils = { _binding.tilClient, _binding.tilUsername, _binding.tilPassword };
        String[] strings = new String[tils.length];

        for (int i = 0; i < strings.length; i++) {
            EditText et = tils[i].getEditText();
            strings[i] = et != null ? et.getText().toString() : null;
            // Clears the last error first, so a field corrected since then loses its old message.
            tils[i].setError(null);

            if (strings[i] == null || strings[i].isEmpty()) {
                tils[i].setError(getString(R.string.login_invalid));
                allSet = false;
            }
        }

        if (!allSet) { return; }

        // Marks this as a standard, non-Flex submit before the values are copied over.
        _controller.isFlex = false;
        _controller.clientId = strings[0];
        _controller.username = strings[1];
        _controller.password = strings[2];
        _controller.rememberUser = _binding.cbRemember.isChecked();

        // Disabled to stop repeat taps; only ERROR turns it back on, while COMPLETE finishes the
        // activity.
        _binding.bSubmit.setEnabled(false);
        _controller.add(Controller.ViewEvent.SUBMIT);
    }

    private void _update(final View view) {
        // Opens the store page through the Application helper; the link only becomes visible once
        // the update check in onCreate finds an update.
        Application.getInstance().goToPlayStore(this);
    }

    private void _submitFlex(final View view) {
        boolean allSet = true;
        TextInputLayout[] tils = { _binding.tilUsernameFlex, _binding.tilPasswordFlex };
        String[] strings = new String[tils.length];

        for (int i = 0; i < strings.length; i++) {
            EditText et = tils[i].getEditText();
            strings[i] = et != null ? et.getText().toString() : null;
            tils[i].setError(null);

            if (strings[i] == null || strings[i].isEmpty()) {
                tils[i].setError(getString(R.string.login_invalid));
                allSet = false;
            }
        }

        if (!allSet) { return; }

        // This form has no client field; a Flex login sends no client ID.
        _controller.isFlex = true;
        _controller.username = strings[0];
        _controller.password = strings[1];
        _controller.rememberUser = _binding.cbRememberFlex.isChecked();

        _binding.bSubmitFlex.setEnabled(false);
        _controller.add(Controller.ViewEvent.SUBMIT);
    }

    private void _goToFlex(final View view) {
        // Landscape shows each form as two side-by-side scroll panes, while portrait swaps a
        // single container. _goBack undoes exactly these changes.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            _binding.svRight.setVisibility(View.GONE);
            _binding.svLeft.setVisibility(View.GONE);
            _binding.svLeftFlex.setVisibility(View.VISIBLE);
            _binding.svRightFlex.setVisibility(View.VISIBLE);
        }
        else {
            _binding.svHtLogin.setVisibility(View.GONE);
            _binding.llFlexLogin.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of _goToFlex: hides the Flex views and shows the standard form for the same
     * orientation.
     */
    private void _goBack(final View view) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            _binding.svLeftFlex.setVisibility(View.GONE);
            _binding.svRightFlex.setVisibility(View.GONE);
            _binding.svRight.setVisibility(View.VISIBLE);
            _binding.svLeft.setVisibility(View.VISIBLE);
        }
        else {
            _binding.llFlexLogin.setVisibility(View.GONE);
            _binding.svHtLogin.setVisibility(View.VISIBLE);
        }
    }
}

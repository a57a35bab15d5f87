/*
 * Shows the login form, pre-filled from the stored user, and hands the entered client id, username
 * and password to a LoginController. The login button validates the fields, disables itself and
 * sends SUBMIT. The activity observes the controller state: on COMPLETE it opens MainActivity, and
 * on ERROR it re-enables the button and shows controller.error. Alongside this it asks the Play
 * update service whether a newer build exists and reveals the update link if one does.
 */
package com.selvoza.androidapp.ui.login;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.selvoza.androidapp.MainActivity;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.controllers.LoginController;
import com.selvoza.androidapp.databinding.ActivityLoginOldBinding;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.utils.DebugUtil;
import com.selvoza.androidapp.utils.FirebaseUtil;
import com.squareup.picasso.Picasso;

public class LoginActivityOld extends AppCompatActivity {

  /**
   * The same instance receives the form values and the SUBMIT event, and its state is what
   * onCreate observes.
   */
  private final LoginController _controller = Controller.get(LoginController.class);
  private Application _app = Application.getInstance();
  private ActivityLoginOldBinding binding;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    binding = ActivityLoginOldBinding.inflate(getLayoutInflater());
    View root = binding.getRoot();
    setContentView(root);
    _init(root, _controller);

    // Observing with the activity as owner ties delivery to its lifecycle; states other than
    // COMPLETE and ERROR are ignored.
    _controller.getState().observe(this, (state) -> {
      switch (state) {
        case COMPLETE:
          _complete(root, _controller);
          break;
        case ERROR:
          _error(root, _controller);
          break;
      }
    });

    if (DebugUtil.isDebug()) {
      DebugUtil.login(_controller);
    }

    FirebaseUtil.logScreenView("Login", getClass().getSimpleName());

    checkForUpdate();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  private void _init(View root, LoginController controller) {
    // Tablets follow the sensor in all four directions; other devices leave the choice to the
    // system.
    if (getResources().getBoolean(R.bool.is_tablet)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }
    else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    ActionBar actionBar = getSupportActionBar();
    int color = Color.parseColor(_app.getUser_2().getBrandingColor());
    if (actionBar != null) {
      actionBar.setBackgroundDrawable(new ColorDrawable(color));
      actionBar.setTitle("Log-In to Box Office");
      Window window = getWindow();
      // The status bar colour set below shows only when the window draws the system bar
      // backgrounds, hence the flag.
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(color);
    }

    String username = _app.getUser_2().username;
    String instance_id = _app.getUser_2().instance_id;
    String logo = _app.getUser_2().logo;

    binding.etClientId.setText(instance_id);
    binding.etUsername.setText(username);
    // A stored username pre-ticks the save box; an empty one leaves the box as the layout set it.
    if (!username.isEmpty()) {
      binding.cbSaveUsername.setChecked(true);
    }

    binding.appVersion.tvAppVersion.setText(String.format("Gate App v%s (%s)", "3.14.0", 280));
    // Reflects a flag that checkForUpdate may have set on the shared Application earlier;
    // checkForUpdate also shows the link itself when its answer arrives later.
    binding.appVersion.tvUpdate.setVisibility(_app.isUpdateAvailable ? View.VISIBLE : View.GONE);
    binding.appVersion.tvUpdate.setOnClickListener((v) -> {
      _app.goToPlayStore(LoginActivityOld.this);
    });

    // Show the logo
    if (!logo.isEmpty()) {
      Picasso.get()
          .load(logo)
          .fit()
          .centerInside()
          .into(binding.ivLogo);
    }
    else {
      binding.ivLogo.setImageResource(R.drawable.ic_htt_logo);
      binding.ivLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      binding.ivLogo.setAdjustViewBounds(true);
    }

    binding.ivTooltip.setOnClickListener((v) -> {
      new MaterialAlertDialogBuilder(LoginActivityOld.this)
          .setMessage("Client ID: the unique identifier for your box office, such as \"hisd\" or \"mytheatre\".")
          .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> { })
          .show();
    });

    binding.btnLogin.setOnClickListener((v) -> {
      if (_isValid()) {
        _login();
      }
    });

    // Reset each time the login screen is built, so quick scan starts off after a new login.
    Application.getInstance().quickScan = false;
  }

  private void checkForUpdate() {
    AppUpdateManager appUpdateManager =
        AppUpdateManagerFactory.create(getApplicationContext());
    appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
      if (appUpdateInfo.updateAvailability()
          == UpdateAvailability.UPDATE_AVAILABLE) {
        _app.isUpdateAvailable = true;
        // runOnUiThread keeps the view change on the main thread whichever thread the success
        // listener runs on.
        runOnUiThread(() -> binding.appVersion.tvUpdate.setVisibility(View.VISIBLE));
      }
    });
  }

  private void _login() {
    // Disable the log-in button
    binding.btnLogin.setEnabled(false);

    // The button stays disabled until ERROR re-enables it, so taps cannot send another SUBMIT
    // meanwhile; saveUsername is copied before SUBMIT so the controller sees it.
    _controller.saveUsername = binding.cbSaveUsername.isChecked();
    _controller.add(Controller.ViewEvent.SUBMIT);
  }

  private void _complete(View view, LoginController controller) {
    Intent intent = new Intent(this, MainActivity.class);
    startActivity(intent);
    // finish removes the login screen so Back from MainActivity does not return to it.
    finish();
  }

  private void _error(View view, LoginController controller) {
    binding.btnLogin.setEnabled(true);

    new MaterialAlertDialogBuilder(this, R.style.MaterialDialogStyle)
        .setMessage(controller.error)
        .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> { })
        .show();
  }

  private boolean _isValid() {
    boolean isValid = true;

    // Reset error messages
    binding.tilClientId.setError(null);
    binding.tilUsername.setError(null);
    binding.tilPassword.setError(null);

    // Update values
    _controller.clientId = binding.etClientId.getText().toString();
    _controller.username = binding.etUsername.getText().toString();
    _controller.password = binding.etPassword.getText().toString();

    // All three fields are checked rather than stopping at the first, so every empty field shows
    // its error at once; the controller already holds the values even when they are invalid.
    if (TextUtils.isEmpty(_controller.clientId)) {
      binding.tilClientId.setError("This field is required.");
      isValid = false;
    }

    if (TextUtils.isEmpty(_controller.username)) {
      binding.tilUsername.setError("This field is required.");
      isValid = false;
    }

    if (TextUtils.isEmpty(_controller.password)) {
      binding.tilPassword.setError("This field is required.");
      isValid = false;
    }

    return isValid;
  }

}

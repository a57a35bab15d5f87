/*
 * Binds the views of the activity_login_old layout so callers reach them through typed fields
 * instead of repeated lookups. inflate builds the layout and hands its root to bind. bind looks up
 * each required child by id in a fixed order and stops at the first one that is absent, failing
 * with the resource name of that id. On success every field is non-null, and the included
 * app-version block is wrapped in its own binding.
 */
package com.selvoza.androidapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.selvoza.androidapp.R;

public final class ActivityLoginOldBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Binding for the included app-version block, built by ItemAppVersionBinding.bind from the child
   * with id app_version rather than holding the raw view.
   */
  @NonNull
  public final ItemAppVersionBinding appVersion;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final CheckBox cbSaveUsername;

  @NonNull
  public final TextInputEditText etClientId;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etUsername;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final ImageView ivTooltip;

  @NonNull
  public final ScrollView loginForm;

  @NonNull
  public final TextInputLayout tilClientId;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextInputLayout tilUsername;

  private ActivityLoginOldBinding(@NonNull ConstraintLayout rootView,
      @NonNull ItemAppVersionBinding appVersion, @NonNull Button btnLogin,
      @NonNull CheckBox cbSaveUsername, @NonNull TextInputEditText etClientId,
      @NonNull TextInputEditText etPassword, @NonNull TextInputEditText etUsername,
      @NonNull ImageView ivLogo, @NonNull ImageView ivTooltip, @NonNull ScrollView loginForm,
      @NonNull TextInputLayout tilClientId, @NonNull TextInputLayout tilPassword,
      @NonNull TextInputLayout tilUsername) {
    this.rootView = rootView;
    this.appVersion = appVersion;
    this.btnLogin = btnLogin;
    this.cbSaveUsername = cbSaveUsername;
    this.etClientId = etClientId;
    this.etPassword = etPassword;
    this.etUsername = etUsername;
    this.ivLogo = ivLogo;
    this.ivTooltip = ivTooltip;
    this.loginForm = loginForm;
    this.tilClientId = tilClientId;
    this.tilPassword = tilPassword;
    this.tilUsername = tilUsername;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginOldBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching; the caller places getRoot() itself, as with
    // setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginOldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, because with true the inflater would return the parent;
    // attaching is instead done with addView, so the inflated root itself is what reaches bind.
    View root = inflater.inflate(R.layout.activity_login_old, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginOldBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so after a break it still names the view that was not found.
    int id;
    // Labeled block: a missing view breaks out to the error path below, while the success path
    // returns from inside, so the code after the block runs only on failure.
    missingId: {
      id = R.id.app_version;
      View appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }
      // The nested binding is built from the child as soon as it is found, before the remaining
      // views are checked.
      ItemAppVersionBinding binding_appVersion = ItemAppVersionBinding.bind(appVersion);

      id = R.id.btn_login;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.cb_save_username;
      CheckBox cbSaveUsername = ViewBindings.findChildViewById(rootView, id);
      if (cbSaveUsername == null) {
        break missingId;
      }

      id = R.id.et_client_id;
      TextInputEditText etClientId = ViewBindings.findChildViewById(rootView, id);
      if (etClientId == null) {
        break missingId;
      }

      id = R.id.et_password;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.et_username;
      TextInputEditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      id = R.id.iv_logo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.iv_tooltip;
      ImageView ivTooltip = ViewBindings.findChildViewById(rootView, id);
      if (ivTooltip == null) {
        break missingId;
      }

      id = R.id.login_form;
      ScrollView loginForm = ViewBindings.findChildViewById(rootView, id);
      if (loginForm == null) {
        break missingId;
      }

      id = R.id.til_clientId;
      TextInputLayout tilClientId = ViewBindings.findChildViewById(rootView, id);
      if (tilClientId == null) {
        break missingId;
      }

      id = R.id.til_password;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.til_username;
      TextInputLayout tilUsername = ViewBindings.findChildViewById(rootView, id);
      if (tilUsername == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, so bind needs the passed view to be one; any other
      // type fails with ClassCastException.
      return new ActivityLoginOldBinding((ConstraintLayout) rootView, binding_appVersion, btnLogin,
          cbSaveUsername, etClientId, etPassword, etUsername, ivLogo, ivTooltip, loginForm,
          tilClientId, tilPassword, tilUsername);
    }
    // getResourceName turns the numeric id into its full resource name for the message; for
    // example, a missing password field is reported with a name ending in id/et_password.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

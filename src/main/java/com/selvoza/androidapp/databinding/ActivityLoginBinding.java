/*
 * Holds typed references to the views of the activity_login layout and is built only through bind,
 * which inflate calls on a freshly inflated tree. Sixteen views are required, and bind throws when
 * any of them is absent. Six containers are looked up without a check and may be null, because the
 * layout comes in variants that differ in them. Callers read the public fields directly and must
 * null-check the six @Nullable ones before use.
 */
package com.selvoza.androidapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;
import com.selvoza.androidapp.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Required fields are never null after construction, because bind rejects a tree lacking any of
   * them before calling the constructor.
   */
  @NonNull
  public final Button bSubmit;

  @NonNull
  public final Button bSubmitFlex;

  @NonNull
  public final ImageButton bSupport;

  @NonNull
  public final CheckBox cbRemember;

  @NonNull
  public final CheckBox cbRememberFlex;

  @NonNull
  public final ImageView ivLogo;

  /**
   * Null when the inflated layout variant has no view with this id; the class supplies no
   * fallback.
   */
  @Nullable
  public final LinearLayout llFlexLogin;

  @Nullable
  public final ScrollView svHtLogin;

  @Nullable
  public final ScrollView svLeft;

  @Nullable
  public final ScrollView svLeftFlex;

  @Nullable
  public final ScrollView svRight;

  @Nullable
  public final ScrollView svRightFlex;

  @NonNull
  public final TextInputLayout tilClient;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextInputLayout tilPasswordFlex;

  @NonNull
  public final TextInputLayout tilUsername;

  @NonNull
  public final TextInputLayout tilUsernameFlex;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvClickHere;

  @NonNull
  public final TextView tvUpdate;

  @NonNull
  public final TextView tvVersion;

  /**
   * Like every view here, found by id anywhere below the root, not only among its direct children.
   */
  @NonNull
  public final FrameLayout vLoading;

  /**
   * Stores the references as given and performs no checks of its own, which is why it is private
   * and reached only from bind.
   */
  private ActivityLoginBinding(@NonNull ConstraintLayout rootView, @NonNull Button bSubmit,
      @NonNull Button bSubmitFlex, @NonNull ImageButton bSupport, @NonNull CheckBox cbRemember,
      @NonNull CheckBox cbRememberFlex, @NonNull ImageView ivLogo, @Nullable LinearLayout llFlexLogin,
      @Nullable ScrollView svHtLogin, @Nullable ScrollView svLeft, @Nullable ScrollView svLeftFlex,
      @Nullable ScrollView svRight, @Nullable ScrollView svRightFlex,
      @NonNull TextInputLayout tilClient, @NonNull TextInputLayout tilPassword,
      @NonNull TextInputLayout tilPasswordFlex, @NonNull TextInputLayout tilUsername,
      @NonNull TextInputLayout tilUsernameFlex, @NonNull TextView tvBack,
      @NonNull TextView tvClickHere, @NonNull TextView tvUpdate, @NonNull TextView tvVersion,
      @NonNull FrameLayout vLoading) {
    this.rootView = rootView;
    this.bSubmit = bSubmit;
    this.bSubmitFlex = bSubmitFlex;
    this.bSupport = bSupport;
    this.cbRemember = cbRemember;
    this.cbRememberFlex = cbRememberFlex;
    this.ivLogo = ivLogo;
    this.llFlexLogin = llFlexLogin;
    this.svHtLogin = svHtLogin;
    this.svLeft = svLeft;
    this.svLeftFlex = svLeftFlex;
    this.svRight = svRight;
    this.svRightFlex = svRightFlex;
    this.tilClient = tilClient;
    this.tilPassword = tilPassword;
    this.tilPasswordFlex = tilPasswordFlex;
    this.tilUsername = tilUsername;
    this.tilUsernameFlex = tilUsernameFlex;
    this.tvBack = tvBack;
    this.tvClickHere = tvClickHere;
    this.tvUpdate = tvUpdate;
    this.tvVersion = tvVersion;
    this.vLoading = vLoading;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout attributes get no container to build
    // parameters from and the view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used for layout parameters but attaching happens in the next step; with
    // attachToParent true, parent must not be null or addView throws.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the layout's ConstraintLayout root itself, not a container holding it,
   * because it is cast and stored as the binding's root.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Required views are checked in field order; the first missing one ends the search, so the
      // error reports only that view even if several are absent.
      id = R.id.b_submit;
      Button bSubmit = ViewBindings.findChildViewById(rootView, id);
      if (bSubmit == null) {
        break missingId;
      }

      id = R.id.b_submit_flex;
      Button bSubmitFlex = ViewBindings.findChildViewById(rootView, id);
      if (bSubmitFlex == null) {
        break missingId;
      }

      id = R.id.b_support;
      ImageButton bSupport = ViewBindings.findChildViewById(rootView, id);
      if (bSupport == null) {
        break missingId;
      }

      id = R.id.cb_remember;
      CheckBox cbRemember = ViewBindings.findChildViewById(rootView, id);
      if (cbRemember == null) {
        break missingId;
      }

      id = R.id.cb_remember_flex;
      CheckBox cbRememberFlex = ViewBindings.findChildViewById(rootView, id);
      if (cbRememberFlex == null) {
        break missingId;
      }

      id = R.id.iv_logo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      // These views exist only in some layout variants and may be null.
      LinearLayout llFlexLogin = ViewBindings.findChildViewById(rootView, R.id.ll_flex_login);

      ScrollView svHtLogin = ViewBindings.findChildViewById(rootView, R.id.sv_ht_login);

      ScrollView svLeft = ViewBindings.findChildViewById(rootView, R.id.sv_left);

      ScrollView svLeftFlex = ViewBindings.findChildViewById(rootView, R.id.sv_left_flex);

      ScrollView svRight = ViewBindings.findChildViewById(rootView, R.id.sv_right);

      ScrollView svRightFlex = ViewBindings.findChildViewById(rootView, R.id.sv_right_flex);

      // Required checks resume here; the optional lookups above never change id and cannot break
      // out, so a failure below still reports the correct view.
      id = R.id.til_client;
      TextInputLayout tilClient = ViewBindings.findChildViewById(rootView, id);
      if (tilClient == null) {
        break missingId;
      }

      id = R.id.til_password;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.til_password_flex;
      TextInputLayout tilPasswordFlex = ViewBindings.findChildViewById(rootView, id);
      if (tilPasswordFlex == null) {
        break missingId;
      }

      id = R.id.til_username;
      TextInputLayout tilUsername = ViewBindings.findChildViewById(rootView, id);
      if (tilUsername == null) {
        break missingId;
      }

      id = R.id.til_username_flex;
      TextInputLayout tilUsernameFlex = ViewBindings.findChildViewById(rootView, id);
      if (tilUsernameFlex == null) {
        break missingId;
      }

      id = R.id.tv_back;
      TextView tvBack = ViewBindings.findChildViewById(rootView, id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tv_click_here;
      TextView tvClickHere = ViewBindings.findChildViewById(rootView, id);
      if (tvClickHere == null) {
        break missingId;
      }

      id = R.id.tv_update;
      TextView tvUpdate = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdate == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      id = R.id.v_loading;
      FrameLayout vLoading = ViewBindings.findChildViewById(rootView, id);
      if (vLoading == null) {
        break missingId;
      }

      // The cast assumes every layout variant has a ConstraintLayout root; a variant with another
      // root type throws ClassCastException here.
      return new ActivityLoginBinding((ConstraintLayout) rootView, bSubmit, bSubmitFlex, bSupport,
          cbRemember, cbRememberFlex, ivLogo, llFlexLogin, svHtLogin, svLeft, svLeftFlex, svRight,
          svRightFlex, tilClient, tilPassword, tilPasswordFlex, tilUsername, tilUsernameFlex,
          tvBack, tvClickHere, tvUpdate, tvVersion, vLoading);
    }
    // getResourceName turns the numeric id into its qualified name, e.g. a missing tv_version
    // yields a name ending in id/tv_version.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout lacking a required view fails here, when the binding is created, rather than later
    // when the field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the item_reader layout so callers reach each of its ten child views through a typed final
 * field instead of looking them up by id. Either inflate overload loads the layout and passes the
 * root to bind. bind finds each child by id, casts the root to ConstraintLayout and hands
 * everything to the private constructor. An absent child makes bind throw a NullPointerException
 * naming that id, so a binding that is returned has every field set and never changes afterwards.
 */
package com.selvoza.androidapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvoza.androidapp.R;

public final class ItemReaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivCommType;

  @NonNull
  public final ImageView ivConnected;

  @NonNull
  public final ImageView ivDelete;

  @NonNull
  public final LinearLayout ll;

  @NonNull
  public final ProgressBar pbConnecting;

  @NonNull
  public final TextView tvBattery;

  @NonNull
  public final TextView tvFirmwareVersion;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvSerial;

  @NonNull
  public final View view;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null before calling it.
   */
  private ItemReaderBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivCommType,
      @NonNull ImageView ivConnected, @NonNull ImageView ivDelete, @NonNull LinearLayout ll,
      @NonNull ProgressBar pbConnecting, @NonNull TextView tvBattery,
      @NonNull TextView tvFirmwareVersion, @NonNull TextView tvName, @NonNull TextView tvSerial,
      @NonNull View view) {
    this.rootView = rootView;
    this.ivCommType = ivCommType;
    this.ivConnected = ivConnected;
    this.ivDelete = ivDelete;
    this.ll = ll;
    this.pbConnecting = pbConnecting;
    this.tvBattery = tvBattery;
    this.tvFirmwareVersion = tvFirmwareVersion;
    this.tvName = tvName;
    this.tvSerial = tvSerial;
    this.view = view;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached to anything; the caller must add it and set params itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false still lets the inflater build layout params from
    // parent, while the returned root stays the layout's own root rather than parent. Attaching is
    // done in the next step instead; when attachToParent is true, parent must be non-null or
    // addView throws.
    View root = inflater.inflate(R.layout.item_reader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReaderBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup and read again after the labelled block, so a break leaves
    // it holding the first id that was not found. The lookups run in a fixed order and only that
    // first absence is reported.
    missingId: {
      id = R.id.iv_comm_type;
      ImageView ivCommType = ViewBindings.findChildViewById(rootView, id);
      if (ivCommType == null) {
        break missingId;
      }

      id = R.id.iv_connected;
      ImageView ivConnected = ViewBindings.findChildViewById(rootView, id);
      if (ivConnected == null) {
        break missingId;
      }

      id = R.id.iv_delete;
      ImageView ivDelete = ViewBindings.findChildViewById(rootView, id);
      if (ivDelete == null) {
        break missingId;
      }

      id = R.id.ll;
      LinearLayout ll = ViewBindings.findChildViewById(rootView, id);
      if (ll == null) {
        break missingId;
      }

      id = R.id.pb_connecting;
      ProgressBar pbConnecting = ViewBindings.findChildViewById(rootView, id);
      if (pbConnecting == null) {
        break missingId;
      }

      id = R.id.tv_battery;
      TextView tvBattery = ViewBindings.findChildViewById(rootView, id);
      if (tvBattery == null) {
        break missingId;
      }

      id = R.id.tv_firmware_version;
      TextView tvFirmwareVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvFirmwareVersion == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_serial;
      TextView tvSerial = ViewBindings.findChildViewById(rootView, id);
      if (tvSerial == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; any other root type throws
      // ClassCastException here even when all ten children were found.
      return new ItemReaderBinding((ConstraintLayout) rootView, ivCommType, ivConnected, ivDelete,
          ll, pbConnecting, tvBattery, tvFirmwareVersion, tvName, tvSerial, view);
    }
    // Example: if iv_connected is absent, the break happens with id equal to R.id.iv_connected,
    // getResourceName returns a name of the form package:id/iv_connected, and that name ends the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

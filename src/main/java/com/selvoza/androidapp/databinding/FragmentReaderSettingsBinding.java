/*
 * Gives typed access to the views of the reader settings layout. Both inflate methods inflate the
 * layout detached, add the root to the parent only when asked, then pass it to bind. bind looks up
 * each child by id. It either builds the binding through the private constructor or throws, naming
 * the first id it could not find. Only bind calls the constructor, so every instance comes from a
 * completed lookup, and its fields never change after that.
 */
package com.selvoza.androidapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.selvoza.androidapp.R;

/**
 * Holds the views of the fragment_reader_settings layout: the toolbar, the connection and reader
 * type buttons, and the reader list. Every field is non-null once bind returns.
 */
public final class FragmentReaderSettingsBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is typed as LinearLayout because bind casts the root to that type
   * before construction.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBbpos;

  @NonNull
  public final MaterialButton btnBluetooth;

  @NonNull
  public final MaterialButton btnPax;

  @NonNull
  public final MaterialButton btnUsb;

  @NonNull
  public final MaterialButton btnWifi;

  @NonNull
  public final RecyclerView rvReaders;

  @NonNull
  public final SwipeRefreshLayout swipe;

  @NonNull
  public final MaterialButtonToggleGroup tgType;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvAdd;

  @NonNull
  public final TextView tvChooseReader;

  /**
   * Only bind calls this, after all eleven lookups returned non-null, so no argument is null here.
   */
  private FragmentReaderSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnBbpos, @NonNull MaterialButton btnBluetooth,
      @NonNull MaterialButton btnPax, @NonNull MaterialButton btnUsb,
      @NonNull MaterialButton btnWifi, @NonNull RecyclerView rvReaders,
      @NonNull SwipeRefreshLayout swipe, @NonNull MaterialButtonToggleGroup tgType,
      @NonNull Toolbar toolbar, @NonNull TextView tvAdd, @NonNull TextView tvChooseReader) {
    this.rootView = rootView;
    this.btnBbpos = btnBbpos;
    this.btnBluetooth = btnBluetooth;
    this.btnPax = btnPax;
    this.btnUsb = btnUsb;
    this.btnWifi = btnWifi;
    this.rvReaders = rvReaders;
    this.swipe = swipe;
    this.tgType = tgType;
    this.toolbar = toolbar;
    this.tvAdd = tvAdd;
    this.tvChooseReader = tvChooseReader;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReaderSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attach, the returned root sits in no view hierarchy until the caller
    // adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReaderSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the layout root as the return value. When attaching, parent must be non-null and
    // receives the view before bind runs.
    View root = inflater.inflate(R.layout.fragment_reader_settings, parent, false);
    if (attachToParent) {
      // The view is added with the layout params the inflate call above built from parent, because
      // parent was passed there even though attach was false.
      parent.addView(root);
    }
    // bind runs after the add, so when attaching, a failed lookup throws but still leaves the
    // inflated view inside parent.
    return bind(root);
  }

  /**
   * Checks ids in declaration order and reports only the first missing one.
   */
  @NonNull
  public static FragmentReaderSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id set, so the error below can name it.
    int id;
    missingId: {
      id = R.id.btn_bbpos;
      // The result is cast to the variable's type, so a view with this id but another class throws
      // ClassCastException instead of reaching the missing-id error.
      MaterialButton btnBbpos = ViewBindings.findChildViewById(rootView, id);
      if (btnBbpos == null) {
        break missingId;
      }

      id = R.id.btn_bluetooth;
      MaterialButton btnBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (btnBluetooth == null) {
        break missingId;
      }

      id = R.id.btn_pax;
      MaterialButton btnPax = ViewBindings.findChildViewById(rootView, id);
      if (btnPax == null) {
        break missingId;
      }

      id = R.id.btn_usb;
      MaterialButton btnUsb = ViewBindings.findChildViewById(rootView, id);
      if (btnUsb == null) {
        break missingId;
      }

      id = R.id.btn_wifi;
      MaterialButton btnWifi = ViewBindings.findChildViewById(rootView, id);
      if (btnWifi == null) {
        break missingId;
      }

      id = R.id.rv_readers;
      RecyclerView rvReaders = ViewBindings.findChildViewById(rootView, id);
      if (rvReaders == null) {
        break missingId;
      }

      id = R.id.swipe;
      SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) {
        break missingId;
      }

      id = R.id.tg_type;
      MaterialButtonToggleGroup tgType = ViewBindings.findChildViewById(rootView, id);
      if (tgType == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_add;
      TextView tvAdd = ViewBindings.findChildViewById(rootView, id);
      if (tvAdd == null) {
        break missingId;
      }

      id = R.id.tv_choose_reader;
      TextView tvChooseReader = ViewBindings.findChildViewById(rootView, id);
      if (tvChooseReader == null) {
        break missingId;
      }

      // rootView must be a LinearLayout. Any other root type fails here with ClassCastException,
      // after all lookups succeed.
      return new FragmentReaderSettingsBinding((LinearLayout) rootView, btnBbpos, btnBluetooth,
          btnPax, btnUsb, btnWifi, rvReaders, swipe, tgType, toolbar, tvAdd, tvChooseReader);
    }
    // getResourceName returns the package:type/entry form, so a missing tv_add is reported with a
    // name ending in :id/tv_add.
    String missingId = rootView.getResources().getResourceName(id);
    // No binding is built when a lookup fails, and the views found before the missing one are
    // discarded.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the popup_devices layout, giving typed access to a toolbar, a printer list, an add button,
 * two search and toolbar containers and two text views. inflate loads the layout and passes its
 * root to bind, which looks up seven children by id in a fixed order. The first absent child ends
 * bind with a NullPointerException carrying its resource name; otherwise the root is cast to
 * LinearLayout and every found view is stored in final fields.
 */
package com.selvoza.androidapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvoza.androidapp.R;

public final class PopupDevicesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnAddPrinter;

  @NonNull
  public final LinearLayout llSearch;

  @NonNull
  public final LinearLayout llToolbar;

  @NonNull
  public final ListView lvPrinters;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvDone;

  @NonNull
  public final TextView tvTest;

  /**
   * Private so that construction goes only through bind, which guarantees each of the seven
   * children is non-null.
   */
  private PopupDevicesBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnAddPrinter,
      @NonNull LinearLayout llSearch, @NonNull LinearLayout llToolbar,
      @NonNull ListView lvPrinters, @NonNull Toolbar toolbar, @NonNull TextView tvDone,
      @NonNull TextView tvTest) {
    this.rootView = rootView;
    this.btnAddPrinter = btnAddPrinter;
    this.llSearch = llSearch;
    this.llToolbar = llToolbar;
    this.lvPrinters = lvPrinters;
    this.toolbar = toolbar;
    this.tvDone = tvDone;
    this.tvTest = tvTest;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the returned view is the popup's own root; when
    // attachToParent is true it is then added to parent, which must not be null.
    View root = inflater.inflate(R.layout.popup_devices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupDevicesBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets any failed lookup jump straight past the return to the error lines,
    // with id still holding the id that failed.
    missingId: {
      id = R.id.btn_add_printer;
      ImageView btnAddPrinter = ViewBindings.findChildViewById(rootView, id);
      if (btnAddPrinter == null) {
        break missingId;
      }

      id = R.id.ll_search;
      LinearLayout llSearch = ViewBindings.findChildViewById(rootView, id);
      if (llSearch == null) {
        break missingId;
      }

      id = R.id.ll_toolbar;
      LinearLayout llToolbar = ViewBindings.findChildViewById(rootView, id);
      if (llToolbar == null) {
        break missingId;
      }

      id = R.id.lv_printers;
      ListView lvPrinters = ViewBindings.findChildViewById(rootView, id);
      if (lvPrinters == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // This lookup is typed to the AndroidX Toolbar, so a view with this id of another toolbar
      // class fails with ClassCastException.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_done;
      TextView tvDone = ViewBindings.findChildViewById(rootView, id);
      if (tvDone == null) {
        break missingId;
      }

      id = R.id.tv_test;
      TextView tvTest = ViewBindings.findChildViewById(rootView, id);
      if (tvTest == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed, independent of whether the
      // children were found.
      return new PopupDevicesBinding((LinearLayout) rootView, btnAddPrinter, llSearch, llToolbar,
          lvPrinters, toolbar, tvDone, tvTest);
    }
    // Example: if lv_printers is absent, the three earlier lookups pass, id stays
    // R.id.lv_printers, and the message ends with a name such as package:id/lv_printers.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

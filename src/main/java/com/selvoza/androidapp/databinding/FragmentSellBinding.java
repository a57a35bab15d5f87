/*
 * Gives typed access to the views of the fragment_sell layout: two container layouts, a
 * FrameLayout and a WebView under a ConstraintLayout root, plus the order_items and process_orders
 * includes wrapped in their own bindings. inflate creates the tree and passes its root to bind,
 * which resolves each child in a fixed order and throws a NullPointerException naming the first
 * one missing.
 */
package com.selvoza.androidapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvoza.androidapp.R;

public final class FragmentSellBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clWv;

  @NonNull
  public final LinearLayout llPos;

  /**
   * Held as a binding rather than a view, so the included layout's inner views are reached through
   * this object.
   */
  @NonNull
  public final OrderItemsBinding orderItems;

  @NonNull
  public final ProcessOrdersBinding processOrders;

  @NonNull
  public final FrameLayout vLoading;

  @NonNull
  public final WebView wv;

  private FragmentSellBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clWv, @NonNull LinearLayout llPos,
      @NonNull OrderItemsBinding orderItems, @NonNull ProcessOrdersBinding processOrders,
      @NonNull FrameLayout vLoading, @NonNull WebView wv) {
    this.rootView = rootView;
    this.clWv = clWv;
    this.llPos = llPos;
    this.orderItems = orderItems;
    this.processOrders = processOrders;
    this.vLoading = vLoading;
    this.wv = wv;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the call returns the new root, not parent. parent is passed only so
    // the inflater can give the root matching layout params; attaching, if requested, happens next
    // and then needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_sell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSellBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first, so a missing view can be named in the exception.
    int id;
    // Lookups run in the listed order and the first null one ends the block. If several views are
    // missing, only the earliest in that order, starting with cl_wv, is named.
    missingId: {
      id = R.id.cl_wv;
      ConstraintLayout clWv = ViewBindings.findChildViewById(rootView, id);
      if (clWv == null) {
        break missingId;
      }

      id = R.id.ll_pos;
      LinearLayout llPos = ViewBindings.findChildViewById(rootView, id);
      if (llPos == null) {
        break missingId;
      }

      id = R.id.order_items;
      View orderItems = ViewBindings.findChildViewById(rootView, id);
      if (orderItems == null) {
        break missingId;
      }
      // The include must pass its null check first; the nested bind then wraps that subtree.
      OrderItemsBinding binding_orderItems = OrderItemsBinding.bind(orderItems);

      id = R.id.process_orders;
      View processOrders = ViewBindings.findChildViewById(rootView, id);
      if (processOrders == null) {
        break missingId;
      }
      ProcessOrdersBinding binding_processOrders = ProcessOrdersBinding.bind(processOrders);

      id = R.id.v_loading;
      FrameLayout vLoading = ViewBindings.findChildViewById(rootView, id);
      if (vLoading == null) {
        break missingId;
      }

      id = R.id.wv;
      WebView wv = ViewBindings.findChildViewById(rootView, id);
      if (wv == null) {
        break missingId;
      }

      // A root that has every ID but is not a ConstraintLayout fails here with ClassCastException.
      return new FragmentSellBinding((ConstraintLayout) rootView, clWv, llPos, binding_orderItems,
          binding_processOrders, vLoading, wv);
    }
    // For example, a missing wv yields "com.selvoza.androidapp:id/wv".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

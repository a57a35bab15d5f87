/*
 * Wraps the order_items layout, exposing its twelve child views (two buttons, two images, table
 * rows, a table and text views) as typed final fields. inflate loads the layout, optionally adds
 * it to a parent, and always finishes by calling bind on the root. bind looks up every child by id
 * in a fixed order, stops at the first one absent and reports it by resource name; otherwise it
 * casts the root to LinearLayout and builds the binding. Because the constructor is private, every
 * instance comes from bind and holds only non-null views.
 */
package com.selvoza.androidapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvoza.androidapp.R;

public final class OrderItemsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCard;

  @NonNull
  public final Button btnCash;

  @NonNull
  public final ImageView ivReset;

  @NonNull
  public final ImageView ivTotalInfo;

  @NonNull
  public final TableRow tblFees;

  @NonNull
  public final TableRow tblTaxes;

  @NonNull
  public final TableLayout tl;

  @NonNull
  public final TextView tvFees;

  @NonNull
  public final TextView tvSubtotal;

  @NonNull
  public final TextView tvSubtotalValue;

  @NonNull
  public final TextView tvSummaryOrderTotal;

  @NonNull
  public final TextView tvTaxes;

  /**
   * Reached only from bind after each of the twelve lookups has succeeded, so no argument is null
   * here.
   */
  private OrderItemsBinding(@NonNull LinearLayout rootView, @NonNull Button btnCard,
      @NonNull Button btnCash, @NonNull ImageView ivReset, @NonNull ImageView ivTotalInfo,
      @NonNull TableRow tblFees, @NonNull TableRow tblTaxes, @NonNull TableLayout tl,
      @NonNull TextView tvFees, @NonNull TextView tvSubtotal, @NonNull TextView tvSubtotalValue,
      @NonNull TextView tvSummaryOrderTotal, @NonNull TextView tvTaxes) {
    this.rootView = rootView;
    this.btnCard = btnCard;
    this.btnCash = btnCash;
    this.ivReset = ivReset;
    this.ivTotalInfo = ivTotalInfo;
    this.tblFees = tblFees;
    this.tblTaxes = tblTaxes;
    this.tl = tl;
    this.tvFees = tvFees;
    this.tvSubtotal = tvSubtotal;
    this.tvSubtotalValue = tvSubtotalValue;
    this.tvSummaryOrderTotal = tvSummaryOrderTotal;
    this.tvTaxes = tvTaxes;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OrderItemsBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with a null parent and no attachment; the root is returned detached
    // and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderItemsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the call returns the layout root itself; attaching is
    // decided by attachToParent below, which requires a non-null parent when true.
    View root = inflater.inflate(R.layout.order_items, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderItemsBinding bind(@NonNull View rootView) {
    int id;
    // Each block sets id, searches the root's children for it and breaks out of the labelled block
    // on null, which skips the return and falls through to the error path with id still naming the
    // failed lookup.
    missingId: {
      id = R.id.btn_card;
      Button btnCard = ViewBindings.findChildViewById(rootView, id);
      if (btnCard == null) {
        break missingId;
      }

      id = R.id.btn_cash;
      Button btnCash = ViewBindings.findChildViewById(rootView, id);
      if (btnCash == null) {
        break missingId;
      }

      id = R.id.iv_reset;
      ImageView ivReset = ViewBindings.findChildViewById(rootView, id);
      if (ivReset == null) {
        break missingId;
      }

      id = R.id.iv_total_info;
      ImageView ivTotalInfo = ViewBindings.findChildViewById(rootView, id);
      if (ivTotalInfo == null) {
        break missingId;
      }

      // The tbl_fees and tbl_taxes lookups expect TableRow views; a view with one of these ids but
      // another type fails at runtime with a ClassCastException instead of reaching the null
      // check.
      id = R.id.tbl_fees;
      TableRow tblFees = ViewBindings.findChildViewById(rootView, id);
      if (tblFees == null) {
        break missingId;
      }

      id = R.id.tbl_taxes;
      TableRow tblTaxes = ViewBindings.findChildViewById(rootView, id);
      if (tblTaxes == null) {
        break missingId;
      }

      id = R.id.tl;
      TableLayout tl = ViewBindings.findChildViewById(rootView, id);
      if (tl == null) {
        break missingId;
      }

      id = R.id.tv_fees;
      TextView tvFees = ViewBindings.findChildViewById(rootView, id);
      if (tvFees == null) {
        break missingId;
      }

      id = R.id.tv_subtotal;
      TextView tvSubtotal = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtotal == null) {
        break missingId;
      }

      id = R.id.tv_subtotal_value;
      TextView tvSubtotalValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtotalValue == null) {
        break missingId;
      }

      id = R.id.tv_summary_order_total;
      TextView tvSummaryOrderTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvSummaryOrderTotal == null) {
        break missingId;
      }

      id = R.id.tv_taxes;
      TextView tvTaxes = ViewBindings.findChildViewById(rootView, id);
      if (tvTaxes == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so the layout root must be that type; only the root is
      // cast, the children were already typed by the lookups above.
      return new OrderItemsBinding((LinearLayout) rootView, btnCard, btnCash, ivReset, ivTotalInfo,
          tblFees, tblTaxes, tl, tvFees, tvSubtotal, tvSubtotalValue, tvSummaryOrderTotal, tvTaxes);
    }
    // Example: if tv_subtotal is absent, the first eight lookups succeed, id is left as
    // R.id.tv_subtotal, and the message becomes the prefix followed by its full name such as
    // package:id/tv_subtotal.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

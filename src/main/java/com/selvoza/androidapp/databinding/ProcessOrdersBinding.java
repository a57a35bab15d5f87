/*
 * Gives typed, final references to the views of the process_orders layout, so callers do not have
 * to look each one up again. The two inflate overloads build the layout, attach it to a parent if
 * asked, and pass its root to bind. bind finds each required child by resource ID in a fixed
 * order. It stops at the first child that is missing and throws a NullPointerException that names
 * that ID. Every field is set once in the private constructor, so a binding is fully populated or
 * never created.
 */
package com.selvoza.androidapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvoza.androidapp.R;

/**
 * Instances come only from bind, directly or through inflate, because the constructor is private;
 * there is no way to rebind an existing instance.
 */
public final class ProcessOrdersBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; bind casts the view it is given to LinearLayout, so
   * the layout's root must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btn0;

  @NonNull
  public final Button btn00;

  /**
   * Looked up by the resource ID btn_1, not btn1, unlike btn1b just below, which uses its own
   * spelling.
   */
  @NonNull
  public final Button btn1;

  /**
   * Looked up by the resource ID btn_10.
   */
  @NonNull
  public final Button btn10;

  /**
   * Looked up by the resource ID btn1b, with no underscore, unlike btn_1 and btn_10.
   */
  @NonNull
  public final Button btn1b;

  @NonNull
  public final Button btn2;

  /**
   * Looked up by the resource ID btn_20.
   */
  @NonNull
  public final Button btn20;

  @NonNull
  public final Button btn3;

  @NonNull
  public final Button btn4;

  /**
   * Looked up by the resource ID btn_5, while btn5b uses btn5b; renaming either ID in the layout
   * requires changing bind.
   */
  @NonNull
  public final Button btn5;

  /**
   * Looked up by the resource ID btn_50.
   */
  @NonNull
  public final Button btn50;

  @NonNull
  public final Button btn5b;

  @NonNull
  public final Button btn6;

  @NonNull
  public final Button btn7;

  @NonNull
  public final Button btn8;

  @NonNull
  public final Button btn9;

  @NonNull
  public final Button btnBackspace;

  @NonNull
  public final Button btnClear;

  /**
   * Looked up by the resource ID btn_keypad, mapped from snake case to camel case like the other
   * underscored IDs.
   */
  @NonNull
  public final Button btnKeypad;

  @NonNull
  public final Button btnProcessOrder;

  @NonNull
  public final Button btnReturn;

  @NonNull
  public final Button btnTotal;

  @NonNull
  public final Button buttonClearKeypad;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final LinearLayout llDollarBtns;

  @NonNull
  public final LinearLayout llKeypads;

  @NonNull
  public final TableRow trChange;

  @NonNull
  public final TableRow trFees2;

  @NonNull
  public final TableRow trTaxes2;

  @NonNull
  public final TextView tvActionChange;

  @NonNull
  public final TextView tvActionOrderTotal;

  @NonNull
  public final TextView tvCashAmount;

  @NonNull
  public final TextView tvFees2;

  @NonNull
  public final TextView tvPayments;

  @NonNull
  public final TextView tvPaymentsAmount;

  @NonNull
  public final TextView tvTaxes2;

  /**
   * Stores the references without checking them; the non-null guarantee comes from bind, which
   * calls this only after every lookup has succeeded.
   */
  private ProcessOrdersBinding(@NonNull LinearLayout rootView, @NonNull Button btn0,
      @NonNull Button btn00, @NonNull Button btn1, @NonNull Button btn10, @NonNull Button btn1b,
      @NonNull Button btn2, @NonNull Button btn20, @NonNull Button btn3, @NonNull Button btn4,
      @NonNull Button btn5, @NonNull Button btn50, @NonNull Button btn5b, @NonNull Button btn6,
      @NonNull Button btn7, @NonNull Button btn8, @NonNull Button btn9, @NonNull Button btnBackspace,
      @NonNull Button btnClear, @NonNull Button btnKeypad, @NonNull Button btnProcessOrder,
      @NonNull Button btnReturn, @NonNull Button btnTotal, @NonNull Button buttonClearKeypad,
      @NonNull ImageView ivClose, @NonNull LinearLayout llDollarBtns, @NonNull LinearLayout llKeypads,
      @NonNull TableRow trChange, @NonNull TableRow trFees2, @NonNull TableRow trTaxes2,
      @NonNull TextView tvActionChange, @NonNull TextView tvActionOrderTotal,
      @NonNull TextView tvCashAmount, @NonNull TextView tvFees2, @NonNull TextView tvPayments,
      @NonNull TextView tvPaymentsAmount, @NonNull TextView tvTaxes2) {
    this.rootView = rootView;
    this.btn0 = btn0;
    this.btn00 = btn00;
    this.btn1 = btn1;
    this.btn10 = btn10;
    this.btn1b = btn1b;
    this.btn2 = btn2;
    this.btn20 = btn20;
    this.btn3 = btn3;
    this.btn4 = btn4;
    this.btn5 = btn5;
    this.btn50 = btn50;
    this.btn5b = btn5b;
    this.btn6 = btn6;
    this.btn7 = btn7;
    this.btn8 = btn8;
    this.btn9 = btn9;
    this.btnBackspace = btnBackspace;
    this.btnClear = btnClear;
    this.btnKeypad = btnKeypad;
    this.btnProcessOrder = btnProcessOrder;
    this.btnReturn = btnReturn;
    this.btnTotal = btnTotal;
    this.buttonClearKeypad = buttonClearKeypad;
    this.ivClose = ivClose;
    this.llDollarBtns = llDollarBtns;
    this.llKeypads = llKeypads;
    this.trChange = trChange;
    this.trFees2 = trFees2;
    this.trTaxes2 = trTaxes2;
    this.tvActionChange = tvActionChange;
    this.tvActionOrderTotal = tvActionOrderTotal;
    this.tvCashAmount = tvCashAmount;
    this.tvFees2 = tvFees2;
    this.tvPayments = tvPayments;
    this.tvPaymentsAmount = tvPaymentsAmount;
    this.tvTaxes2 = tvTaxes2;
  }

  /**
   * Satisfies ViewBinding with the narrower LinearLayout return type, so callers get the concrete
   * root without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so layout parameters declared on the layout's root element are not
   * applied against any container.
   */
  @NonNull
  public static ProcessOrdersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProcessOrdersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and attaches manually afterwards; attaching during
    // inflation would make the call return the parent rather than the layout root, and bind needs
    // the layout root.
    View root = inflater.inflate(R.layout.process_orders, parent, false);
    // If attachToParent is true while parent is null, this throws a NullPointerException; with
    // false, a parent is still used only to create the root's layout parameters.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up every required child under rootView and returns a binding only if all are found; any
   * missing one throws instead of leaving a null field.
   */
  @NonNull
  public static ProcessOrdersBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step writes the ID it is about to try into id before the lookup. A break therefore
    // leaves the failing ID behind for the error message after the block.
    missingId: {
      id = R.id.btn0;
      // The lookup searches the views below rootView, not rootView itself, and uses the declared
      // local type to fix the result type.
      Button btn0 = ViewBindings.findChildViewById(rootView, id);
      if (btn0 == null) {
        break missingId;
      }

      id = R.id.btn00;
      Button btn00 = ViewBindings.findChildViewById(rootView, id);
      if (btn00 == null) {
        break missingId;
      }

      // Missing views are reported in this lookup order, so if both btn_1 and tv_taxes2 are
      // absent, only btn_1 is named.
      id = R.id.btn_1;
      Button btn1 = ViewBindings.findChildViewById(rootView, id);
      if (btn1 == null) {
        break missingId;
      }

      id = R.id.btn_10;
      Button btn10 = ViewBindings.findChildViewById(rootView, id);
      if (btn10 == null) {
        break missingId;
      }

      id = R.id.btn1b;
      Button btn1b = ViewBindings.findChildViewById(rootView, id);
      if (btn1b == null) {
        break missingId;
      }

      id = R.id.btn2;
      Button btn2 = ViewBindings.findChildViewById(rootView, id);
      if (btn2 == null) {
        break missingId;
      }

      id = R.id.btn_20;
      Button btn20 = ViewBindings.findChildViewById(rootView, id);
      if (btn20 == null) {
        break missingId;
      }

      id = R.id.btn3;
      Button btn3 = ViewBindings.findChildViewById(rootView, id);
      if (btn3 == null) {
        break missingId;
      }

      id = R.id.btn4;
      Button btn4 = ViewBindings.findChildViewById(rootView, id);
      if (btn4 == null) {
        break missingId;
      }

      id = R.id.btn_5;
      Button btn5 = ViewBindings.findChildViewById(rootView, id);
      if (btn5 == null) {
        break missingId;
      }

      id = R.id.btn_50;
      Button btn50 = ViewBindings.findChildViewById(rootView, id);
      if (btn50 == null) {
        break missingId;
      }

      id = R.id.btn5b;
      Button btn5b = ViewBindings.findChildViewById(rootView, id);
      if (btn5b == null) {
        break missingId;
      }

      id = R.id.btn6;
      Button btn6 = ViewBindings.findChildViewById(rootView, id);
      if (btn6 == null) {
        break missingId;
      }

      id = R.id.btn7;
      Button btn7 = ViewBindings.findChildViewById(rootView, id);
      if (btn7 == null) {
        break missingId;
      }

      id = R.id.btn8;
      Button btn8 = ViewBindings.findChildViewById(rootView, id);
      if (btn8 == null) {
        break missingId;
      }

      id = R.id.btn9;
      Button btn9 = ViewBindings.findChildViewById(rootView, id);
      if (btn9 == null) {
        break missingId;
      }

      id = R.id.btnBackspace;
      Button btnBackspace = ViewBindings.findChildViewById(rootView, id);
      if (btnBackspace == null) {
        break missingId;
      }

      id = R.id.btnClear;
      Button btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btn_keypad;
      Button btnKeypad = ViewBindings.findChildViewById(rootView, id);
      if (btnKeypad == null) {
        break missingId;
      }

      id = R.id.btn_process_order;
      Button btnProcessOrder = ViewBindings.findChildViewById(rootView, id);
      if (btnProcessOrder == null) {
        break missingId;
      }

      id = R.id.btnReturn;
      Button btnReturn = ViewBindings.findChildViewById(rootView, id);
      if (btnReturn == null) {
        break missingId;
      }

      id = R.id.btn_total;
      Button btnTotal = ViewBindings.findChildViewById(rootView, id);
      if (btnTotal == null) {
        break missingId;
      }

      id = R.id.buttonClearKeypad;
      Button buttonClearKeypad = ViewBindings.findChildViewById(rootView, id);
      if (buttonClearKeypad == null) {
        break missingId;
      }

      // An ImageView, not a Button. The lookup's result type comes from the local variable, so a
      // view of another type under this ID would fail when assigned.
      id = R.id.iv_close;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      // Containers are bound like the leaf views; rows and text fields follow in the same
      // check-then-break pattern.
      id = R.id.ll_dollar_btns;
      LinearLayout llDollarBtns = ViewBindings.findChildViewById(rootView, id);
      if (llDollarBtns == null) {
        break missingId;
      }

      id = R.id.ll_keypads;
      LinearLayout llKeypads = ViewBindings.findChildViewById(rootView, id);
      if (llKeypads == null) {
        break missingId;
      }

      id = R.id.tr_change;
      TableRow trChange = ViewBindings.findChildViewById(rootView, id);
      if (trChange == null) {
        break missingId;
      }

      id = R.id.tr_fees2;
      TableRow trFees2 = ViewBindings.findChildViewById(rootView, id);
      if (trFees2 == null) {
        break missingId;
      }

      id = R.id.tr_taxes2;
      TableRow trTaxes2 = ViewBindings.findChildViewById(rootView, id);
      if (trTaxes2 == null) {
        break missingId;
      }

      id = R.id.tv_action_change;
      TextView tvActionChange = ViewBindings.findChildViewById(rootView, id);
      if (tvActionChange == null) {
        break missingId;
      }

      id = R.id.tv_action_order_total;
      TextView tvActionOrderTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvActionOrderTotal == null) {
        break missingId;
      }

      id = R.id.tv_cash_amount;
      TextView tvCashAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvCashAmount == null) {
        break missingId;
      }

      id = R.id.tv_fees2;
      TextView tvFees2 = ViewBindings.findChildViewById(rootView, id);
      if (tvFees2 == null) {
        break missingId;
      }

      id = R.id.tv_payments;
      TextView tvPayments = ViewBindings.findChildViewById(rootView, id);
      if (tvPayments == null) {
        break missingId;
      }

      id = R.id.tv_payments_amount;
      TextView tvPaymentsAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvPaymentsAmount == null) {
        break missingId;
      }

      // Last check; passing it means all required children exist, and control reaches the
      // constructor call.
      id = R.id.tv_taxes2;
      TextView tvTaxes2 = ViewBindings.findChildViewById(rootView, id);
      if (tvTaxes2 == null) {
        break missingId;
      }

      // The cast happens only after all lookups succeed; if the layout's root were not a
      // LinearLayout, this would throw a ClassCastException, not the missing-view error.
      return new ProcessOrdersBinding((LinearLayout) rootView, btn0, btn00, btn1, btn10, btn1b,
          btn2, btn20, btn3, btn4, btn5, btn50, btn5b, btn6, btn7, btn8, btn9, btnBackspace,
          btnClear, btnKeypad, btnProcessOrder, btnReturn, btnTotal, buttonClearKeypad, ivClose,
          llDollarBtns, llKeypads, trChange, trFees2, trTaxes2, tvActionChange, tvActionOrderTotal,
          tvCashAmount, tvFees2, tvPayments, tvPaymentsAmount, tvTaxes2);
    }
    // Reached only through a break. getResourceName returns the full package:type/entry form, so a
    // missing tv_taxes2 is reported as "package:id/tv_taxes2" rather than as a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception type is NullPointerException, so callers that catch missing-view failures must
    // catch that type, not a resource exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

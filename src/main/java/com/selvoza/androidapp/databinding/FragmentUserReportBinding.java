/*
 * Binds the views of the fragment_user_report layout, whose root is a ConstraintLayout. inflate
 * builds the tree and hands its root to bind. bind finds fourteen views by id, plus one view,
 * header, which it wraps in an ItemHeaderBinding. All of them are stored in final fields, through
 * which callers reach the date and time inputs, the two tables and the sales text views. If a
 * required view is absent, bind throws with that view's resource name, so no field is ever null.
 */
package com.selvoza.androidapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.selvoza.androidapp.R;

public final class FragmentUserReportBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextInputEditText edtEndDate;

  @NonNull
  public final TextInputEditText edtEndTime;

  @NonNull
  public final TextInputEditText edtStartDate;

  @NonNull
  public final TextInputEditText edtStartTime;

  /**
   * Unlike the other fields, this is a nested binding built from the view found under R.id.header,
   * so that part of the screen is reached through the fields of header.
   */
  @NonNull
  public final ItemHeaderBinding header;

  /**
   * tblReport and tblTicket are stored as found, and no rows are added here; any rows come from
   * the layout or from the caller.
   */
  @NonNull
  public final TableLayout tblReport;

  @NonNull
  public final TableLayout tblTicket;

  @NonNull
  public final TextView tvProductCashSales;

  @NonNull
  public final TextView tvProductCreditSales;

  @NonNull
  public final TextView tvProductTotalSales;

  @NonNull
  public final TextView tvTicketCashSales;

  @NonNull
  public final TextView tvTicketCreditSales;

  @NonNull
  public final TextView tvTicketTotalSales;

  @NonNull
  public final TextView tvTotalSales;

  @NonNull
  public final TextView tvUser;

  /**
   * Private, so every instance comes from bind with all fields, including the nested header
   * binding, already checked as non-null.
   */
  private FragmentUserReportBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputEditText edtEndDate, @NonNull TextInputEditText edtEndTime,
      @NonNull TextInputEditText edtStartDate, @NonNull TextInputEditText edtStartTime,
      @NonNull ItemHeaderBinding header, @NonNull TableLayout tblReport,
      @NonNull TableLayout tblTicket, @NonNull TextView tvProductCashSales,
      @NonNull TextView tvProductCreditSales, @NonNull TextView tvProductTotalSales,
      @NonNull TextView tvTicketCashSales, @NonNull TextView tvTicketCreditSales,
      @NonNull TextView tvTicketTotalSales, @NonNull TextView tvTotalSales,
      @NonNull TextView tvUser) {
    this.rootView = rootView;
    this.edtEndDate = edtEndDate;
    this.edtEndTime = edtEndTime;
    this.edtStartDate = edtStartDate;
    this.edtStartTime = edtStartTime;
    this.header = header;
    this.tblReport = tblReport;
    this.tblTicket = tblTicket;
    this.tvProductCashSales = tvProductCashSales;
    this.tvProductCreditSales = tvProductCreditSales;
    this.tvProductTotalSales = tvProductTotalSales;
    this.tvTicketCashSales = tvTicketCashSales;
    this.tvTicketCreditSales = tvTicketCreditSales;
    this.tvTicketTotalSales = tvTicketTotalSales;
    this.tvTotalSales = tvTotalSales;
    this.tvUser = tvUser;
  }

  /**
   * Typed as ConstraintLayout to match the cast in bind, so callers get the concrete root type
   * without casting it themselves.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUserReportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUserReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the new root rather than parent, while parent
    // still gives the root matching layout params. Attaching, when requested, is done on the next
    // lines.
    View root = inflater.inflate(R.layout.fragment_user_report, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUserReportBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id set, so the error below can name it.
    int id;
    // Fifteen ids are checked in the order written through ViewBindings.findChildViewById, which
    // searches beneath rootView. The first id that is missing is the one the exception names.
    missingId: {
      id = R.id.edt_end_date;
      TextInputEditText edtEndDate = ViewBindings.findChildViewById(rootView, id);
      if (edtEndDate == null) {
        break missingId;
      }

      id = R.id.edt_end_time;
      TextInputEditText edtEndTime = ViewBindings.findChildViewById(rootView, id);
      if (edtEndTime == null) {
        break missingId;
      }

      id = R.id.edt_start_date;
      TextInputEditText edtStartDate = ViewBindings.findChildViewById(rootView, id);
      if (edtStartDate == null) {
        break missingId;
      }

      id = R.id.edt_start_time;
      TextInputEditText edtStartTime = ViewBindings.findChildViewById(rootView, id);
      if (edtStartTime == null) {
        break missingId;
      }

      id = R.id.header;
      // header is fetched as a plain View because it is handed straight to ItemHeaderBinding.bind
      // instead of being stored.
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // Runs before the remaining lookups. Any exception thrown inside ItemHeaderBinding.bind
      // therefore propagates as is, not through the missing-id message below, and the views after
      // it are never checked.
      ItemHeaderBinding binding_header = ItemHeaderBinding.bind(header);

      id = R.id.tbl_report;
      TableLayout tblReport = ViewBindings.findChildViewById(rootView, id);
      if (tblReport == null) {
        break missingId;
      }

      id = R.id.tbl_ticket;
      TableLayout tblTicket = ViewBindings.findChildViewById(rootView, id);
      if (tblTicket == null) {
        break missingId;
      }

      id = R.id.tv_product_cash_sales;
      TextView tvProductCashSales = ViewBindings.findChildViewById(rootView, id);
      if (tvProductCashSales == null) {
        break missingId;
      }

      id = R.id.tv_product_credit_sales;
      TextView tvProductCreditSales = ViewBindings.findChildViewById(rootView, id);
      if (tvProductCreditSales == null) {
        break missingId;
      }

      id = R.id.tv_product_total_sales;
      TextView tvProductTotalSales = ViewBindings.findChildViewById(rootView, id);
      if (tvProductTotalSales == null) {
        break missingId;
      }

      id = R.id.tv_ticket_cash_sales;
      TextView tvTicketCashSales = ViewBindings.findChildViewById(rootView, id);
      if (tvTicketCashSales == null) {
        break missingId;
      }

      id = R.id.tv_ticket_credit_sales;
      TextView tvTicketCreditSales = ViewBindings.findChildViewById(rootView, id);
      if (tvTicketCreditSales == null) {
        break missingId;
      }

      id = R.id.tv_ticket_total_sales;
      TextView tvTicketTotalSales = ViewBindings.findChildViewById(rootView, id);
      if (tvTicketTotalSales == null) {
        break missingId;
      }

      // tvTotalSales is separate from the product and ticket totals above; this class does not
      // compute or link any of these values.
      id = R.id.tv_total_sales;
      TextView tvTotalSales = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalSales == null) {
        break missingId;
      }

      id = R.id.tv_user;
      TextView tvUser = ViewBindings.findChildViewById(rootView, id);
      if (tvUser == null) {
        break missingId;
      }

      // The cast requires rootView to be a ConstraintLayout. The nested binding is passed where
      // the other arguments are raw views.
      return new FragmentUserReportBinding((ConstraintLayout) rootView, edtEndDate, edtEndTime,
          edtStartDate, edtStartTime, binding_header, tblReport, tblTicket, tvProductCashSales,
          tvProductCreditSales, tvProductTotalSales, tvTicketCashSales, tvTicketCreditSales,
          tvTicketTotalSales, tvTotalSales, tvUser);
    }
    // Reached only through a break, so id is the failing id. For example, a layout that has every
    // view except tv_user gives a message ending in id/tv_user.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

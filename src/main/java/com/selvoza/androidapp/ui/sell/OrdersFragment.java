/*
 * Shows the seller's orders from OrdersController, lets the user search them, and opens a receipt
 * dialog for a chosen order with print, email and text actions. The fragment observes the
 * controller's state: LOADING shows the spinner, COMPLETE builds the list and search box, UPDATED
 * builds the receipt dialog from controller.order and controller.orderDetails, and ERROR toasts
 * controller.error. A row click stores the order on the controller and posts UPDATE, so
 * orderDetails must be filled before UPDATED is published. Printing goes to a Star printer on a
 * worker thread when isStarConnected is set, and otherwise to the Boca printer.
 */
package com.selvoza.androidapp.ui.sell;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.controllers.OrdersController;
import com.selvoza.androidapp.models.Order;
import com.selvoza.androidapp.models.POSOrder;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.shared.starmicronics.Communication;
import com.selvoza.androidapp.utils.BocaUtil;
import com.selvoza.androidapp.utils.StarUtil;
import com.starmicronics.stario.StarIOPortException;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OrdersFragment extends Fragment implements SendReceiptDialogFragment.SendReceiptDialogListener {
    private OrdersController _controller = Controller.get(OrdersController.class);
    /**
     * Locale.US keeps the AM/PM marker in English whatever the device language is; the pattern
     * ends with a space, which shows up after the time in the "Purchased" line.
     */
    private SimpleDateFormat _dateFormat = new SimpleDateFormat("MM/dd/yyyy, h:mm a ", Locale.US);
    private Application _app = Application.getInstance();

    private static final String SEND_VIA_EMAIL = "email";
    private static final String SEND_VIA_TEXT = "text";
    /**
     * Fee and tax sums are shown with two decimals, so a sum of 3.5 prints as "3.50".
     */
    private static final DecimalFormat _df = new DecimalFormat("0.00");

    /**
     * Completion callback for Star sends; _showToast posts to the UI thread and also hides the
     * spinner, so it can be called from whatever thread invokes this callback.
     */
    private final Communication.SendCallback mCallback = result -> {
        Log.d("PrintCallback", Communication.getCommunicationResultMessage(result));

        if (result.getResult() == Communication.Result.Success) {
            _showToast("Printing Complete");
        }
    };


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view;

        view = inflater.inflate(R.layout.fragment_orders, container, false);

        // Bound to the view lifecycle owner, so the observer stops when the view is destroyed and
        // never touches a dead layout.
        _controller.getState().observe(getViewLifecycleOwner(), state -> {
            switch (state) {
                case LOADING:
                    _loading(view, _controller);
                    break;
                case COMPLETE:
                    _complete(view, _controller);
                    break;
                case UPDATED:
                    _updated(view, _controller);
                    break;
                case ERROR:
                    // Hidden here because _error only shows the toast and would leave the spinner
                    // up.
                    view.findViewById(R.id.fl_loading).setVisibility(View.GONE);
                    _error(_controller);
                    break;
            }
        });

        // Posted after the observer is attached; the observer reacts to each state the controller
        // then publishes.
        _controller.add(Controller.ViewEvent.LOAD);

        return view;
    }

    private void _loading(View view, OrdersController controller) {
        FrameLayout fl_loading = view.findViewById(R.id.fl_loading);

        fl_loading.setVisibility(View.VISIBLE);
    }

    private void _error(OrdersController controller) {
        Toast.makeText(getContext(), controller.error, Toast.LENGTH_SHORT).show();
    }

    private void _complete(View view, OrdersController controller) {
        EditText edt_search;
        ListView lv_order_list;
        TextView tv_no_orders;

        FrameLayout fl_loading = view.findViewById(R.id.fl_loading);
        fl_loading.setVisibility(View.GONE);

        edt_search = view.findViewById(R.id.edt_search);
        lv_order_list = view.findViewById(R.id.lv_order_list);
        tv_no_orders = view.findViewById(R.id.tv_no_orders);

        // An empty order list shows only the "no orders" label, with the search box and the list
        // hidden.
        if (controller.orders.size() < 1) {
            tv_no_orders.setVisibility(View.VISIBLE);
            edt_search.setVisibility(View.GONE);
            lv_order_list.setVisibility(View.GONE);
        } else {
            tv_no_orders.setVisibility(View.GONE);
            edt_search.setVisibility(View.VISIBLE);
            lv_order_list.setVisibility(View.VISIBLE);

            // The adapter wraps controller.orders itself, and that list stays the full unfiltered
            // set the search falls back to.
            OrderAdapter lvAdapter = new OrderAdapter(controller.orders, getContext());
            lv_order_list.setAdapter(lvAdapter);

            lv_order_list.setTextFilterEnabled(true);

            lv_order_list.setOnItemClickListener((parent, view1, position, id) -> {
                // getItemAtPosition goes through OrderAdapter.getItem, so the position maps into
                // the filtered list currently shown and not into the full list.
                controller.order = (Order) parent.getItemAtPosition(position);

                controller.add(Controller.ViewEvent.UPDATE);
            });

            edt_search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //reset Adapter when text is removed or replaced in the search box
                    if (before > 0) {
                        lvAdapter.resetData();
                    }

                    //pass filter to adapter
                    lvAdapter.getFilter().filter(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    private void _updated(View view, OrdersController controller) {
        // A new dialog is built every time the controller reaches UPDATED, filled from the order
        // selected in the list and its fetched details.
        Dialog dialog = new Dialog(getContext());

        dialog.setContentView(R.layout.dialog_order_receipt);

        TextView tv_order_header = dialog.findViewById(R.id.tv_order_header);
        TextView tv_message = dialog.findViewById(R.id.tv_message);
        TextView tv_date = dialog.findViewById(R.id.tv_date);
        Button btn_print_all = dialog.findViewById(R.id.btn_print_all);
        Button btn_print_receipt = dialog.findViewById(R.id.btn_print_receipt);
        Button btn_email = dialog.findViewById(R.id.btn_email);
        Button btn_text = dialog.findViewById(R.id.btn_text);
        Button btn_cancel = dialog.findViewById(R.id.btn_cancel);

        tv_order_header.setText(String.format("Order %s Receipt", controller.order.id));
        // time_t holds seconds; the 1000L long literal makes the millisecond product a long, so
        // large timestamps do not overflow int.
        tv_date.setText(String.format("Purchased %s", _dateFormat.format(new Date(controller.order.time_t * 1000L))));

        ArrayList<POSOrder.Ticket> tickets = controller.orderDetails.tickets;

        ArrayList<POSOrder.OrderItem> order_items = controller.orderDetails.order_items;


        String all_items = "";
        double fees = 0;
        double taxes = 0;

        // Fee and tax rows are summed, not listed, and rows marked private_v are left out of the
        // sums. Every other row becomes one receipt line. Prices are parsed with parseDouble, so
        // total_price_formatted must be a plain decimal such as "1.50", or a NumberFormatException
        // is thrown.
        for (int i = 0; i < order_items.size(); i++) {
            POSOrder.OrderItem orderItem = order_items.get(i);

            if (orderItem.item_type.equals("fee")) {
                if (!orderItem.private_v) {
                    fees = fees + Double.parseDouble(orderItem.total_price_formatted);
                }
            } else if (orderItem.item_type.equals("tax")) {
                if (!orderItem.private_v) {
                    taxes = taxes + Double.parseDouble(orderItem.total_price_formatted);
                }
            } else {
                // %-30s left-aligns the name in 30 columns and %6s right-aligns the price in 6
                // columns. For qty 2, name "Tee" and price "10.00", the line is "2x Tee", then 27
                // padding spaces, then " $10.00". Longer values are not cut, so they push the
                // columns out of line.
                all_items = all_items.concat(String.format("%sx %-30s %6s\n", orderItem.qty, orderItem.name, "$" + orderItem.total_price_formatted));
            }
        }

        // Uses amount_tickets unless it is an empty string, in which case amount_products is shown
        // as the subtotal.
        all_items = all_items.concat(String.format("%-33s %6s\n", "Subtotal", "$" + (controller.orderDetails.amount_tickets.isEmpty() ? controller.orderDetails.amount_products : controller.orderDetails.amount_tickets)));

        String totals = "";

        // Fee and tax lines appear only when their sums are positive. Fees of 1.5 give a "Fees"
        // line ending in "$1.50".
        if (fees > 0) {
            totals = totals.concat(String.format("%-34s %8s\n", "Fees", "$" + _df.format(fees)));
        }

        if (taxes > 0) {
            totals = totals.concat(String.format("%-34s %8s\n", "Taxes", "$" + _df.format(taxes)));
        }

        // No "$" is added here; getOrderTotal's text is used exactly as it comes.
        totals = totals.concat(String.format("%-34s %8s", "Total", controller.order.getOrderTotal()));

        // label_receipt takes four arguments. The last one appends ", " plus instrument_id only
        // when the payment info is neither "Cash" nor "Free".
        String receiptMsg = String.format(getString(R.string.label_receipt),
                all_items,
                totals,
                controller.order.getPaymentInfo(),
                (!controller.order.getPaymentInfo().equals("Cash") && !controller.order.getPaymentInfo().equals("Free")) ? ", " + controller.order.instrument_id : "");

        tv_message.setText(receiptMsg);

        // Both print buttons appear only while a Boca or a Star printer is reported connected.
        if (Application.getInstance().isBocaPrinterConnected() || Application.getInstance().isStarConnected) {
            btn_print_all.setVisibility(View.VISIBLE);
            btn_print_receipt.setVisibility(View.VISIBLE);
        } else {
            btn_print_all.setVisibility(View.GONE);
            btn_print_receipt.setVisibility(View.GONE);
        }

        // This runs after the printer check so it can override it. An order without tickets keeps
        // only receipt printing and email, with the email button relabeled.
        if (tickets == null || tickets.size() <= 0) {
            btn_email.setText("Email Receipt");
            btn_print_all.setVisibility(View.GONE);
            btn_text.setVisibility(View.GONE);
        }

        btn_email.setOnClickListener(v -> {
            _showSendReceiptDialog(SEND_VIA_EMAIL, controller.order.id);

            dialog.dismiss();
        });

        btn_text.setOnClickListener(v -> {
            _showSendReceiptDialog(SEND_VIA_TEXT, controller.order.id);

            dialog.dismiss();
        });

        btn_cancel.setOnClickListener(v -> dialog.dismiss());

        // Print all sends the receipt and the tickets; print receipt sends the receipt only.
        // Neither closes the dialog, so the user can print again.
        btn_print_all.setOnClickListener(v -> {
            _printTicket(controller.orderDetails, true, true);
        });

        btn_print_receipt.setOnClickListener(v -> {
            _printTicket(controller.orderDetails, true, false);
        });


        dialog.show();
    }

    /**
     * The send dialog cannot be dismissed by tapping outside it and reports back to this fragment
     * through onFinishSendReceiptDialog.
     */
    private void _showSendReceiptDialog(String sendType, String orderId) {
        FragmentManager fm = getParentFragmentManager();

        SendReceiptDialogFragment sendReceiptDialogFragment = new SendReceiptDialogFragment(this, sendType, orderId);

        sendReceiptDialogFragment.setCancelable(false);

        sendReceiptDialogFragment.show(fm, "");
    }

    /**
     * Builds the card lines for a printout from the "transaction" object in addl_data_json. For
     * brand "visa" and last4 "4242", the card reads "VISA XXXXXXXXXXXX4242". If "transaction" or
     * "receipt" is missing, a JSONException is thrown, only its stack trace is printed, and none
     * of the card fields are set from that JSON.
     */
    private void _printTicket(POSOrder orderDetails, boolean isPrintReceipt, boolean isPrintTickets) {
        POSOrder.CardDetails cardDetails = new POSOrder.CardDetails();

        try {
            if (orderDetails.orderData.addl_data_json != null) {
                JSONObject jsonObject = new JSONObject(orderDetails.orderData.addl_data_json);
                jsonObject = jsonObject.getJSONObject("transaction");

                JSONObject receipt = jsonObject.getJSONObject("receipt");

                cardDetails.card = jsonObject.optString("brand", "").toUpperCase() + " XXXXXXXXXXXX" + jsonObject.optString("last4", "");
                cardDetails.chip = receipt.optString("application_preferred_name", "");
                cardDetails.aid = receipt.optString("dedicated_file_name", "");
                cardDetails.tc = receipt.optString("application_cryptogram", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Star takes precedence when both are flagged. The Boca path runs on the calling thread
        // and toasts as soon as generateTicket returns.
        if (Application.getInstance().isStarConnected) {
            triggerPrint(orderDetails, cardDetails, isPrintReceipt, isPrintTickets);
        } else {
            BocaUtil bocaUtil = new BocaUtil(Application.getInstance().getBoca());
            bocaUtil.generateTicket(orderDetails, cardDetails, isPrintReceipt, isPrintTickets);
            Toast.makeText(getContext(), "Printing complete", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFinishSendReceiptDialog(int status, String input) {
        String msg;

        if (status == 0) {
            msg = "Ticket Sent";
        } else {
            msg = "Could not verify ticket online. Check data connection.";
        }

        getActivity().runOnUiThread(() -> {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        });
    }


    /**
     * Keeps two references: orderList is what the list shows, origOrderList is the full set. Both
     * point to the same list at first. getCount, getItem and getView read orderList rather than
     * ArrayAdapter's own storage, so swapping that reference is what changes the visible rows.
     */
    private static class OrderAdapter extends ArrayAdapter<Order> implements Filterable {

        private List<Order> orderList;
        private List<Order> origOrderList;
        private Context context;
        private Filter orderFilter;

        public OrderAdapter(List<Order> orderList, Context ctx) {
            super(ctx, R.layout.item_order, orderList);
            this.orderList = orderList;
            this.origOrderList = orderList;
            context = ctx;
        }

        @Override
        public int getCount() {
            return orderList.size();
        }

        @Override
        public Order getItem(int position) {
            return orderList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return orderList.get(position).hashCode();
        }

        /**
         * Caches a row's child views in the row's tag, so each recycled row skips the findViewById
         * lookups.
         */
        private class OrderHolder {
            public TextView tvOrderNumber;
            public TextView tvName;
            public TextView tvEmail;
            public TextView tvDate;
            public TextView tvPaymentInfo;
            public TextView tvOrderTotal;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OrderHolder holder = new OrderHolder();

            // Only a newly inflated row needs its views looked up; a recycled row brings its
            // holder back from the tag.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.item_order, null);

                holder.tvOrderNumber = convertView.findViewById(R.id.tv_order_id);
                holder.tvDate = convertView.findViewById(R.id.tv_date);
                holder.tvName = convertView.findViewById(R.id.tv_name);
                holder.tvEmail = convertView.findViewById(R.id.tv_email);
                holder.tvPaymentInfo = convertView.findViewById(R.id.tv_payment_info);
                holder.tvOrderTotal = convertView.findViewById(R.id.tv_order_total);

                convertView.setTag(holder);
            } else {
                holder = (OrderHolder) convertView.getTag();
            }

            Order order = orderList.get(position);

            holder.tvOrderNumber.setText("Order #" + order.id);
            holder.tvDate.setText(order.getTime());
            holder.tvName.setText(order.first_name + " " + order.last_name);
            holder.tvEmail.setText(order.email);
            holder.tvPaymentInfo.setText(order.getPaymentInfo() + " ");
            holder.tvOrderTotal.setText(order.getOrderTotal());

            return convertView;
        }

        /**
         * Only the reference is swapped back, with no notify. The filter call that follows
         * publishes the rows.
         */
        public void resetData() {
            this.orderList = origOrderList;
        }

        @Override
        public Filter getFilter() {
            // Created lazily and reused, so every search goes through the same Filter instance.
            if (orderFilter == null) {
                orderFilter = new OrderFilter();
            }
            return orderFilter;
        }

        private class OrderFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                //if constraint is empty return the original orders
                if (constraint == null || constraint.length() == 0) {
                    results.values = origOrderList;
                    results.count = origOrderList.size();
                    return results;
                }

                List<Order> filterList = new ArrayList<>();

                for (Order order : orderList) {
                    //match on email, name, payment info, order id or instrument id

                    if (order.email.toUpperCase().contains(constraint.toString().toUpperCase()) ||
                            order.first_name.toUpperCase().contains(constraint.toString().toUpperCase()) ||
                            order.last_name.toUpperCase().contains(constraint.toString().toUpperCase()) ||
                            order.getPaymentInfo().toUpperCase().contains(constraint.toString().toUpperCase()) ||
                            order.id.toUpperCase().contains(constraint.toString().toUpperCase())) {
                        filterList.add(order);
                    } else if (order.instrument_id != null) {
                        if (order.instrument_id.toUpperCase().contains(constraint.toString().toUpperCase())) {
                            filterList.add(order);
                        }
                    }
                }

                results.values = filterList;
                results.count = filterList.size();

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. It replaces the shown list with the result and redraws
                // the rows.
                orderList = (List<Order>) results.values;
                notifyDataSetChanged();

            }
        }
    }

    private void triggerPrint(POSOrder printData, POSOrder.CardDetails cardDetails, boolean isPrintReceipt, boolean isPrintTickets) {
        // Runs on a new thread so the port status query and the send stay off the UI thread. An
        // offline status or a StarIOPortException both go to _printingError.
        new Thread(() -> {
            try {
                if (!_app.starIOPort.retreiveStatus().offline) {
                    Communication.sendCommands(this,
                            new StarUtil(getContext()).generateTicket(printData, false, false, cardDetails, isPrintReceipt, isPrintTickets),
                            _app.getPort(),
                            30000,// 30 seconds
                            mCallback);

                } else {
                    _printingError(false);
                }
            } catch (StarIOPortException e) {
                _printingError(false);
            }
        }).start();
    }

    /**
     * Clears isStarConnected and the stored printer, so receipt dialogs built later stop routing
     * prints to the Star printer. The error toast is skipped if the fragment is no longer attached
     * to an activity.
     */
    private void _printingError(boolean isStarConnected) {
        _app.isStarConnected = isStarConnected;
        _app.setPrinter(null, null, null);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() ->
                Toast.makeText(activity, "Printer connection error", Toast.LENGTH_SHORT).show());
    }

    /**
     * Does nothing once the fragment is detached. The spinner is hidden only while the fragment
     * still has a view.
     */
    private void _showToast(String msg) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            View view = getView();
            if (view != null) {
                FrameLayout fl_loading = view.findViewById(R.id.fl_loading);
                fl_loading.setVisibility(View.GONE);
            }

            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        });
    }
}

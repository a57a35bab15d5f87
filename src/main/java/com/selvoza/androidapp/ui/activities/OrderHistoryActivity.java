/*
 * Lists the orders held by an OrdersController and reacts to that controller's state. LOADING
 * shows a spinner, COMPLETE builds a searchable list, UPDATED opens a receipt dialog and ERROR
 * shows a toast. Tapping an order stores it in controller.order and sends UPDATE. _updated then
 * builds the receipt text from controller.order and controller.orderDetails. From the dialog, a
 * receipt can be sent through SendReceiptDialogFragment, whose result returns in
 * onFinishSendReceiptDialog, or printed. Printing goes to a Star printer asynchronously, with the
 * result reported to mCallback, or otherwise to a Boca printer synchronously. The list adapter
 * keeps both the full and the filtered order lists, and the search box switches between them.
 */
package com.selvoza.androidapp.ui.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.controllers.OrdersController;
import com.selvoza.androidapp.models.Event;
import com.selvoza.androidapp.models.Order;
import com.selvoza.androidapp.models.POSOrder;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.shared.starmicronics.Communication;
import com.selvoza.androidapp.ui.sell.SendReceiptDialogFragment;
import com.selvoza.androidapp.utils.BocaUtil;
import com.selvoza.androidapp.utils.FirebaseUtil;
import com.selvoza.androidapp.utils.StarUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryActivity extends AppCompatActivity implements SendReceiptDialogFragment.SendReceiptDialogListener {

    private static final String SEND_VIA_EMAIL = "email";
    private static final String SEND_VIA_TEXT = "text";

    /**
     * Always gives two decimals: for example, 3.5 is formatted as "3.50".
     */
    private static final DecimalFormat _df = new DecimalFormat("0.00");
    private OrdersController _controller;
    private SimpleDateFormat _dateFormat;

    {
        // The instance initializer runs during construction, so _controller and _dateFormat are
        // ready before onCreate uses them.
        _controller = Controller.get(OrdersController.class);
        // The pattern ends with a space, so that trailing space becomes part of every formatted
        // purchase date.
        _dateFormat = new SimpleDateFormat("MM/dd/yyyy, h:mm a ", Locale.US);
    }

    // Printing callback
    private final Communication.SendCallback mCallback =
            (result -> {
                // The result message is always logged, but a toast appears only on Success.
                // _showToast moves to the UI thread, so the callback may run on any thread.
                Log.d("PrintCallback", Communication.getCommunicationResultMessage(result));
                if (result.getResult() == Communication.Result.Success) {
                    _showToast(getString(R.string.msg_printing_complete));
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);

        View root = findViewById(android.R.id.content);
        _init(root, _controller);

        // The observer is bound to this activity's lifecycle, so state changes are delivered only
        // while it is active. Each state is dispatched to its handler with the same root view and
        // controller.
        _controller.getState().observe(this, controller -> {
            switch (controller) {
                case LOADING:
                    _loading(root, _controller);
                    break;
                case COMPLETE:
                    _complete(root, _controller);
                    break;
                case UPDATED:
                    _updated(root, _controller);
                    break;
                case ERROR:
                    _error(_controller);
                    break;
            }
        });
        // load orders
        _controller.add(Controller.ViewEvent.LOAD);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves like Back, and returning true marks it as handled.
        onBackPressed();

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseUtil.logScreenView("Order History", getLocalClassName());
    }

    @Override
    public void onFinishSendReceiptDialog(int result, String input) {
        // Only a result of 0 selects msg_ticket_sent; any other value shows the
        // msg_checkin_failure string.
        final String message = getString(result == 0 ? R.string.msg_ticket_sent : R.string.msg_checkin_failure);
        runOnUiThread(() -> {
            Toast t = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
            t.show();
        });
    }

    /**
     * Prepare view for operation
     *
     * @param root       view to be used
     * @param controller Controller with the Model
     */
    private void _init(View root, OrdersController controller) {
        ActionBar actionBar = getSupportActionBar();
        int brandingColor = Color.parseColor(Application.getInstance().getUser_2().getBrandingColor());

        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(brandingColor));

            Window window = getWindow();
            // let the window draw the status bar background
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(brandingColor);
        }
    }

    /**
     * Show loading
     *
     * @param root       view to be used
     * @param controller controller with model
     */
    private void _loading(View root, OrdersController controller) {
        FrameLayout loading = root.findViewById(R.id.fl_loading);
        loading.setVisibility(View.VISIBLE);
    }

    /**
     * show the error message
     *
     * @param controller Controller with model
     */
    private void _error(OrdersController controller) {
        FrameLayout loading = findViewById(R.id.fl_loading);
        loading.setVisibility(View.GONE);
        // controller.error supplies the toast text; the spinner is hidden first so the screen does
        // not stay in the loading state.
        Toast toast = Toast.makeText(this, controller.error, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Order list download is complete
     *
     * @param root       view to use
     * @param controller controller with model
     */
    private void _complete(View root, OrdersController controller) {
        FrameLayout loading = findViewById(R.id.fl_loading);
        loading.setVisibility(View.GONE);

        EditText search = findViewById(R.id.edt_search);
        ListView listView = findViewById(R.id.lv_order_list);
        TextView noOrders = findViewById(R.id.tv_no_orders);

        // With no orders, only the "no orders" text is shown, and the search box and list are
        // hidden.
        if (controller.orders.size() < 1) {
            noOrders.setVisibility(View.VISIBLE);
            search.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        } else {
            noOrders.setVisibility(View.GONE);
            search.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);

            // The adapter receives controller.orders as its full list; filtering swaps lists
            // inside the adapter and does not change the controller's list.
            OrderAdapter lvAdapter = new OrderAdapter(controller.orders, this);
            listView.setAdapter(lvAdapter);
            listView.setTextFilterEnabled(true);

            listView.setOnItemClickListener((parent, view, position, id) -> {
                // getItemAtPosition goes through the adapter's getItem, which reads the filtered
                // list, so the position matches what is shown on screen.
                Order order = (Order) parent.getItemAtPosition(position);
                controller.order = order;
                System.out.println("ORDER "+order);
                controller.add(Controller.ViewEvent.UPDATE);
            });


            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The filter searches the adapter's current list, not the full one, so a
                    // shorter query must start again from all orders. For example, after "smi"
                    // narrows the list, deleting back to "sm" resets to the full list first,
                    // otherwise orders matching only "sm" would stay hidden.
                    if (count < before) { // deleting
                        lvAdapter.resetData();
                    }

                    // Filter runs performFiltering on a worker thread and publishResults on the UI
                    // thread.
                    lvAdapter.getFilter().filter(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    /**
     * Show the receipt dialog for the selected order
     *
     * @param root       view to use
     * @param controller controller with model
     */
    private void _updated(View root, OrdersController controller) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_order_receipt);

        TextView tvHeader = dialog.findViewById(R.id.tv_order_header);
        TextView tvMessage = dialog.findViewById(R.id.tv_message);
        TextView tvDate = dialog.findViewById(R.id.tv_date);
        Button printAll = dialog.findViewById(R.id.btn_print_all);
        Button printReceipt = dialog.findViewById(R.id.btn_print_receipt);
        Button emailReceipt = dialog.findViewById(R.id.btn_email);
        Button textReceipt = dialog.findViewById(R.id.btn_text);
        Button cancel = dialog.findViewById(R.id.btn_cancel);

        tvHeader.setText(String.format("Order %s Receipt", controller.order.id));
        // time_t is in seconds; multiplying by 1000L turns it into milliseconds and keeps the
        // product in long.
        tvDate.setText(String.format("Purchased %s", _dateFormat.format(new Date(controller.order.time_t * 1000L))));

        String itemString = "";

        ArrayList<POSOrder.Ticket> tickets = controller.orderDetails.tickets;
        ArrayList<POSOrder.OrderItem> oItems = controller.orderDetails.order_items;
        double taxTotal = 0, feeTotal = 0;
        // Fee and tax items are summed into totals and skipped when private_v is set, while every
        // other item gets its own line. item_type must be non-null, and the summed prices must
        // parse as plain decimal numbers, or parseDouble throws NumberFormatException.
        for (int i = 0; i < oItems.size(); i++) {
            POSOrder.OrderItem item = oItems.get(i);
            if (item.item_type.equals("fee")) {
                if (!item.private_v) {
                    feeTotal += Double.parseDouble(item.total_price_formatted);
                }
            } else if (item.item_type.equals("tax")) {
                if (!item.private_v) {
                    taxTotal += Double.parseDouble(item.total_price_formatted);
                }
            } else {
                // The name is left-aligned in 30 columns and the price right-aligned in 6. For
                // example, qty 2, "Adult" and "20.00" give "2x Adult" padded to 30 characters,
                // then "$20.00".
                itemString = itemString.concat(String.format("%sx %-30s %6s\n", item.qty, item.name, "$" + item.total_price_formatted));
            }
        }

        // The subtotal uses amount_tickets unless that is empty, in which case it falls back to
        // amount_products.
        String items = itemString.concat(String.format("%-33s %6s\n", "Subtotal", "$" + (controller.orderDetails.amount_tickets.isEmpty() ? controller.orderDetails.amount_products : controller.orderDetails.amount_tickets)));

        String fees = "";

        // The Fees and Taxes lines appear only when their sum is positive; a fee sum of 3.5 prints
        // as "$3.50".
        if(feeTotal > 0){
            fees = fees.concat(String.format("%-34s %8s\n", "Fees", "$" + _df.format(feeTotal)));
        }

        if(taxTotal > 0){
            fees = fees.concat(String.format("%-34s %8s\n", "Taxes", "$" + _df.format(taxTotal)));
        }

        // The Total line uses getOrderTotal() as returned and adds no "$" here, unlike the lines
        // above.
        fees = fees.concat(String.format("%-34s %8s", "Total", controller.order.getOrderTotal()));

        String display = getString(R.string.label_receipt);
        // label_receipt receives four arguments: the item lines, the fee and total lines, the
        // payment info, and either an empty suffix for "Cash" or ", " followed by instrument_id.
        tvMessage.setText(String.format(display, items, fees,
                controller.order.getPaymentInfo(),
                controller.order.getPaymentInfo().equals("Cash") ? "" : ", " + controller.order.instrument_id));

        // The print buttons are offered only while a Boca or Star printer is connected.
        if (Application.getInstance().isBocaPrinterConnected() || Application.getInstance().isStarPrinterConnected()) {
            printAll.setVisibility(View.VISIBLE);
            printReceipt.setVisibility(View.VISIBLE);
        } else {
            printAll.setVisibility(View.GONE);
            printReceipt.setVisibility(View.GONE);
        }

        // This runs after the printer check, so an order without tickets always hides "print all"
        // and texting. Receipt printing keeps the visibility chosen above.
        if(tickets == null || tickets.size() <= 0){
            emailReceipt.setText("Email Receipt");
            printAll.setVisibility(View.GONE);
            textReceipt.setVisibility(View.GONE);
        }

        final Dialog pd = dialog;

        emailReceipt.setOnClickListener(v -> {
            // The receipt dialog closes once the send dialog has been shown; the outcome arrives
            // later in onFinishSendReceiptDialog.
            _showSendReceiptDialog(SEND_VIA_EMAIL, controller.order.id);
            pd.dismiss();
        });

        textReceipt.setOnClickListener(v -> {
            _showSendReceiptDialog(SEND_VIA_TEXT, controller.order.id);
            pd.dismiss();
        });

        cancel.setOnClickListener(v -> pd.dismiss());

        printAll.setOnClickListener(v -> {
            // "Print all" prints the tickets and the receipt; the dialog stays open, so it can be
            // tapped again.
            _printTicket(controller.orderDetails, true, true);
        });

        printReceipt.setOnClickListener(v -> {
            // Prints only the receipt, without the tickets.
            _printTicket(controller.orderDetails, false, true);
        });

        dialog.show();
    }

    /**
     * Show the dialog to send the receipt
     *
     * @param how   how to send the receipt
     * @param order order id
     */
    private void _showSendReceiptDialog(String how, String order) {
        FragmentManager fm = getSupportFragmentManager();
        SendReceiptDialogFragment receiptDialog = SendReceiptDialogFragment.newInstance(how, order);
        // The send dialog cannot be dismissed by tapping outside it or pressing Back.
        receiptDialog.setCancelable(false);
        receiptDialog.show(fm, "");
    }

    /**
     * Print out the tickets and receipts
     *
     * @param tickets      order with the tickets to print
     * @param printTickets should print the ticket or not
     * @param printReceipt should print the receipt or not
     */
    private void _printTicket(POSOrder tickets, boolean printTickets, boolean printReceipt) {
        // The card details stay at their defaults when addl_data_json is null or malformed. Every
        // field is assigned only after "transaction" and "receipt" have both been found, so a
        // missing object leaves all of them unset, and printing still goes ahead.
        POSOrder.CardDetails cd = new POSOrder.CardDetails();
        try {
            if (tickets.orderData.addl_data_json != null) {
                JSONObject data = new JSONObject(tickets.orderData.addl_data_json);
                JSONObject transaction = data.getJSONObject("transaction");
                JSONObject receipt = transaction.getJSONObject("receipt");
                // Builds the brand in upper case, a fixed mask, then the last four digits; missing
                // keys become empty strings.
                String card = transaction.optString("brand", "").toUpperCase() + " XXXXXXXXXXXX" + transaction.optString("last4", "");
                cd.card = card;
                cd.chip = receipt.optString("application_preferred_name", "");
                cd.aid = receipt.optString("dedicated_file_name", "");
                cd.tc = receipt.optString("application_cryptogram", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A Star printer is used when one is connected; otherwise the Boca printer is used. On the
        // Boca path, the toast is shown right after generateTicket returns, while Star printing
        // reports later through mCallback.
        if (Application.getInstance().isStarPrinterConnected()) {
            triggerPrint(tickets, cd, printTickets, printReceipt);
        } else {
            BocaUtil boca = new BocaUtil(Application.getInstance().getBoca());
            boca.generateTicket(tickets, cd, printTickets, printReceipt);
            Toast.makeText(this, getString(R.string.msg_printing_complete), Toast.LENGTH_SHORT).show();
        }
    }

    private void triggerPrint(POSOrder tickets, POSOrder.CardDetails cd, boolean printTickets, boolean printReceipt) {
        StarUtil star = new StarUtil(this);

        // The commands are generated from the order and the card details, then sent to the
        // connected port; the outcome is delivered asynchronously to mCallback.
        Communication.sendCommands(this, star.generateTicket(tickets, false, false, cd, printTickets, printReceipt), Application.getInstance().getPort(), 30000, mCallback);
    }

    /**
     * Show the toast and hide the progress dialog
     *
     * @param msg string to show
     */
    private void _showToast(String msg) {
        // This may be called from a printer callback thread, so the view changes are moved onto
        // the UI thread.
        runOnUiThread(() -> {
            FrameLayout loading = findViewById(R.id.fl_loading);
            loading.setVisibility(View.GONE);
            Toast t = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            t.show();
        });
    }

    /**
     * Adapter for the order list
     */
    private static class OrderAdapter extends ArrayAdapter<Order> implements Filterable {
        /**
         * This is the list currently shown, either the full list or a filter result; getCount,
         * getItem and getView all read it.
         */
        private List<Order> orderList;
        /**
         * The full list. It starts as the same reference as orderList and is restored by resetData
         * and by an empty query.
         */
        private List<Order> origOrderList;
        private Context context;
        private Filter orderFilter;

        /**
         * @param orders  list of orders
         * @param context view context
         */
        public OrderAdapter(List<Order> orders, Context context) {
            // The super call also receives orders, but the overridden getCount and getItem read
            // orderList instead of the superclass storage.
            super(context, R.layout.item_orders, orders);
            this.orderList = orders;
            this.origOrderList = orders;
            this.context = context;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A new holder is made on every call, but for a recycled row it is replaced by the one
            // stored in the view's tag.
            OrderHolder holder = new OrderHolder();

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_orders, null);
                TextView tvOrderNo = convertView.findViewById(R.id.tv_order_id);
                TextView tvDate = convertView.findViewById(R.id.tv_date);
                TextView tvName = convertView.findViewById(R.id.tv_name);
                TextView tvEmail = convertView.findViewById(R.id.tv_email);
                TextView tvPayment = convertView.findViewById(R.id.tv_payment_info);
                TextView total = convertView.findViewById(R.id.tv_order_total);

                holder.tvOrderNumber = tvOrderNo;
                holder.tvDate = tvDate;
                holder.tvName = tvName;
                holder.tvEmail = tvEmail;
                holder.tvPaymentInfo = tvPayment;
                holder.tvOrderTotal = total;

                convertView.setTag(holder);
            } else {
                // A recycled row reuses the TextViews cached in its tag instead of looking them up
                // again.
                holder = (OrderHolder) convertView.getTag();
            }

            Order order = orderList.get(position);
            holder.tvOrderNumber.setText(context.getString(R.string.label_order) + order.id);
            holder.tvDate.setText(order.getTime());
            holder.tvName.setText(order.first_name + " " + order.last_name);
            holder.tvEmail.setText(order.email);
            holder.tvPaymentInfo.setText(order.getPaymentInfo() + " ");
            holder.tvOrderTotal.setText(order.getOrderTotal());

            return convertView;
        }

        @Override
        public int getCount() {
            return orderList.size();
        }

        @Override
        public Order getItem(int i) {
            return orderList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id comes from hashCode, so two orders with equal hash codes would share an id.
            return orderList.get(i).hashCode();
        }

        public void resetData() {
            // This swaps the reference back to the full list without notifying the view; the
            // filter call that follows publishes the change.
            orderList = origOrderList;
        }

        @Override
        public Filter getFilter() {
            // The filter is created lazily, and the same instance is reused for every query after
            // that.
            if (orderFilter == null)
                orderFilter = new OrderFilter();

            return orderFilter;
        }

        private class OrderFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults result = new FilterResults();

                // search content in order list
                if (constraint == null || constraint.length() == 0) {
                    // An empty or null query returns the full original list.
                    result.values = origOrderList;
                    result.count = origOrderList.size();
                } else {
                    // The search is a case-insensitive substring match on email, first name, last
                    // name, payment info and id, plus instrument_id when it is non-null. Those
                    // other fields must be non-null. For example, "smi" matches the last name
                    // "Smith".
                    ArrayList<Order> orderListCopy = new ArrayList<>();
                    for (Order order : orderList) {
                        if (order.email.toUpperCase().contains(constraint.toString().toUpperCase())
                                || order.first_name.toUpperCase().contains(constraint.toString().toUpperCase())
                                || order.last_name.toUpperCase().contains(constraint.toString().toUpperCase())
                                || order.getPaymentInfo().toUpperCase().contains(constraint.toString().toUpperCase())
                                || order.id.toUpperCase().contains(constraint.toString().toUpperCase()))
                            orderListCopy.add(order);
                        else if (order.instrument_id != null && order.instrument_id.toUpperCase().contains(constraint.toString().toUpperCase())) {
                            orderListCopy.add(order);
                        }
                    }
                    result.values = orderListCopy;
                    result.count = orderListCopy.size();
                }

                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // When nothing matches, orderList becomes the empty result and the view is
                // refreshed.
                if (results.count == 0) {
                    // Both branches replace the shown list with the result and refresh the view.
                    orderList = (List<Order>) results.values;
                    notifyDataSetChanged();
                } else {
                    orderList = (List<Order>) results.values;
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Holds the six TextViews of one row, so a recycled row does not need to look them up
         * again.
         */
        private class OrderHolder {
            public TextView tvOrderNumber;
            public TextView tvDate;
            public TextView tvPaymentInfo;
            public TextView tvName;
            public TextView tvEmail;
            public TextView tvOrderTotal;

        }
    }
}

/*
 * Shows the completion screen for a finished order and lets staff choose how the customer gets
 * tickets or a receipt. newInstance packs the order id, message and three flags into the arguments
 * Bundle. onCreate reads them back and takes the host activity as the listener, and init labels
 * and wires the views from them. Each button reports the order id and an action string to the
 * host, and only the no-receipt button closes the dialog.
 */
package com.selvoza.androidapp.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.shared.Application;

public class OrderCompleteDialogFragment extends DialogFragment {

    /**
     * Argument keys that newInstance writes and onCreate reads, so the two must stay in step.
     */
    private static final String ORDER_ID = "orderId";
    private static final String MSG = "msg";
    private static final String AUTO_CHECKIN = "autoCheckin";
    private static final String ISPRODUCTPOS = "isProductPOS";
    private static final String PRINTRECEIPT = "printReceipt";

    private Button btnPrint, btnEmail, btnText, btnNoReceipt;
    private TextView tvTitle, tvDialogMsg;

    private String orderId;
    private String msg;
    private boolean autoCheckin;
    private boolean isProductPOS;
    private boolean printReceipt;

    /**
     * The host activity, cast in onCreate; every button reports to it.
     */
    private OrderDialogListener listener;

    public OrderCompleteDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments go in a Bundle rather than fields, so the values survive when the fragment manager
     * recreates the dialog through the empty constructor.
     */
    public static OrderCompleteDialogFragment newInstance(String orderId, String msg, boolean autoCheckin, boolean isProductPOS, boolean printReceipt) {
        OrderCompleteDialogFragment fragment = new OrderCompleteDialogFragment();
        Bundle args = new Bundle();
        args.putString(ORDER_ID, orderId);
        args.putString(MSG, msg);
        args.putBoolean(AUTO_CHECKIN, autoCheckin);
        args.putBoolean(ISPRODUCTPOS, isProductPOS);
        args.putBoolean(PRINTRECEIPT, printReceipt);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            orderId = getArguments().getString(ORDER_ID);
            msg = getArguments().getString(MSG);
            autoCheckin = getArguments().getBoolean(AUTO_CHECKIN);
            isProductPOS = getArguments().getBoolean(ISPRODUCTPOS);
            printReceipt = getArguments().getBoolean(PRINTRECEIPT);
        }
        // The host activity must implement OrderDialogListener, or this cast throws
        // ClassCastException when the dialog is created.
        listener = (OrderDialogListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_order_complete, container, false);
        init(view);
        return view;
    }

    private void init(View v) {
        btnPrint    = (Button)v.findViewById(R.id.btn_print);
        btnEmail    = (Button)v.findViewById(R.id.btn_email);
        btnText     = (Button)v.findViewById(R.id.btn_text);
        btnNoReceipt = (Button)v.findViewById(R.id.btn_no_receipt);
        tvTitle     = (TextView)v.findViewById(R.id.tv_title);
        tvDialogMsg = (TextView)v.findViewById(R.id.tv_message);

        // The message view is made visible only for a non-null message or for auto check-in.
        if (msg != null) {
            tvDialogMsg.setText(msg);
            tvDialogMsg.setVisibility(View.VISIBLE);
        }
        tvTitle.setText("Order #" + orderId + " Complete!");

        // Runs after the message step, so auto check-in replaces any message that was passed in.
        if (autoCheckin) {
            tvDialogMsg.setVisibility(View.VISIBLE);
            tvDialogMsg.setText("Customer has been checked in to the event.");
        }
        // Label for ticket sales, which the product POS block overwrites. Example: printReceipt
        // true and isProductPOS false give "Print Tickets & Receipt".
        btnPrint.setText(printReceipt ? "Print Tickets & Receipt" : "Print Tickets");

        // Product sales offer receipts only, with no text option.
        if (isProductPOS) {
            btnPrint.setText("Print Receipt");
            btnEmail.setText("Email Receipt");
            btnText.setVisibility(View.GONE);
            btnNoReceipt.setText("No Receipt");
        }

        // The print button shows only when one of the two printer checks on Application reports a
        // connection, whatever label was set above.
        if (!Application.getInstance().isStarPrinterConnected() && !Application.getInstance().isBocaPrinterConnected()) {
            btnPrint.setVisibility(View.GONE);
        } else {
            btnPrint.setVisibility(View.VISIBLE);
        }

        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Print, email and text leave the dialog open so more than one receipt can be
                // sent; relabelling the bottom button to the done string shows that it now just
                // closes.
                btnNoReceipt.setText(R.string.btn_done);
                listener.onFinishOrderDialog(orderId, "print");
            }
        });

        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnNoReceipt.setText(R.string.btn_done);
                listener.onFinishOrderDialog(orderId, "email");
            }
        });

        btnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnNoReceipt.setText(R.string.btn_done);
                listener.onFinishOrderDialog(orderId, "text");
            }
        });

        btnNoReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty action means no receipt; this is the only button that dismisses.
                listener.onFinishOrderDialog(orderId, "");
                dismiss();
            }
        });
    }

    /**
     * The action passed is "print", "email", "text" or an empty string.
     */
    public interface OrderDialogListener {
        void onFinishOrderDialog(String orderId, String action);
    }

}

/*
 * Shows the dialog after an order completes, offering print, email, text and no-receipt actions.
 * The caller passes the order and display flags through the constructor. init then sets the button
 * labels and visibility from the product-sale flag, the Star or Boca printer connection and the
 * passes-or-season-tickets setting. Print, email and text are delegated to the parent fragment,
 * which must be a SellFragment. Later, the caller can use updateUI to show a new message on the
 * open dialog.
 */
package com.selvoza.androidapp.ui.sell;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.models.POSOrder;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.Application;

public class OrderCompleteDialogFragment extends DialogFragment {
    private Button btnPrint;
    private Button btnEmail;
    private Button btnText;
    private Button btnNoReceipt;
    private TextView tvTitle;
    private TextView tvMessage;
    private TextView tvDialogMsg;

    private POSOrder order;
    private String msg;
    private boolean autoCheckin;
    private boolean isProductPOS;

    private boolean printReceipt;

    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * Read from EventProvider when the fragment object is constructed, by either constructor.
     */
    private boolean passesOrSeasonTickets = EventProvider.getInstance().passesOrSeasonTickets();

    public OrderCompleteDialogFragment() {}

    public OrderCompleteDialogFragment(POSOrder order, String msg, boolean autoCheckin,
                                       boolean isProductPOS, boolean printReceipt) {
        this.order = order;
        this.msg = msg;
        this.autoCheckin = autoCheckin;
        this.isProductPOS = isProductPOS;
        this.printReceipt = printReceipt;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated through the no-arg constructor, the dialog has lost its order and its caller's
        // dismiss listener, so it closes instead of showing buttons that do nothing.
        if (order == null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_order_complete, container, false);
        // Without an order, the bare layout is returned without init; onCreate has already asked
        // for a dismiss.
        if (order == null)
            return root;
        init(root);
        return root;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    /**
     * Views are looked up through getDialog, so this works only once the dialog exists. Its
     * message view is the same R.id.tv_message view that init sets. A true argument shows the
     * no-receipt button, which init hides when the field of the same name is true. Print appears
     * only if a Star or Boca printer is connected.
     */
    public void updateUI(String text, boolean passesOrSeasonTickets) {
        tvMessage = getDialog().findViewById(R.id.tv_message);
        tvMessage.setVisibility(View.VISIBLE);
        tvMessage.setText(text);

        if (passesOrSeasonTickets) {
            btnNoReceipt = getDialog().findViewById(R.id.btn_no_receipt);
            btnNoReceipt.setVisibility(View.VISIBLE);

            if (Application.getInstance().isStarConnected || Application.getInstance().isBocaPrinterConnected()) {
                btnPrint.setVisibility(View.VISIBLE);
            }
        }
    }

    private void init(View root) {
        btnPrint = root.findViewById(R.id.btn_print);
        btnEmail = root.findViewById(R.id.btn_email);
        btnText = root.findViewById(R.id.btn_text);
        btnNoReceipt = root.findViewById(R.id.btn_no_receipt);
        tvTitle = root.findViewById(R.id.tv_title);
        tvDialogMsg = root.findViewById(R.id.tv_message);

        // A caller message is shown first, but the check-in text below overwrites it when that
        // case applies.
        if (msg != null) {
            tvDialogMsg.setText(msg);
            tvDialogMsg.setVisibility(View.VISIBLE);
        }

        tvTitle.setText("Order #" + order.orderId + " Complete!");

        if (autoCheckin == true && isProductPOS == false) {
            tvDialogMsg.setVisibility(View.VISIBLE);
            tvDialogMsg.setText("Customer has been checked in to the event.");
        }

        // Set for ticket sales and then overridden for product sales just below, so the order of
        // these two steps matters.
        btnPrint.setText(printReceipt == true ?
                "Print Tickets & Receipt" : "Print Tickets");

        if (isProductPOS == true) {
            btnPrint.setText("Print Receipt");
            btnEmail.setText("Email Receipt");
            btnText.setVisibility(View.GONE);

            btnNoReceipt.setText("No Receipt");
        }

        // Print is shown only when a Star or Boca printer is connected, whatever label it received
        // above.
        if (!Application.getInstance().isStarConnected &&
                !Application.getInstance().isBocaPrinterConnected()) {
            btnPrint.setVisibility(View.GONE);
        } else {
            btnPrint.setVisibility(View.VISIBLE);
        }

        if (!passesOrSeasonTickets) {
            btnNoReceipt.setVisibility(View.VISIBLE);
        } else {
            btnNoReceipt.setVisibility(View.GONE);
        }

        // Printing leaves the dialog open. The cast fails with ClassCastException if the parent is
        // not a SellFragment, and this applies to the email and text buttons too.
        btnPrint.setOnClickListener(view -> {
            ((SellFragment) getParentFragment()).printTicket(order);
        });

        btnEmail.setOnClickListener(view -> {
            ((SellFragment) getParentFragment()).showInputDialog("email", order.orderId);
        });

        btnText.setOnClickListener(view -> {
            ((SellFragment) getParentFragment()).showInputDialog("text", order.orderId);
        });

        // No-receipt only dismisses, which in turn calls the caller's dismiss listener.
        btnNoReceipt.setOnClickListener(view -> {
            dismiss();
        });
    }
}

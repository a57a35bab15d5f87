/*
 * Shows a full-screen dialog that takes a card payment for a POSOrder on a card reader and reports
 * the outcome through CardPaymentListener. The order goes into the CardPaymentController obtained
 * from Controller.get. The fragment registers itself as reader and sales listener on the
 * controller's CardReaderUtil and then posts LOAD. Reader callbacks write hasRetry, hasCancel and
 * readerMsg into the controller and post UPDATE, and the state observer redraws the buttons,
 * spinner and status text from those fields. Cancel requests from the back key, toolbar, cancel
 * button or confirm dialog all go to the controller as CANCEL events, while onComplete, onCanceled
 * and two specific reader messages end the dialog with COMPLETE, CANCELED or ERROR.
 */
package com.selvoza.androidapp.ui.sell;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.controllers.CardPaymentController;
import com.selvoza.androidapp.models.CardReader;
import com.selvoza.androidapp.models.POSOrder;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.utils.CardReaderUtil;

import java.util.List;

public class CardPaymentFragment extends DialogFragment implements
        CardReaderUtil.CardReaderListener, CardReaderUtil.SalesListener {

    private final CardPaymentController _controller = Controller.get(CardPaymentController.class);
    private CardPaymentListener _listener;

    private TextView _tvReaderStatus;
    private Button _btnRetry, _btnCancel;
    private ProgressBar _pb;
    private Toolbar _tb;

    public interface CardPaymentListener {
        void onResult(Result result, POSOrder.CardDetails card);
    }
    public enum Result {
        COMPLETE,
        CANCELED,
        ERROR
    }

    /**
     * The fragment manager recreates the dialog through this constructor, without the caller's
     * listener. onCreate then cancels the payment and closes the dialog.
     */
    public CardPaymentFragment() {
        // A no-op listener lets the reader callbacks call _listener.onResult without a null check
        // when the dialog has no caller listener.
        _listener = (result, card) -> { };
    }

    public CardPaymentFragment(CardPaymentListener listener, POSOrder order) {
        _listener = listener;
        // onCreate later checks this order field to decide whether a CANCEL must be sent.
        _controller.order = order;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
        if (savedInstanceState != null) {
            // The reader's answer to the cancel comes back here.
            _controller.cardReaderUtil.setSalesListener(this);
            // CANCEL is sent only when an order was set, so an empty controller gets no cancel
            // request.
            if (_controller.order != null) _controller.add(CardPaymentController.CardPaymentEvent.CANCEL);
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Color.parseColor throws IllegalArgumentException if the branding string is not a valid
        // color.
        int statusBarColor = Color.parseColor(Application.getInstance().getUser_2().getBrandingColor());
        Window window = this.getDialog().getWindow();
        window.setAttributes(window.getAttributes());
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // setStatusBarColor only takes effect when the window draws the system bar backgrounds, so
        // this flag comes first.
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getDialog().getWindow().setStatusBarColor(statusBarColor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_card_payment, container, false);
        _init(v);

        // Both listeners are set before LOAD, so reader callbacks caused by loading reach this
        // fragment.
        _controller.cardReaderUtil.setListener(this);
        _controller.cardReaderUtil.setSalesListener(this);

        // Only UPDATED and CANCELED drive the UI; any other state is ignored here.
        _controller.getState().observe(this, state -> {
            switch (state) {
                case UPDATED: _updated(); break;
                case CANCELED: _canceled(); break;
                default: break;
            }
        });

        _controller.add(CardPaymentController.CardPaymentEvent.LOAD);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The size is set in onResume, once the dialog window exists, so the frameless dialog
        // covers the whole screen.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Back press never dismisses the dialog directly: it shows a toast while a cancel is
        // running, and otherwise asks for confirmation.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (_controller.isCanceling) {
                    Toast.makeText(getContext(), "Payment is being canceled", Toast.LENGTH_SHORT).show();
                    return;
                }
                _showCancelDialog();
            }
        };
    }

    @Override
    public void onDiscovery(List<CardReader> readers) {
    }

    @Override
    public void onSearch() {
    }

    @Override
    public void onStatusChange(CardReaderUtil.Status status, CardReader reader) {
    }

    @Override
    public void onError(String s) {
        // Any reader error shows both retry and cancel, with the error text as the status message.
        _controller.hasCancel = true;
        _controller.hasRetry = true;
        _controller.readerMsg = s;
        _controller.add(CardPaymentController.CardPaymentEvent.UPDATE);
    }

    @Override
    public void onMessage(String s) {
    }

    @Override
    public void onStatusChange(String readerMessage, boolean hasRetry, boolean hasCancel) {
        // This is a case-insensitive substring match, so any message containing the phrase ends
        // the payment with ERROR and no card details. The work is posted to the UI thread so the
        // dialog can be built from whatever thread the callback arrives on.
        if (readerMessage.toLowerCase().contains("no such payment_intent")) {
            getActivity().runOnUiThread(() -> {
                new MaterialAlertDialogBuilder(getActivity(), R.style.MaterialDialogStyle)
                        .setTitle("Error completing the transaction")
                        .setMessage("You will need to reload the POS to resync the event’s sales account.")
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dismiss();
                            _listener.onResult(Result.ERROR, null);
                        })
                        .setCancelable(false)
                        .show();
            });
            return;
        }

        // This is an exact match on the key. If CardReaderUtil.orderId is "1234", the alert reads
        // "error updating order $1234"; if there is no id, it shows "$0000".
        if (readerMessage.equals("error_updating_order")) {
            String str = CardReaderUtil.orderId != null ? CardReaderUtil.orderId : "0000";

            getActivity().runOnUiThread(() -> {
                new MaterialAlertDialogBuilder(getActivity(), R.style.MaterialDialogStyle)
                        .setTitle("Order Error")
                        .setMessage(String.format("The transaction was processed successfully, but there was an error updating order $%s in the box office.", str))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dismiss();
                            _listener.onResult(Result.ERROR, null);
                        })
                        .setCancelable(false)
                        .show();
            });

            return;
        }

        // All other messages only refresh the controller fields and post UPDATE; they do not end
        // the dialog.
        _controller.hasCancel = hasCancel;
        _controller.hasRetry = hasRetry;
        _controller.readerMsg = readerMessage;
        _controller.add(CardPaymentController.CardPaymentEvent.UPDATE);
    }

    @Override
    public void onComplete(POSOrder.CardDetails o) {
        // The result is delivered before dismiss. DialogFragment.dismiss can throw
        // IllegalStateException after state is saved, so the exception is logged rather than lost
        // along with the result.
        _listener.onResult(Result.COMPLETE, o);

        try {
            dismiss();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCanceled() {
        try {
            // Here dismiss runs first, and any exception it throws is caught, so the CANCELED
            // result still reaches the listener.
            dismiss();
        } catch(Exception e) {
            e.printStackTrace();
        }
        _listener.onResult(Result.CANCELED, null);
    }

    @Override
    public void onUpdateAvailable() {
    }

    private void _init(View v) {
        _tb = v.findViewById(R.id.tb);
        _tb.setBackgroundColor(Color.parseColor(Application.getInstance().getUser_2().color));
        // The toolbar navigation button applies the same guard and confirmation as the back key.
        _tb.setNavigationOnClickListener(view -> {
            if (_controller.isCanceling) {
                Toast.makeText(getContext(), "Order is being canceled", Toast.LENGTH_SHORT).show();
                return;
            }
            _showCancelDialog();
        });
        _tvReaderStatus = v.findViewById(R.id.tv_reader_status);

        _btnRetry = v.findViewById(R.id.btn_terminal_retry);
        _btnCancel = v.findViewById(R.id.btn_terminal_cancel);
        _pb = v.findViewById(R.id.progressBar);

        // The cancel button posts CANCEL straight away, with no confirmation dialog.
        _btnCancel.setOnClickListener(view -> {
            _controller.add(CardPaymentController.CardPaymentEvent.CANCEL);
        });

        _btnRetry.setOnClickListener(view -> {
            // The spinner replaces the retry button at once, before the controller answers the
            // RETRY.
            _btnRetry.setVisibility(View.GONE);

            _pb.setVisibility(View.VISIBLE);
            _controller.add(CardPaymentController.CardPaymentEvent.RETRY);
        });
    }

    private void _updated() {
        _btnRetry.setVisibility(_controller.hasRetry ? View.VISIBLE : View.GONE);
        _btnCancel.setVisibility(_controller.hasCancel ? View.VISIBLE : View.GONE);
        // The spinner is shown exactly when retry is hidden. For example, hasRetry true shows
        // retry and hides the spinner, and hasRetry false shows only the spinner.
        _pb.setVisibility(_controller.hasRetry ? View.GONE : View.VISIBLE);
        _tvReaderStatus.setText(_controller.readerMsg);
    }

    private void _canceled() {
        dismiss();
        _listener.onResult(Result.CANCELED, null);
    }

    private void _showCancelDialog() {
        new MaterialAlertDialogBuilder(getContext(), R.style.MaterialDialogStyle)
                .setTitle("Cancel")
                .setMessage("Are you sure you want to cancel this order?")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    // Only Yes posts CANCEL; No just closes the confirmation and the payment goes
                    // on.
                    _controller.add(CardPaymentController.CardPaymentEvent.CANCEL);
                })
                .setNegativeButton(android.R.string.no, null).show();
    }
}

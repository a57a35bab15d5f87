/*
 * Validates the address typed into the dialog. If it passes, two GET requests run in a row against
 * the admin order endpoints: the first stores the email or phone on the order, and the second asks
 * for the receipt to go out. Both carry the session id as a cookie. Every outcome of the requests
 * dismisses the dialog and calls the listener, while a failed check only shows an error and leaves
 * the dialog open.
 */
package com.selvoza.androidapp.ui.sell;

import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Provider;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Collects an email address or phone number and asks the server to send the order receipt there.
 * It then reports 0 or 1, with the address, to the listener given to the constructor (or, when
 * built through newInstance, to the host activity).
 */
public class SendReceiptDialogFragment extends DialogFragment {

    /**
     * Argument keys shared by the constructor, newInstance and onCreate.
     */
    private static final String TYPE = "type";
    private static final String ORDER_ID = "orderId";
    /**
     * Type values; any type other than email, in any case, is handled as text.
     */
    private static final String SEND_VIA_EMAIL = "email";
    private static final String SEND_VIA_TEXT = "text";

    private String type;
    private String orderId;
    private TextView tvTitle;
    private EditText edtInput;
    private TextView tvErrorMsg;
    private Button btnSendTicket;
    private Button btnCancel;
    private ProgressBar pb;

    private SendReceiptDialogListener listener;

    public SendReceiptDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Type and order id go into the arguments, while the listener is kept only in the field.
     */
    public SendReceiptDialogFragment(SendReceiptDialogListener listener, String type, String orderId) {
        this.listener = listener;
        Bundle args = new Bundle();
        args.putString(TYPE, type);
        args.putString(ORDER_ID, orderId);
        setArguments(args);
    }

    /**
     * Leaves the listener unset, so onCreate takes the host activity as the listener.
     */
    public static SendReceiptDialogFragment newInstance(String type, String orderId) {
        SendReceiptDialogFragment f = new SendReceiptDialogFragment();
        Bundle args = new Bundle();
        args.putString(TYPE, type);
        args.putString(ORDER_ID, orderId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getString(TYPE);
            orderId = getArguments().getString(ORDER_ID);
        }
        // Without a listener from the constructor, the host activity is the listener. A dialog
        // recreated over a screen that gave its own listener has none, so it closes.
        if (listener == null) {
            if (getActivity() instanceof SendReceiptDialogListener) listener = (SendReceiptDialogListener) getActivity();
            else dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_send_ticket, container, false);
        _init(view);
        return view;
    }

    private void _init(View v) {
        tvTitle         = v.findViewById(R.id.tv_title);
        edtInput        = v.findViewById(R.id.edt_input);
        tvErrorMsg      = v.findViewById(R.id.tv_error_msg);
        btnSendTicket   = v.findViewById(R.id.btn_send_ticket);
        btnCancel       = v.findViewById(R.id.btn_cancel);
        pb              = v.findViewById(R.id.pb);

        // Email gets the email keyboard and hint; every other type gets the phone keypad.
        if (type.equalsIgnoreCase(SEND_VIA_EMAIL)) {
            tvTitle.setText(R.string.title_email_dialog);
            edtInput.setHint(R.string.hint_email);
            edtInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            tvTitle.setText(R.string.title_phone_dialog);
            edtInput.setHint(R.string.hint_phone_number);
            edtInput.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        btnSendTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = edtInput.getText().toString();
                if (type.equalsIgnoreCase(SEND_VIA_EMAIL)) {
                    // The input is matched against Android's EMAIL_ADDRESS pattern; on a miss only
                    // the error text is set.
                    if (Patterns.EMAIL_ADDRESS.matcher(input).matches()) {
                        _sendReceipt(SEND_VIA_EMAIL, input, orderId);
                    } else {
                        tvErrorMsg.setText(R.string.msg_invalid_email);
                    }
                } else {
                    // The number must match Patterns.PHONE and be exactly ten characters. Example:
                    // 0123456789 passes, while 012-345-6789 matches the pattern but has twelve
                    // characters, so it is rejected.
                    if (Patterns.PHONE.matcher(input).matches() && input.length() == 10) {
                        _sendReceipt(SEND_VIA_TEXT, input, orderId);
                    } else {
                        tvErrorMsg.setText(R.string.msg_invalid_phone_number);
                    }
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    private void _sendReceipt(String action, String input, String orderId) {
        // The input and both buttons are locked while the requests run; nothing unlocks them,
        // since every callback below dismisses the dialog.
        pb.setVisibility(View.VISIBLE);

        btnCancel.setEnabled(false);
        btnCancel.setTextColor(getResources().getColor(R.color.lightGray));
        btnSendTicket.setEnabled(false);
        btnSendTicket.setTextColor(getResources().getColor(R.color.lightGray));
        edtInput.setFocusable(false);

        // Clears any error left by an earlier invalid attempt.
        tvErrorMsg.setText("");

        final String sid = Application.getInstance().getVBOSessionId();

        String editUrl, confirmUrl;

        // The edit URL saves the address on the order, and Uri.encode escapes characters such as @
        // and + so the address arrives as one query value. The confirm URLs differ only by path:
        // /receipt for email and /receipt/txt for text.
        if (action.equalsIgnoreCase(SEND_VIA_EMAIL)) {
            editUrl = Provider.vboUrl() +"/admin/orders/" + orderId + "/edit?email=" + Uri.encode(input);
            confirmUrl = Provider.vboUrl() + "/admin/orders/" + orderId + "/receipt";
        } else {
            editUrl = Provider.vboUrl() +"/admin/orders/" + orderId + "/edit?phone=" + Uri.encode(input);
            confirmUrl = Provider.vboUrl() + "/admin/orders/" + orderId + "/receipt/txt";
        }

        // Both requests send the same session value, read above, in the ezpzsess cookie.
        Request request = new Request.Builder()
                .header("Cookie", "ezpzsess=" + sid + ";")
                .url(editUrl)
                .get()
                .build();

        // A new client is built for each send, with a 10 s write timeout and a 30 s read timeout.
        final OkHttpClient httpClient = new OkHttpClient.Builder()
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // The confirm request is sent only from the edit request's onResponse, so the two calls
        // run in order.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();

                // A network failure on the edit request reports 1 and skips the confirm request.
                listener.onFinishSendReceiptDialog(1, input);
                dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is not read, and closing it releases the response before the second
                // call.
                response.close();

                Request request = new Request.Builder()
                        .header("Cookie", "ezpzsess=" + sid + ";")
                        .url(confirmUrl)
                        .get()
                        .build();

                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();

                        listener.onFinishSendReceiptDialog(1, input);
                        dismiss();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        response.close();
                        // Success dismisses before reporting 0, while both failure paths report 1
                        // before dismissing.
                        dismiss();
                        listener.onFinishSendReceiptDialog(0, input);
                    }
                });
            }
        });
    }

    public interface SendReceiptDialogListener {
        /**
         * 0 means the receipt request got a response. 1 means either request failed at the network
         * level. input is the email address or phone number the receipt went to.
         */
        public abstract void onFinishSendReceiptDialog(int error, String input);
    }

}

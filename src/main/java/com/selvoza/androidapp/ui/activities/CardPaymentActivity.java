/*
 * Runs the card-reader payment screen for one order, which arrives as a JSON "order" extra.
 * onCreate sets up the views and registers itself as reader and sales listener on the controller's
 * cardReaderUtil. It then observes the controller's state and posts LOAD. Reader callbacks write
 * hasCancel, hasRetry and readerMsg onto the controller and post UPDATE, and the UPDATED state
 * copies those fields into the buttons, spinner and status text. The activity closes with
 * RESULT_OK and a JSON receipt on completion, or with RESULT_CANCELED when the reader or the
 * controller reports a cancel.
 */
package com.selvoza.androidapp.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.controllers.CardPaymentController;
import com.selvoza.androidapp.models.CardReader;
import com.selvoza.androidapp.models.POSOrder;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.utils.CardReaderUtil;

import java.util.List;

public class CardPaymentActivity extends AppCompatActivity 
        implements CardReaderUtil.CardReaderListener, CardReaderUtil.SalesListener {

    /**
     * The order, the button flags and the reader message live on this controller rather than in
     * the activity, and the reader callbacks and the UI both read them from there.
     */
    private final CardPaymentController _controller = Controller.get(CardPaymentController.class);
    private Button _btnCancel, _btnRetry;
    private TextView _tvReaderStatus;
    private ProgressBar _pb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_payment);

        // init views
        _init(findViewById(android.R.id.content));

        // Both listeners are registered before LOAD is posted at the end of onCreate, so callbacks
        // caused by loading reach this activity.
        _controller.cardReaderUtil.setListener(this);
        _controller.cardReaderUtil.setSalesListener(this);

        // #Event Listeners

        // on state change
        _controller.getState().observe(this, state -> {
           // Any state other than UPDATED or CANCELED is ignored here.
           switch (state){
               case UPDATED:
                   _updated();
                   break;

               case CANCELED:
                   _canceled();
                   break;
           }
        });

        // #Events

        // #LOAD
        // prepare and normalize data to be displayed
        _controller.add(CardPaymentController.CardPaymentEvent.LOAD);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While a cancel is already in progress, back only shows a toast, so no second cancel
        // dialog or CANCEL event is raised.
        if (_controller.isCanceling) {
            Toast.makeText(this, getString(R.string.msg_order_being_canceled), Toast.LENGTH_SHORT).show();
        } else {
            _showCancelDialog();
        }
    }

    // #region CARD READER LISTENERS

    @Override
    public void onSearch() {

    }

    @Override
    public void onUpdateAvailable() {

    }

    @Override
    public void onDiscovery(List<CardReader> readers) {

    }

    @Override
    public void onStatusChange(CardReaderUtil.Status status, CardReader reader) {

    }

    @Override
    public void onError(String message) {
        // A reader error always offers both retry and cancel, and because hasRetry is true,
        // _updated hides the spinner.
        _controller.hasCancel = true;
        _controller.hasRetry = true;
        _controller.readerMsg = message;
        // #EVENT
        // error from card-reader
        _controller.add(CardPaymentController.CardPaymentEvent.UPDATE);
    }

    @Override
    public void onStatusChange(String message, boolean showRetry, boolean showCancel) {
        _controller.hasCancel = showCancel;
        _controller.hasRetry = showRetry;
        _controller.readerMsg = message;
        // #EVENT
        // update
        _controller.add(CardPaymentController.CardPaymentEvent.UPDATE);
    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onComplete(POSOrder.CardDetails intentCharge) {
        Intent data = new Intent();
        // Passing zero for both resources turns off the transition animation for the finish that
        // follows.
        overridePendingTransition(0, 0);
        // The caller reads the card details from the "RECEIPT" extra as a Gson JSON string.
        data.putExtra("RECEIPT", new Gson().toJson(intentCharge));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onCanceled() {
        overridePendingTransition(0, 0);
        setResult(RESULT_CANCELED);
        finish();
    }

    // #endregion

    // #region UTILS

    private void _init(View v){
        String orderJson = getIntent().getStringExtra("order");
        // finish() does not return early, so the lines below still run when the extra is missing.
        if (orderJson == null) this.finish();

        _controller.order = new Gson().fromJson(orderJson, POSOrder.class);

        ActionBar actionBar = getSupportActionBar();
        // The branding color comes from the current user, but the action bar and status bar are
        // only recolored when an action bar exists.
        int color = Color.parseColor(Application.getInstance().getUser_2().getBrandingColor());
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
            Window window = getWindow();
            // setStatusBarColor only takes effect when the window draws the system bar
            // backgrounds, so this flag is set first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }

        _tvReaderStatus = v.findViewById(R.id.tv_reader_status);
        _btnRetry = v.findViewById(R.id.btn_terminal_retry);
        _btnCancel = v.findViewById(R.id.btn_terminal_cancel);
        _pb = v.findViewById(R.id.progressBar);

        _btnCancel.setOnClickListener(__ -> {
            // #EVENT
            // init cancel
            _controller.add(CardPaymentController.CardPaymentEvent.CANCEL);
        });

        // The retry button is hidden and the spinner shown right away, before the controller
        // reacts, and the next UPDATE resets both from the flags.
        _btnRetry.setOnClickListener(__ -> {
            _btnRetry.setVisibility(View.GONE);
            _pb.setVisibility(View.VISIBLE);
            // #EVENT
            // retry
            _controller.add(CardPaymentController.CardPaymentEvent.RETRY);
        });
    }

//    #EVENT
    private void _updated(){
        // Cancel follows hasCancel on its own, while the spinner is the inverse of retry. For
        // example, hasRetry=true shows retry and hides the spinner, and hasRetry=false hides retry
        // and shows the spinner.
        _btnRetry.setVisibility(_controller.hasRetry ? View.VISIBLE : View.GONE);
        _btnCancel.setVisibility(_controller.hasCancel ? View.VISIBLE : View.GONE);
        _pb.setVisibility(_controller.hasRetry ? View.GONE : View.VISIBLE);
        _tvReaderStatus.setText(_controller.readerMsg);
    }

    // #EVENT
    private void _canceled(){
        // Ends the screen the same way as onCanceled, with no animation and RESULT_CANCELED.
        overridePendingTransition(0, 0);
        setResult(RESULT_CANCELED);
        finish();
    }

    private void _showCancelDialog() {
        // Only the positive button posts CANCEL, and the negative button has a null listener, so
        // it just dismisses the dialog.
        new AlertDialog.Builder(CardPaymentActivity.this, R.style.AlertDialogStyle)
                .setTitle("Cancel")
                .setMessage("Are you sure you want to cancel this order?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // #EVENT
                        // init cancel
                        _controller.add(CardPaymentController.CardPaymentEvent.CANCEL);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    // #endregion
}

/*
 * Runs the point-of-sale screen. The view sends POSEvent values to add, and each handler rewrites
 * the public fields the view reads and then posts a POSState on _state. LOAD gets a box office
 * session on a background thread, builds webURL from it and may reconnect the last card reader.
 * UPDATE works out the total and the cash change. ORDER_CREATED can check in every ticket of the
 * order before it reports COMPLETED, and CLEAR resets the order fields for the next sale.
 * jsBuilder turns a function name and its arguments into a guarded script call. embedURL has to be
 * set before LOAD, because the login thread puts it into webURL.
 */
package com.selvoza.androidapp.controllers;

import android.graphics.Color;

import com.selvoza.androidapp.models.CardReader;
import com.selvoza.androidapp.models.POSOrder;
import com.selvoza.androidapp.models.VBOAuth;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.providers.POSProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.shared.Provider;
import com.selvoza.androidapp.utils.CardReaderUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class SellController extends Controller<SellController.POSEvent, SellController.POSState> {

    /**
     * Replaced by a fresh POSOrder on CLEAR. Its amount_to_charge is the source of orderTotal on
     * every UPDATE.
     */
    public POSOrder order = new POSOrder();
    public POSOrder.CardDetails cardDetails;

    public int height;

    // color ids
    public int brandingColor;

    // payment
    public String paymentMethod;

    /**
     * Set to true by UPDATE once a payment method has been picked, and set back to false only by
     * CLEAR.
     */
    public boolean disablePOS = false;
    public boolean autoCheckin = false;
    public boolean isProductPOS = false;
    public boolean printLogo = false;
    public boolean isKeypadEnabled = false;
    public boolean isProcessing = false;
    public boolean printReceipt = true;

    // event kind: passes and season tickets are invoiced, and not checked in
    public boolean passesOrSeasonTickets = false;
    public boolean isSeasonTickets = false;
    public boolean isInvoiceAcknowledged = false;

    // monetary stuff
    public BigDecimal orderTotal = new BigDecimal("0.00");
    /**
     * Filled in by the view. For cash payments it is compared with orderTotal to get orderChange.
     */
    public BigDecimal orderPayment = new BigDecimal("0.00");
    /**
     * Example with a cash payment: a total of 12.50 and a payment of 20.00 give 7.50, while a
     * payment of 10.00 gives 0.00.
     */
    public BigDecimal orderChange = new BigDecimal("0.00");

    public String errorMsg;

    public int resultCode = 0;

    // webview
    public String embedURL;
    /**
     * Taken from Provider.vboUrl() once the login succeeds, and used as the first part of webURL.
     */
    public String clientDomain;
    /**
     * Example: with a domain D, an event id of 42 and an embedURL of "sell", the result is
     * "D/admin/events/42/sell".
     */
    public String webURL;

    public String vboSessionId;
    /**
     * Epoch seconds, set to one hour (60 * 60 = 3600 s) after a successful login.
     */
    public long vboSessionExp;

    // helpers
    public EventProvider event;

    public CardReaderUtil cardReaderUtil;

    private final EventProvider _eventProvider;

    private final POSProvider _provider;

    public enum POSState {
        LOADING, INITIALIZED, UPDATED, COMPLETED, ERROR
    }

    public enum POSEvent {
        LOAD, UPDATE, ORDER_CREATED, CLEAR
    }

    public SellController() {
        _provider = POSProvider.getInstance();
        _eventProvider = EventProvider.getInstance();

        // _eventProvider and event are both filled from EventProvider.getInstance(). _load reads
        // through both of them.
        event = EventProvider.getInstance();
        cardReaderUtil = CardReaderUtil.getInstance();
    }

    @Override
    public void add(POSEvent event) {
        switch (event) {
            case LOAD:
                _load();
                break;
            case UPDATE:
                _updateOrder();
                break;
            case ORDER_CREATED:
                _orderCreated();
                break;
            case CLEAR:
                _createNew();
                break;
        }
    }

    private void _load() {
        // Posted on the caller's thread before any flag is read, so the view can show loading
        // before the background work starts.
        _state.setValue(POSState.LOADING);
        passesOrSeasonTickets = _eventProvider.passesOrSeasonTickets();
        isSeasonTickets = _eventProvider.isSeasonTickets();
        isInvoiceAcknowledged = false;
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse. This runs
        // before the thread starts, so such an error reaches the caller of add.
        brandingColor = Color.parseColor(Application.getInstance().getUser_2().getBrandingColor());
        // future.get() blocks until the call finishes, so the login and the reader reconnect run
        // off the caller's thread.
        new Thread(() -> {
        try {

            Future<?> future = _provider.getVBOToken();
            VBOAuth response = (VBOAuth) future.get();

            // A session that is not valid, or that has an empty id, ends in ERROR. The reader
            // check below still runs after either branch.
            if (!response.valid || response.ezpzsessid.isEmpty()) {
                errorMsg = "Could not log into box office for this client ID. Contact Acme Events Support.";
                _state.postValue(POSState.ERROR);
            } else {
                vboSessionId = response.ezpzsessid;
                Application.getInstance().vboSessionId = vboSessionId; // store it
                vboSessionExp = (System.currentTimeMillis() / 1000L) + (60 * 60);
                int id = EventProvider.getInstance().getId();
                clientDomain = Provider.vboUrl();
                webURL = String.format("%s/%s/%s/%s", clientDomain, "admin/events", id, embedURL);
                _state.postValue(POSState.INITIALIZED);
            }

            // try connecting to the last known reader
            CardReader reader = cardReaderUtil.previousReader;
            // Reconnects only when no reader is connected and the saved reader belongs to the same
            // sales account as the current event's platform.
            if (cardReaderUtil.getStatus().equals(CardReaderUtil.Status.NOT_CONNECTED) &&
                    reader != null && reader.salesAccount.equals(event.getPlatform())) {
                cardReaderUtil.reconnect(reader);
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            errorMsg = "Could not connect to box office. Check your connection and contact Acme Events Support.";
            _state.postValue(POSState.ERROR);
        }
        }).start();
    }

    private void _updateOrder() {
        // Rebuilt from the order on every UPDATE, so changes to the order show up even when no
        // payment method is set.
        orderTotal = new BigDecimal(order.amount_to_charge);
        if (paymentMethod != null) {
            disablePOS = true;
            // if it's cash calculate change
            if (paymentMethod.equalsIgnoreCase("cash")) {
                // compareTo ignores scale, so a payment of 20.0 against a total of 20.00 counts as
                // equal and gives a change of 0.00.
                if (orderPayment.compareTo(orderTotal) > 0) {
                    orderChange = orderPayment.subtract(orderTotal);
                } else {
                    orderChange = new BigDecimal("0.00");
                }
            }
        }
        _state.postValue(POSState.UPDATED);
    }

    private void _orderCreated() {
        // The sell screen keeps the auto check-in switch on the Application; passes and season
        // tickets are never checked in, as the order-complete dialog says.
        if (!passesOrSeasonTickets && Application.getInstance().autoCheckin) {
            // Tickets are checked in one at a time, and each future is awaited before the next
            // starts. The first failure stops the loop and posts ERROR, and the tickets before it
            // stay checked in.
            new Thread(() -> {
                try {
                    ArrayList<POSOrder.Ticket> tickets = order.tickets;
                    for (int i = 0; i < tickets.size(); i++) {
                        String ticketId = tickets.get(i).id;
                        String eventId = tickets.get(i).event_id;
                        Future<?> future = _eventProvider.checkin(eventId, ticketId, false);
                        future.get();
                    }
                    _state.postValue(POSState.COMPLETED);
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                    errorMsg = e.getMessage() != null ?
                            e.getMessage() :
                            "Error: Unable to check-in ticket";
                    _state.postValue(POSState.ERROR);
                }
            }).start();
        } else {
            // Passes, season tickets, or auto check-in switched off: the order is reported
            // complete straight away.
            _state.postValue(POSState.COMPLETED);
        }
    }

    /**
     * Example: jsBuilder("setName", "O'Neil", 5) returns
     * try{setName('O\'Neil',5)}catch(error){console.error(error.message);}. Only String arguments
     * get quotes, and every other argument is written through toString().
     */
    public String jsBuilder(String fn, Object... args){
        // try{<fn>(<arg1>,<arg2>)}catch(error){console.error(error.message);}
        StringBuilder builder = new StringBuilder();
        builder.append("try{");
        builder.append(fn);
        builder.append("(");
        String delim = "";
        for (Object argument: args) {
            builder.append(delim);
            boolean quote = argument instanceof String;
            if (quote) {
                builder.append("'");
            }
            String string = argument.toString();
            // Backslashes are doubled first. If quotes were escaped first, the backslash added
            // before each quote would then be doubled as well.
            string = string.replace("\\", "\\\\").replace("'", "\\'");
            builder.append(string);
            if (quote) {
                builder.append("'");
            }
            delim = ",";
        }
        builder.append(")}catch(error){console.error(error.message);}");
        return builder.toString();
    }

    /**
     * Resets only the fields of one order. The session, the URLs, the event flags and the print
     * settings are kept for the next sale.
     */
    private void _createNew() {
        order = new POSOrder();
        cardDetails = null;
        paymentMethod = null;
        disablePOS = false;
        isKeypadEnabled = false;
        orderTotal = new BigDecimal("0.00");
        orderPayment = new BigDecimal("0.00");
        orderChange = new BigDecimal("0.00");
        resultCode = 0;
        _state.postValue(POSState.UPDATED);
    }
}

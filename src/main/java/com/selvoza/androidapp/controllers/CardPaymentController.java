/*
 * Runs one card payment for the POS order in order by turning view events into calls on the shared
 * card reader utility. The view must set order before LOAD, RETRY or CANCEL, and it re-reads
 * readerMsg and isCanceling whenever UPDATED is posted.
 */
package com.selvoza.androidapp.controllers;

import com.selvoza.androidapp.models.POSOrder;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.utils.CardReaderUtil;

public class CardPaymentController extends Controller<CardPaymentController.CardPaymentEvent, CardPaymentController.CardPaymentState> {
    public POSOrder order;
    public String readerMsg = "";
    public boolean isCanceling = false;
    public boolean hasRetry = false;
    public boolean hasCancel = false;

    public CardReaderUtil cardReaderUtil = CardReaderUtil.getInstance();
    public EventProvider event = EventProvider.getInstance();

    public enum CardPaymentEvent {
        LOAD, UPDATE, RETRY, CANCEL
    }

    public enum CardPaymentState {
        UPDATED, CANCELED
    }

    @Override
    public void add(CardPaymentEvent event) {
        switch (event) {
            case LOAD -> _load();
            case UPDATE -> _update();
            case RETRY -> _retry();
            case CANCEL -> _cancel();
        }
    }

    private void _load() {
        // Clearing the flag means a new attempt made after a cancel no longer shows as canceling.
        isCanceling = false;
        cardReaderUtil.startTransaction(order);
    }

    private void _cancel() {
        isCanceling = true;
        readerMsg = "Canceling order...";
        // UPDATED is posted before the reader call so the view shows the cancel message first;
        // postValue lets this run off the main thread.
        _state.postValue(CardPaymentState.UPDATED);
        cardReaderUtil.cancelTransaction(order.orderId);
    }

    private void _retry() {
        cardReaderUtil.retryTransaction(order);
    }

    private void _update() {
        _state.postValue(CardPaymentState.UPDATED);
    }
}

/*
 * Loads the current event's orders, or one order's details, through OrderProvider and reports
 * progress through the inherited state as LOADING, COMPLETE, UPDATED or ERROR. The view adds LOAD
 * or UPDATE and reads the public fields once the state changes. Any other event is ignored.
 */
package com.selvoza.androidapp.controllers;

import com.selvoza.androidapp.models.Order;
import com.selvoza.androidapp.models.POSOrder;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.providers.OrderProvider;
import com.selvoza.androidapp.shared.Controller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class OrdersController extends Controller<Controller.ViewEvent, Controller.ViewState> {

    /**
     * A successful LOAD replaces this list as a whole, and error holds the message of the last
     * failure.
     */
    public List<Order> orders = new ArrayList<>();
    public Order order;
    public POSOrder orderDetails;
    public String error;

    private final OrderProvider _provider;

    public OrdersController() {
        _provider = OrderProvider.getInstance();
    }

    @Override
    public void add(ViewEvent event) {
        switch (event) {
            case LOAD:
                _load();
                break;
            case UPDATE:
                _update();
                break;
        }
    }

    private void _load() {
        // LOADING is set on the calling thread before the worker starts, and the worker posts
        // COMPLETE or ERROR later.
        _state.setValue(ViewState.LOADING);
        new Thread() {
            @Override
            public void run() {
                try {
                    Future<List<Order>> future = _provider.getOrders(String.valueOf(EventProvider.getInstance().getId()));
                    orders = future.get();
                    _state.postValue(ViewState.COMPLETE);

                } catch (ExecutionException | InterruptedException e) {
                    error = e.getCause().getMessage();
                    _state.postValue(ViewState.ERROR);
                }
            }
        }.start();
    }

    /**
     * This runs on the thread that added UPDATE and blocks it until the provider answers. order
     * must be set first, because its id is read here.
     */
    private void _update() {
        try {
            Future<?> future = _provider.getOrderDetails(order.id);
            orderDetails = (POSOrder) future.get();
            _state.postValue(ViewState.UPDATED);
        } catch (ExecutionException | InterruptedException e) {
            error = e.getCause().getMessage();
            _state.postValue(ViewState.ERROR);
        }

    }
}

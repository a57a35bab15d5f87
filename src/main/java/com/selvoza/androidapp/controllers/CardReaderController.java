/*
 * Supports the card reader screen: it finds, lists, connects and stores card readers through the
 * shared CardReaderUtil and reports progress through the view state. filteredList is what the view
 * shows, and several branches make it the same list object as cardReaders, so clearing either list
 * clears both. type and commType choose which readers to look for, and cr must be set before
 * CONNECT.
 */
package com.selvoza.androidapp.controllers;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.selvoza.androidapp.models.CardReader;
import com.selvoza.androidapp.models.Event;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.providers.POSProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.utils.CardReaderUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

public class CardReaderController extends Controller<CardReaderController.CardReaderEvent, Controller.ViewState> {
    public List<CardReader> cardReaders = new ArrayList<>();
    public List<CardReader> savedReader = new ArrayList<>();
    public List<CardReader> filteredList = new ArrayList<>();

    public CardReader cr;
    public CardReader connectedReader;
    public String code;
    public String errorMsg;

    public CardReaderUtil cardReaderUtil = CardReaderUtil.getInstance();
    public CardReader.ConnectionType commType = CardReader.ConnectionType.BT;
    public Event.SalesAccount salesAccount = EventProvider.getInstance().getPlatform();
    public CardReader.ReaderType type = CardReader.ReaderType.Stripe;

    public enum CardReaderEvent {
        LOAD, DISCOVER, SAVE, CONNECT, DISCONNECT, UPDATE, REGISTER, RELOAD
    }

    @Override
    public void add(CardReaderEvent event) {
        switch (event) {
            case LOAD -> _load();
            case SAVE -> _save();
            case DISCOVER -> _discover();
            case CONNECT -> _connect();
            case DISCONNECT -> _disconnect();
            case UPDATE -> _update();
            case REGISTER -> _register();
            case RELOAD -> _reload();
        }
    }

    /**
     * Branches are checked in priority order: a connected reader first, then a reconnect in
     * progress, then the SalesAccount.Stripe platform; any other case ends at once with COMPLETE.
     */
    private void _load() {
        _state.postValue(ViewState.LOADING);

        if (cardReaderUtil.getStatus().equals(CardReaderUtil.Status.CONNECTED)) {
            connectedReader = cardReaderUtil.getConnectedReader();
            // If the status is CONNECTED but no reader object is returned, the lists are left
            // unchanged.
            if (connectedReader == null) {
                _state.postValue(ViewState.COMPLETE);
                return;
            }

            filteredList.clear();
            filteredList.add(connectedReader);
            type = connectedReader != null ? connectedReader.type : type;

            _state.postValue(ViewState.COMPLETE);
        } else if (cardReaderUtil.previousReader != null && cardReaderUtil.getStatus().equals(CardReaderUtil.Status.CONNECTING)) {
            type = cardReaderUtil.previousReader.type;
            // contains relies on equals, so repeated loads add the previous reader only once;
            // filteredList then becomes the same list as cardReaders.
            if (!cardReaders.contains(cardReaderUtil.previousReader)) cardReaders.add(cardReaderUtil.previousReader);
            filteredList = cardReaders;

            _state.postValue(ViewState.COMPLETE);
        } else if (EventProvider.getInstance().getPlatform().equals(Event.SalesAccount.Stripe)) {
            if (connectedReader != null) {
                filteredList.clear();
                // The connected reader is listed only when its connection type matches commType;
                // after a switch to another type the list stays empty.
                if (connectedReader.connectionType == commType) filteredList.add(connectedReader);

                // This branch posts LOADED rather than COMPLETE.
                _state.postValue(ViewState.LOADED);
            } else {
                _update();
            }
        } else {
            _state.postValue(ViewState.COMPLETE);
        }
    }

    private void _discover() {
        _state.postValue(ViewState.LOADING);

        // Only these two platforms discover from here, choosing the discovery call by reader type;
        // any other reader type ends with COMPLETE.
        if (EventProvider.getInstance().getPlatform().equals(Event.SalesAccount.Bluefin) ||
                EventProvider.getInstance().getPlatform().equals(Event.SalesAccount.Payfactory)) {

            if (type.equals(CardReader.ReaderType.BBPOS)) {
                cardReaderUtil.discoverBBPOSReader();
            } else if (type.equals(CardReader.ReaderType.PAX)) {
                cardReaderUtil.discoverPAXReader();
            } else {
                _state.postValue(ViewState.COMPLETE);
            }
        }
    }

    private void _update() {
        // Stripe discovery applies only to that platform; any other platform completes at once.
        if (!EventProvider.getInstance().getPlatform().equals(Event.SalesAccount.Stripe)) {
            _state.postValue(ViewState.COMPLETE);
            return;
        }

        if (connectedReader != null) {
            filteredList.clear();
            if (connectedReader.connectionType == commType) filteredList.add(connectedReader);

            _state.postValue(ViewState.COMPLETE);
        } else {
            cardReaders.clear();
            filteredList.clear();
            // The lists are cleared and LOADING is posted before discovery, so the view shows an
            // empty list while the search runs.
            _state.postValue(ViewState.LOADING);

            cardReaderUtil.discoverStripeReadersByType(commType)
                    .thenAccept(readers -> {
                        // The returned list replaces both fields as a single shared object.
                        cardReaders = readers;
                        filteredList = cardReaders;
                        _state.postValue(ViewState.COMPLETE);
                    }).exceptionally(ex -> {
                        ex.printStackTrace();
                        // Failure still posts COMPLETE, so the view tells a failure from an empty
                        // result only by checking errorMsg.
                        errorMsg = "Something went wrong discovering card readers.";
                        _state.postValue(ViewState.COMPLETE);
                        return null;
                    });
        }
    }

    private void _register() {
        var executors = Executors.newCachedThreadPool();
        // get() blocks a background thread until registration ends; only success posts COMPLETE,
        // while a failure is printed and no state is posted.
        executors.execute(() -> {
            try {
                POSProvider.getInstance().registerDevice(code).get();

                _state.postValue(ViewState.COMPLETE);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        });
    }

    private void _save() {
        Gson gson = new Gson();
        // The saved list is stored as JSON under "readers"; apply writes it in the background, and
        // an empty list is stored as "[]".
        String json = gson.toJson(savedReader);

        SharedPreferences.Editor editor = Application.getPreferences().edit();
        editor.putString("readers", json);
        editor.apply();

        _state.postValue(ViewState.COMPLETE);
    }

    private void _saveConnectedReader(CardReader reader) {
        Gson gson = new Gson();
        String json = gson.toJson(reader);

        SharedPreferences.Editor editor = Application.getPreferences().edit();
        editor.putString("connectedReader", json);
        editor.apply();

        _state.postValue(ViewState.COMPLETE);
    }

    private void _connect() {
        cardReaderUtil.connect(cr);
    }

    private void _disconnect() {
        cardReaderUtil.disconnect();
    }

    private void _reload() {
        if (connectedReader != null && EventProvider.getInstance().getPlatform().equals(Event.SalesAccount.Stripe))
            _state.setValue(ViewState.LOADED);
    }
}

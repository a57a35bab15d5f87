/*
 * Keeps per-event-type lists of API callback objects and delivers each incoming event to them. The
 * register and unregister methods add or remove one listener for every event type its interface
 * covers, and the one-argument constructor registers a single combined listener for all of them.
 * handle looks up the list for the event's type, copies it, and passes each listener to
 * handleAllListeners, which runs the handler for every listener interface the object implements.
 * Each handler matches the event type, reads named values from the event data, logs, and calls one
 * callback; error types go through listenerHandleError.
 */
package com.elvevo.core.admin;

import com.elvevo.core.CoreBinLookupResponse;
import com.elvevo.core.CoreCloseBatchResponse;
import com.elvevo.core.CoreClosedBatchesDataResponse;
import com.elvevo.core.CoreDccInquiryResponse;
import com.elvevo.core.CoreLoyaltyCardData;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSecureCardResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreTransactionReports;
import com.elvevo.core.CoreTransactions;
import com.elvevo.core.common.contracts.CoreAPIDeviceListener;
import com.elvevo.core.common.contracts.CoreAPIErrorListener;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.contracts.CoreAPIMessageListener;
import com.elvevo.core.common.contracts.CoreAPIRefundListener;
import com.elvevo.core.common.contracts.CoreAPIReportingListener;
import com.elvevo.core.common.contracts.CoreAPIReversalListener;
import com.elvevo.core.common.contracts.CoreAPISaleListener;
import com.elvevo.core.common.contracts.CoreAPISecureCardListener;
import com.elvevo.core.common.contracts.CoreAPISettingsListener;
import com.elvevo.core.common.contracts.CoreAPIUpdateListener;
import com.elvevo.core.common.enums.Button;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.RequestManualEntryType;
import com.elvevo.core.common.enums.RequestPinType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives events by overriding handle from EventListener. The only state is the listeners map, a
 * plain HashMap with no locking, which both registration and dispatch read and change.
 */
class AdminListenerBase extends EventListener {

    /**
     * Every message built from this prefix adds its own leading space, so log lines read with two
     * spaces after the colon, as in "AdminListenerBase:  init ".
     */
    private static String LOG_NAME = "AdminListenerBase: ";

    /**
     * Maps each event type to the listeners registered for it. Values are typed as
     * CoreAPIErrorListener because every typed interface passed to addListener must be assignable
     * to it; handleAllListeners recovers the specific interface with instanceof. A type's list is
     * created on its first registration and stays in the map, possibly empty, after its listeners
     * are removed.
     */
    private HashMap<EventTypeEnum, ArrayList<CoreAPIErrorListener>> listeners = new HashMap<EventTypeEnum, ArrayList<CoreAPIErrorListener>>();

    /**
     * Registers the one object under every event type of all nine categories, 44 list entries in
     * all, so it is offered every event type this class has a branch for.
     */
    AdminListenerBase(CoreAPIListener listener) {
        AdminLogger.getInstance().log(LOG_NAME + " init ", LogLevel.LEVEL_INFO);
        this.registerCoreAPIBaseListener(listener);
    }

    //No callback registered at this point.
    AdminListenerBase() { AdminLogger.getInstance().log(LOG_NAME + " init ", LogLevel.LEVEL_INFO); }

    /**
     * Creates the type's list on first use and then appends the listener. A null listener is
     * stored like any other, and handle skips it later. Any exception raised inside is caught and
     * dropped, so the caller gets no sign that a registration failed.
     */
    private void addListener(EventTypeEnum type, CoreAPIErrorListener listener){
        try {
            if (listeners.get(type) == null) {
                listeners.put(type, new ArrayList<>());
            }

            // Removing an equal entry first means a repeated registration moves the listener to
            // the end of the list instead of adding it twice, so handle calls it at most once per
            // event. For example, registering the same sale listener twice leaves one entry in
            // each of its sixteen lists.
            removeListener(type, listener);
            listeners.get(type).add(listener);
        } catch (Exception e){}
    }

    /**
     * ArrayList.remove(Object) drops only the first entry that equals the listener. An unknown
     * type or an absent listener changes nothing, and the list stays in the map even when it
     * becomes empty.
     */
    private void removeListener(EventTypeEnum type, CoreAPIErrorListener listener){
        try {
            if(listeners.containsKey(type)){
                listeners.get(type).remove(listener);
            }
        } catch (Exception e){}
    }

    /**
     * Passes the same object to each category's register method, which compiles only because
     * CoreAPIListener is assignable to all nine interfaces; each call writes its own log line
     * before adding.
     */
    private void registerCoreAPIBaseListener(CoreAPIListener listener) {
        AdminLogger.getInstance().log(LOG_NAME + " registerCoreAPIBaseListener ", LogLevel.LEVEL_INFO);
        this.registerCoreAPIDeviceListener(listener);
        this.registerCoreAPIReportingListener(listener);
        this.registerCoreAPISaleListener(listener);
        this.registerCoreAPISecureCardListener(listener);
        this.registerCoreAPISettingsListener(listener);
        this.registerCoreAPIRefundListener(listener);
        this.registerCoreAPIReversalListener(listener);
        this.registerCoreAPIUpdateListener(listener);
        this.registerCoreAPIMessageListener(listener);
    }

    /**
     * Removes the listener from all 44 type lists. The lists themselves remain, so if no other
     * listener is left, a later event of one of those types logs a listener count of 0 rather than
     * the not-registered error.
     */
    void unRegisterCoreAPIListener(CoreAPIListener listener) {
        AdminLogger.getInstance().log(LOG_NAME + " unRegisterCoreAPIListener ", LogLevel.LEVEL_INFO);
        this.unRegisterCoreAPIDeviceListener(listener);
        this.unRegisterCoreAPIReportingListener(listener);
        this.unRegisterCoreAPISaleListener(listener);
        this.unRegisterCoreAPISecureCardListener(listener);
        this.unRegisterCoreAPISettingsListener(listener);
        this.unRegisterCoreAPIRefundListener(listener);
        this.unRegisterCoreAPIReversalListener(listener);
        this.unRegisterCoreAPIUpdateListener(listener);
        this.unRegisterCoreAPIMessageListener(listener);
    }

    /**
     * Covers the ten device event types that listenerHandleDevice has branches for. A type added
     * here needs a matching branch there and a matching removal in
     * unRegisterCoreAPIDeviceListener; otherwise the listener is offered the event and ignores it,
     * or stays in that list after unregistering.
     */
    void registerCoreAPIDeviceListener(CoreAPIDeviceListener listener) {
        AdminLogger.getInstance().log(LOG_NAME + " registerCoreAPIDeviceListener ", LogLevel.LEVEL_INFO);
        addListener(EventTypeEnum.DEVICE_CONNECTED, listener);
        addListener(EventTypeEnum.DEVICE_DISCONNECTED, listener);
        addListener(EventTypeEnum.ERROR_DEVICE, listener);
        addListener(EventTypeEnum.SELECT_APPLICATION_REQUIRED, listener);
        addListener(EventTypeEnum.SELECT_BLUETOOTH_REQUIRED, listener);
        addListener(EventTypeEnum.AUTO_CONFIG_PROGRESS_UPDATE, listener);
        addListener(EventTypeEnum.SELECT_SERIAL_REQUIRED, listener);
        addListener(EventTypeEnum.DEVICE_INFO_RETRIEVED, listener);
        addListener(EventTypeEnum.BUTTON_PRESS, listener);
        addListener(EventTypeEnum.ERROR_DEVICE_SETTINGS, listener);
    }

    /**
     * Must name the same ten types as registerCoreAPIDeviceListener, because removal goes list by
     * list and a type left out keeps the listener in that list.
     */
    void unRegisterCoreAPIDeviceListener(CoreAPIDeviceListener listener) {
        AdminLogger.getInstance().log(LOG_NAME + " unRegisterCoreAPIDeviceListener ", LogLevel.LEVEL_INFO);
        removeListener(EventTypeEnum.DEVICE_CONNECTED, listener);
        removeListener(EventTypeEnum.DEVICE_DISCONNECTED, listener);
        removeListener(EventTypeEnum.ERROR_DEVICE, listener);
        removeListener(EventTypeEnum.SELECT_APPLICATION_REQUIRED, listener);
        removeListener(EventTypeEnum.SELECT_BLUETOOTH_REQUIRED, listener);
        removeListener(EventTypeEnum.AUTO_CONFIG_PROGRESS_UPDATE, listener);
        removeListener(EventTypeEnum.SELECT_SERIAL_REQUIRED, listener);
        removeListener(EventTypeEnum.DEVICE_INFO_RETRIEVED, listener);
        removeListener(EventTypeEnum.BUTTON_PRESS, listener);
        removeListener(EventTypeEnum.ERROR_DEVICE_SETTINGS, listener);
    }

    /**
     * Seven reporting types, each with a branch in listenerHandleReporting; ERROR_REPORTING is the
     * only one that goes through listenerHandleError.
     */
    void registerCoreAPIReportingListener(CoreAPIReportingListener listener) {
        AdminLogger.getInstance().log(LOG_NAME + " registerCoreAPIReportingListener ", LogLevel.LEVEL_INFO);
        addListener(EventTypeEnum.TRANSACTIONS_RETRIEVED, listener);
        addListener(EventTypeEnum.TRANSACTION_RETRIEVED, listener);
        addListener(EventTypeEnum.CLOSE_TRANSACTION_BATCH_RESPONSE, listener);
        addListener(EventTypeEnum.ERROR_REPORTING, listener);
        addListener(EventTypeEnum.TRANSACTION_REPORT_RETRIEVED, listener);
        addListener(EventTypeEnum.CLOSED_BATCHES_SUMMARY_RESPONSE, listener);
        addListener(EventTypeEnum.CLOSED_BATCH_TRANSACTIONS_RESPONSE, listener);
    }

    /**
     * Mirrors the seven types of registerCoreAPIReportingListener one for one.
     */
    void unRegisterCoreAPIReportingListener(CoreAPIReportingListener listener) {
        AdminLogger.getInstance().log(LOG_NAME + " unRegisterCoreAPIReportingListener ", LogLevel.LEVEL_INFO);
        removeListener(EventTypeEnum.TRANSACTIONS_RETRIEVED, listener);
        removeListener(EventTypeEnum.TRANSACTION_RETRIEVED, listener);
        removeListener(EventTypeEnum.CLOSE_TRANSACTION_BATCH_RESPONSE, listener);
        removeListener(EventTypeEnum.ERROR_REPORTING, listener);
        removeListener(EventTypeEnum.TRANSACTION_REPORT_RETRIEVED, listener);
        removeListener(EventTypeEnum.CLOSED_BATCHES_SUMMARY_RESPONSE, listener);
        removeListener(EventTypeEnum.CLOSED_BATCH_TRANSACTIONS_RESPONSE, listener);
    }


    /**
     * Sixteen sale types, the largest group. ERROR_SALE is the only one routed to
     * listenerHandleError, and SALE_RETRIEVED and OFFLINE_TRANSACTION also read a terminal object
     * from the event before deciding what to call.
     */
    void registerCoreAPISaleListener(CoreAPISaleListener listener) {
        AdminLogger.getInstance().log(LOG_NAME + " registerCoreAPISaleListener ", LogLevel.LEVEL_INFO);
        addListener(EventTypeEnum.TRANSACTION_FINISHED, listener);
        addListener(EventTypeEnum.REQUEST_DCC_SELECTION, listener);
        addListener(EventTypeEnum.SALE_RETRIEVED, listener);
        addListener(EventTypeEnum.SIGNATURE_REQUIRED, listener);
        addListener(EventTypeEnum.REQUEST_AMOUNT, listener);
        addListener(EventTypeEnum.LOYALTY_CARD_DATA_RETRIEVED, listener);
        addListener(EventTypeEnum.GIFT_CARD_DATA_RETRIEVED, listener);
        addListener(EventTypeEnum.OFFLINE_TRANSACTION, listener);
        addListener(EventTypeEnum.ERROR_SALE, listener);
        addListener(EventTypeEnum.BALANCE_INQUIRY_RETRIEVED, listener);
        addListener(EventTypeEnum.REQUEST_PIN, listener);
        addListener(EventTypeEnum.REQUEST_EXPIRY_DATE, listener);
        addListener(EventTypeEnum.REQUEST_CVV, listener);
        addListener(EventTypeEnum.REQUEST_MANUAL_ENTRY, listener);
        addListener(EventTypeEnum.REQUEST_CASH_BACK_AMOUNT, listener);
        addListener(EventTypeEnum.REQUEST_SURCHARGE_CONFIRM, listener);
    }

    /**
     * Must list the same sixteen types as registerCoreAPISaleListener; a type left out here keeps
     * the listener in that list after unregistering.
     */
    void unRegisterCoreAPISaleListener(CoreAPISaleListener listener) {
        AdminLogger.getInstance().log(LOG_NAME + " unRegisterCoreAPISaleListener ", LogLevel.LEVEL_INFO);
        removeListener(EventTypeEnum.TRANSACTION_FINISHED, listener);
        removeListener(EventTypeEnum.REQUEST_DCC_SELECTION, listener);
        removeListener(EventTypeEnum.SALE_RETRIEVED, listener);
        removeListener(EventTypeEnum.SIGNATURE_REQUIRED, listener);
        removeListener(EventTypeEnum.REQUEST_AMOUNT, listener);
        removeListener(EventTypeEnum.LOYALTY_CARD_DATA_RETRIEVED, listener);
        removeListener(EventTypeEnum.GIFT_CARD_DATA_RETRIEVED, listener);
        removeListener(EventTypeEnum.OFFLINE_TRANSACTION, listener);
        removeListener(EventTypeEnum.ERROR_SALE, listener);
        removeListener(EventTypeEnum.BALANCE_INQUIRY_RETRIEVED, listener);
        removeListener(EventTypeEnum.REQUEST_PIN, listener);
        removeListener(EventTypeEnum.REQUEST_EXPIRY_DATE, listener);
        removeListener(EventTypeEnum.REQUEST_CVV, listener);
        removeListener(EventTypeEnum.REQUEST_MANUAL_ENTRY, listener);
        removeListener(EventTypeEnum.REQUEST_CASH_BACK_AMOUNT, listener);
        removeListener(EventTypeEnum.REQUEST_SURCHARGE_CONFIRM, listener);
    }

    /**
     * This and the remaining categories each pair one result type with one error type, and every
     * one of those error types is in the set that listenerHandleError accepts.
     */
    void registerCoreAPISecureCardListener(CoreAPISecureCardListener listener) {
        AdminLogger.getInstance().log(LOG_NAME + " registerCoreAPISecureCardListener ", LogLevel.LEVEL_INFO);
        addListener(EventTypeEnum.SECURECARD_RESPONSE, listener);
        addListener(EventTypeEnum.ERROR_SECURE_CARD, listener);
    }

    void unRegisterCoreAPISecureCardListener(CoreAPISecureCardListener listener) {
        AdminLogger.getInstance().log(LOG_NAME + " unRegisterCoreAPISecureCardListener ", LogLevel.LEVEL_INFO);
        removeListener(EventTypeEnum.SECURECARD_RESPONSE, listener);
        removeListener(EventTypeEnum.ERROR_SECURE_CARD, listener);
    }

    void registerCoreAPISettingsListener(CoreAPISettingsListener listener) {
        AdminLogger.getInstance().log(LOG_NAME + " registerCoreAPISettingsListener ", LogLevel.LEVEL_INFO);
        addListener(EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED, listener);
        addListener(EventTypeEnum.ERROR_SETTINGS, listener);
    }

    void unRegisterCoreAPISettingsListener(CoreAPISettingsListener listener) {
        AdminLogger.getInstance().log(LOG_NAME + " unRegisterCoreAPISettingsListener ", LogLevel.LEVEL_INFO);
        removeListener(EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED, listener);
        removeListener(EventTypeEnum.ERROR_SETTINGS, listener);
    }

    void registerCoreAPIRefundListener(CoreAPIRefundListener listener) {
        AdminLogger.getInstance().log(LOG_NAME + " registerCoreAPIRefundListener ", LogLevel.LEVEL_INFO);
        addListener(EventTypeEnum.REFUND_RETRIEVED, listener);
        addListener(EventTypeEnum.ERROR_REFUND, listener);
    }

    void unRegisterCoreAPIRefundListener(CoreAPIRefundListener listener) {
        AdminLogger.getInstance().log(LOG_NAME + " unRegisterCoreAPIRefundListener ", LogLevel.LEVEL_INFO);
        removeListener(EventTypeEnum.REFUND_RETRIEVED, listener);
        removeListener(EventTypeEnum.ERROR_REFUND, listener);
    }

    void registerCoreAPIReversalListener(CoreAPIReversalListener listener) {
        AdminLogger.getInstance().log(LOG_NAME + " registerCoreAPIReversalListener ", LogLevel.LEVEL_INFO);
        addListener(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED, listener);
        addListener(EventTypeEnum.ERROR_REVERSAL, listener);
    }

    void unRegisterCoreAPIReversalListener(CoreAPIReversalListener listener) {
        AdminLogger.getInstance().log(LOG_NAME + " unRegisterCoreAPIReversalListener ", LogLevel.LEVEL_INFO);
        removeListener(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED, listener);
        removeListener(EventTypeEnum.ERROR_REVERSAL, listener);
    }

    void registerCoreAPIUpdateListener(CoreAPIUpdateListener listener) {
        AdminLogger.getInstance().log(LOG_NAME + " registerCoreAPIUpdateListener ", LogLevel.LEVEL_INFO);
        addListener(EventTypeEnum.UPDATE_TRANSACTION_RETRIEVED, listener);
        addListener(EventTypeEnum.ERROR_UPDATE, listener);
    }

    void unRegisterCoreAPIUpdateListener(CoreAPIUpdateListener listener) {
        AdminLogger.getInstance().log(LOG_NAME + " unRegisterCoreAPIUpdateListener ", LogLevel.LEVEL_INFO);
        removeListener(EventTypeEnum.UPDATE_TRANSACTION_RETRIEVED, listener);
        removeListener(EventTypeEnum.ERROR_UPDATE, listener);
    }

    /**
     * Messages have no error type, so a listener registered only through this method never
     * receives onError from this class.
     */
    void registerCoreAPIMessageListener(CoreAPIMessageListener listener) {
        AdminLogger.getInstance().log(LOG_NAME + " registerCoreAPIMessageListener ", LogLevel.LEVEL_INFO);
        addListener(EventTypeEnum.USER_MESSAGES, listener);
    }

    void unRegisterCoreAPIMessageListener(CoreAPIMessageListener listener) {
        AdminLogger.getInstance().log(LOG_NAME + " unRegisterCoreAPIMessageListener ", LogLevel.LEVEL_INFO);
        removeListener(EventTypeEnum.USER_MESSAGES, listener);
    }

    //Presents the event to every listener registered for its type
    @Override
    void handle(Event event) {
        // A type that was never registered logs an error and reaches no one, while a type whose
        // list exists but has been emptied logs a count of 0 and no error.
        if (listeners.containsKey(event.getEnumType())){
            // Iterates over a copy, so a callback that registers or unregisters listeners changes
            // the live list without breaking this loop with a ConcurrentModificationException;
            // such changes apply from the next event on.
            ArrayList<CoreAPIErrorListener> listeners_clone = new ArrayList<CoreAPIErrorListener>(listeners.get(event.getEnumType()));

            AdminLogger.getInstance().log(LOG_NAME + " Number of listeners " + listeners_clone.size(), LogLevel.LEVEL_INFO);
            for (CoreAPIErrorListener l : listeners_clone) {
                // Null entries, which addListener does not reject, are skipped here.
                if(l != null) {
                    handleAllListeners(event, l);
                }
            }
        } else {
            AdminLogger.getInstance().log(LOG_NAME +" LISTENER NOT REGISTERED", LogLevel.LEVEL_ERROR);
        }
    }


    //Passes the event to the handler of every listener interface the listener implements
    private void handleAllListeners(Event event, CoreAPIErrorListener listener){
        // The checks are independent ifs rather than else-if, so an object that implements several
        // interfaces is offered the event by each matching handler. The handlers' event types do
        // not overlap, so at most one of them calls back. For example, ERROR_REFUND sent to a full
        // CoreAPIListener runs all nine handlers, but only listenerHandleRefund acts.
        if (listener instanceof CoreAPIDeviceListener) {
            listenerHandleDevice(event, (CoreAPIDeviceListener) listener);
        }
        if (listener instanceof CoreAPIReportingListener) {
            listenerHandleReporting(event, (CoreAPIReportingListener) listener);
        }
        if (listener instanceof CoreAPISaleListener) {
            listenerHandleSale(event, (CoreAPISaleListener) listener);
        }
        if (listener instanceof CoreAPISecureCardListener) {
            listenerHandleSecure(event, (CoreAPISecureCardListener) listener);
        }
        if (listener instanceof CoreAPISettingsListener) {
            listenerHandleSettings(event, (CoreAPISettingsListener) listener);
        }
        if (listener instanceof CoreAPIReversalListener) {
            listenerHandleReversal(event, (CoreAPIReversalListener) listener);
        }
        if (listener instanceof CoreAPIRefundListener) {
            listenerHandleRefund(event, (CoreAPIRefundListener) listener);
        }
        if (listener instanceof CoreAPIUpdateListener) {
            listenerHandleUpdate(event, (CoreAPIUpdateListener) listener);
        }
        if (listener instanceof CoreAPIMessageListener) {
            listenerHandleMessage(event, (CoreAPIMessageListener) listener);
        }
    }
    private void listenerHandleMessage(Event event, CoreAPIMessageListener listener) {
        if (event.getEnumType().equals(EventTypeEnum.USER_MESSAGES)) {
            // The "message" value is used both for the log text, through toString, and as the
            // onMessage argument.
            CoreMessage message = (CoreMessage) event.getEventData().get("message");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPIMessageListener onMessage " + message.toString(), LogLevel.LEVEL_INFO);
            listener.onMessage(message);
        }
    }

    /**
     * UPDATE_TRANSACTION_RETRIEVED passes the "updateResponse" value on unchanged, ERROR_UPDATE
     * goes to listenerHandleError, and any other type does nothing here.
     */
    private void listenerHandleUpdate(Event event, CoreAPIUpdateListener listener) {
        if (event.getEnumType().equals(EventTypeEnum.UPDATE_TRANSACTION_RETRIEVED)) {
            CoreResponse response = (CoreResponse) event.getEventData().get("updateResponse");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPIUpdateListener updateResponse ", LogLevel.LEVEL_INFO);
            listener.onRequestUpdateResponse(response);
        } else if (event.getEnumType().equals(EventTypeEnum.ERROR_UPDATE)) {
            listenerHandleError(event, listener);
        }
    }

    /**
     * A refund result is read from the generic "response" key; the event type, not the key,
     * decides the cast, since other types store different classes under that same key.
     */
    private void listenerHandleRefund(Event event, CoreAPIRefundListener listener) {
        if (event.getEnumType().equals(EventTypeEnum.REFUND_RETRIEVED)) {
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPIRefundListener onRefundResponse ", LogLevel.LEVEL_INFO);
            listener.onRefundResponse((CoreResponse) event.getEventData().get("response"));
        } else if (event.getEnumType().equals(EventTypeEnum.ERROR_REFUND)) {
            listenerHandleError(event, listener);
        }
    }

    private void listenerHandleReversal(Event event, CoreAPIReversalListener listener) {
        // Events flagged as plugin requests are not passed to the listener.
        Boolean isPluginRequest = event.getEventData().containsKey("isPluginRequest") ? (Boolean) event.getEventData().get("isPluginRequest") : null;
        // A missing key or a null value leaves the flag null, and the event is delivered. Only a
        // true value stops it, and it stops ERROR_REVERSAL as well as
        // TRANSACTION_REVERSAL_RETRIEVED. The check runs before the type test, so it is also
        // evaluated for every non-reversal event offered to a reversal listener.
        if (isPluginRequest != null && isPluginRequest)
            return;

        if (event.getEnumType().equals(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED)) {
            CoreResponse response = (CoreResponse) event.getEventData().get("reversal");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPIReversalListener onReversalRetrieved ", LogLevel.LEVEL_INFO);
            listener.onReversalRetrieved(response);
        } else if (event.getEnumType().equals(EventTypeEnum.ERROR_REVERSAL)) {
            listenerHandleError(event, listener);
        }
    }

    /**
     * Each branch reads the value stored under its own key and hands it to one callback. Only
     * ERROR_DEVICE_SETTINGS goes through listenerHandleError; ERROR_DEVICE is handled in this
     * method and carries a CoreDeviceError rather than a CoreError.
     */
    private void listenerHandleDevice(Event event, CoreAPIDeviceListener listener) {
        if (event.getEnumType().equals(EventTypeEnum.DEVICE_CONNECTED)) {
            DeviceEnum device = (DeviceEnum) event.getEventData().get("device");
            // The generic cast is unchecked because of erasure, so the map's key and value types
            // are not verified here; a mismatch would surface only when the listener reads an
            // entry.
            HashMap<String, String> deviceInfo = (HashMap<String, String>) event.getEventData().get("deviceInfo");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPIDeviceListener onDeviceConnected " + device.toString(), LogLevel.LEVEL_INFO);
            listener.onDeviceConnected(device, deviceInfo);
        } else if (event.getEnumType().equals(EventTypeEnum.DEVICE_DISCONNECTED)) {
            DeviceEnum device = (DeviceEnum) event.getEventData().get("device");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPIDeviceListener onDeviceDisconnected " + device.toString(), LogLevel.LEVEL_INFO);
            listener.onDeviceDisconnected(device);
        } else if (event.getEnumType().equals(EventTypeEnum.ERROR_DEVICE)) {
            CoreDeviceError error = (CoreDeviceError) event.getEventData().get("error");

            // The message defaults to an empty string unless a "message" entry exists and is a
            // String. A value of another type, such as an Integer, is ignored, so onDeviceError
            // receives "".
            String message = "";
            if (event.getEventData().containsKey("message") && event.getEventData().get("message") instanceof String) {
                message = (String) event.getEventData().get("message");
            }

            AdminLogger.getInstance().log(LOG_NAME + " CoreAPIDeviceListener onDeviceError " + error.toString(), LogLevel.LEVEL_ERROR);
            listener.onDeviceError(error, message);

        } else if (event.getEnumType().equals(EventTypeEnum.SELECT_APPLICATION_REQUIRED)) {
            // The application list is handed over as the same object held in the event data, not a
            // copy.
            ArrayList<String> applications = (ArrayList<String>) event.getEventData().get("applications");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPIDeviceListener onSelectApplication ", LogLevel.LEVEL_INFO);
            listener.onSelectApplication(applications);
        } else if (event.getEnumType().equals(EventTypeEnum.SELECT_BLUETOOTH_REQUIRED)) {
            // Bluetooth devices come as a list of Object, so the listener decides how to read each
            // element.
            ArrayList<Object> devices = (ArrayList<Object>) event.getEventData().get("devices");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPIDeviceListener onSelectBTDevice ", LogLevel.LEVEL_INFO);
            listener.onSelectBTDevice(devices);
        } else if (event.getEnumType().equals(EventTypeEnum.AUTO_CONFIG_PROGRESS_UPDATE)) {
            String progress = (String) event.getEventData().get("progress");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPIDeviceListener onAutoConfigProgressUpdate ", LogLevel.LEVEL_INFO);
            listener.onAutoConfigProgressUpdate(progress);
        } else if (event.getEnumType().equals(EventTypeEnum.SELECT_SERIAL_REQUIRED)) {
            ArrayList<String> ports = (ArrayList<String>) event.getEventData().get("ports");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPIDeviceListener onSelectSerialPort ", LogLevel.LEVEL_INFO);
            listener.onSelectSerialPort(ports);
        } else if (event.getEnumType().equals(EventTypeEnum.DEVICE_INFO_RETRIEVED)) {
            HashMap<String, String> deviceInfo = (HashMap<String, String>) event.getEventData().get("deviceInfo");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPIDeviceListener onDeviceInfoReturned ", LogLevel.LEVEL_INFO);
            listener.onDeviceInfoReturned(deviceInfo);
        } else if (event.getEnumType().equals(EventTypeEnum.BUTTON_PRESS)) {
            // A BUTTON_PRESS event carries a Button value under "button", which is passed on
            // unchanged.
            Button button = (Button) event.getEventData().get("button");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPIDeviceListener onButtonPressed ", LogLevel.LEVEL_INFO);
            listener.onButtonPressed(button);
        } else if (event.getEnumType().equals(EventTypeEnum.ERROR_DEVICE_SETTINGS)) {
            listenerHandleError(event, listener);
        }

    }

    private void listenerHandleError(Event event, CoreAPIErrorListener listener){
        // Acts only for the eight error types listed, which are exactly the error branches that
        // call this method; ERROR_DEVICE is not among them. The null check matters only for direct
        // calls, since handle already skips null listeners.
        if (listener != null && (event.getEnumType().equals(EventTypeEnum.ERROR_SALE) || event.getEnumType().equals(EventTypeEnum.ERROR_REFUND)|| event.getEnumType().equals(EventTypeEnum.ERROR_SETTINGS) || event.getEnumType().equals(EventTypeEnum.ERROR_UPDATE) || event.getEnumType().equals(EventTypeEnum.ERROR_SECURE_CARD)
                || event.getEnumType().equals(EventTypeEnum.ERROR_REVERSAL) || event.getEnumType().equals(EventTypeEnum.ERROR_REPORTING) || event.getEnumType().equals(EventTypeEnum.ERROR_DEVICE_SETTINGS))) {
            CoreError error = (CoreError) event.getEventData().get("error");
            String message = "";
            // As in the ERROR_DEVICE branch, a "message" entry that is missing or not a String
            // leaves the message as an empty string.
            if(event.getEventData().containsKey("message") && event.getEventData().get("message") instanceof String){
                message = (String) event.getEventData().get("message");
            }
            // A missing or null "error" value becomes ERROR_UNKNOWN, so onError always receives a
            // non-null CoreError and the log line can call toString on it. For example, an
            // ERROR_SALE event holding only the message "timeout" leads to onError(ERROR_UNKNOWN,
            // "timeout").
            if (error == null) {
                error = CoreError.ERROR_UNKNOWN;
            }
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPIListener onError " + error.toString() +" " + message, LogLevel.LEVEL_ERROR);
            listener.onError(error, message);

        }
    }

    private void listenerHandleReporting(Event event, CoreAPIReportingListener listener){
        // TRANSACTIONS_RETRIEVED and CLOSED_BATCH_TRANSACTIONS_RESPONSE both build a new
        // CoreTransactions from the whole event data rather than from one key, so that constructor
        // sees every entry the event holds.
        if (event.getEnumType().equals(EventTypeEnum.TRANSACTIONS_RETRIEVED)) {
            CoreTransactions transactions = new CoreTransactions(event.getEventData());
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPIReportingListener onTransactionListResponse ", LogLevel.LEVEL_INFO);
            listener.onTransactionListResponse(transactions);
        } else if (event.getEnumType().equals(EventTypeEnum.TRANSACTION_RETRIEVED)) {
            CoreResponse response = (CoreResponse) event.getEventData().get("transaction");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPIReportingListener onTransactionRetrieved ", LogLevel.LEVEL_INFO);
            listener.onTransactionRetrieved(response);
        } else if (event.getEnumType().equals(EventTypeEnum.CLOSE_TRANSACTION_BATCH_RESPONSE)) {
            CoreCloseBatchResponse closeBatchResponse = (CoreCloseBatchResponse) event.getEventData().get("closeBatchResponse");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPIReportingListener closeBatchResponse ", LogLevel.LEVEL_INFO);
            listener.onRequestCloseBatchResponse(closeBatchResponse);
        } else if (event.getEnumType().equals(EventTypeEnum.TRANSACTION_REPORT_RETRIEVED)) {
            // The transaction report object is read from the "transactions" key, while
            // TRANSACTION_RETRIEVED uses "transaction" for a single CoreResponse.
            CoreTransactionReports transactionReports = (CoreTransactionReports) event.getEventData().get("transactions");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPIReportingListener onTransactionReportRetrieved ", LogLevel.LEVEL_INFO);
            listener.onTransactionReportRetrieved(transactionReports);
        } else if (event.getEnumType().equals(EventTypeEnum.CLOSED_BATCHES_SUMMARY_RESPONSE)) {
            CoreClosedBatchesDataResponse closedBatchesDataResponse = (CoreClosedBatchesDataResponse) event.getEventData().get("batchesDataResponse");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPIReportingListener onClosedBatchesSummaryResponse ", LogLevel.LEVEL_INFO);
            listener.onClosedBatchesSummaryResponse(closedBatchesDataResponse);
        } else if (event.getEnumType().equals(EventTypeEnum.CLOSED_BATCH_TRANSACTIONS_RESPONSE)) {
            CoreTransactions transactions = new CoreTransactions(event.getEventData());
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPIReportingListener onClosedBatchTransactionsResponse ", LogLevel.LEVEL_INFO);
            listener.onClosedBatchTransactionsResponse(transactions);
        } else if (event.getEnumType().equals(EventTypeEnum.ERROR_REPORTING)) {
            listenerHandleError(event, listener);
        }
    }


    private void listenerHandleSale(Event event,  CoreAPISaleListener listener){
        // A finished transaction is delivered on every call, with no check on the terminal, unlike
        // SALE_RETRIEVED below.
        if (event.getEnumType().equals(EventTypeEnum.TRANSACTION_FINISHED)) {
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPISaleListener onSaleResponse ", LogLevel.LEVEL_INFO);
            listener.onSaleResponse((CoreSaleResponse) event.getEventData().get("response"));
        } else if (event.getEnumType().equals(EventTypeEnum.SALE_RETRIEVED)) {
            TerminalBase term = (TerminalBase) event.getEventData().get("coreTerminal");

            // A SALE_RETRIEVED result reaches onSaleResponse only when no device is connected now
            // and none was connected before. If a device shows on either side, this listener gets
            // nothing for the event.
            if(term.getDevice().equals(DeviceEnum.NODEVICE) && term.getPreviouslyConnectedDevice().equals(DeviceEnum.NODEVICE)) {
                AdminLogger.getInstance().log(LOG_NAME + " CoreAPISaleListener onSaleResponse ", LogLevel.LEVEL_INFO);
                listener.onSaleResponse((CoreSaleResponse) event.getEventData().get("response"));
            }

        } else if (event.getEnumType().equals(EventTypeEnum.REQUEST_DCC_SELECTION)) {
            CoreDccInquiryResponse response = (CoreDccInquiryResponse) event.getEventData().get("response");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPISaleListener onDccRatesResponse ", LogLevel.LEVEL_INFO);
            listener.onRequestDccSelection(response);
        } else if (event.getEnumType().equals(EventTypeEnum.SIGNATURE_REQUIRED)) {
            // The signature object is created new for each event; nothing from the event data is
            // passed along with it.
            CoreSignature signature = new CoreSignature();
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPISaleListener onSignatureRequired ", LogLevel.LEVEL_INFO);
            listener.onSignatureRequired(signature);
        } else if (event.getEnumType().equals(EventTypeEnum.REQUEST_AMOUNT)) {
            CoreSale sale = (CoreSale) event.getEventData().get("coreSale");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPISaleListener onRequestSetAmount ", LogLevel.LEVEL_INFO);
            listener.onRequestSetAmount(sale);
        } else if (event.getEnumType().equals(EventTypeEnum.REQUEST_CASH_BACK_AMOUNT)) {
            // Cash-back requests read the same "coreSale" key as amount requests and differ only
            // in the callback they call.
            CoreSale sale = (CoreSale) event.getEventData().get("coreSale");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPISaleListener onRequestCashBackSetAmount ", LogLevel.LEVEL_INFO);
            listener.onRequestCashBackSetAmount(sale);
        } else if (event.getEnumType().equals(EventTypeEnum.LOYALTY_CARD_DATA_RETRIEVED)) {
            CoreLoyaltyCardData loyaltyCardData = (CoreLoyaltyCardData) event.getEventData().get("coreLoyaltyCardData");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPISaleListener onLoyaltyCardDataRetrieved ", LogLevel.LEVEL_INFO);
            listener.onLoyaltyCardDataRetrieved(loyaltyCardData);
        } else if (event.getEnumType().equals(EventTypeEnum.GIFT_CARD_DATA_RETRIEVED)) {
            // Gift card events carry two values, the card data map and the sale it belongs to, and
            // both go to one callback.
            HashMap<String, String> giftCardData = (HashMap<String, String>) event.getEventData().get("giftCardData");
            CoreSale sale = (CoreSale) event.getEventData().get("coreSale");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPISaleListener onGiftCardDataReturned ", LogLevel.LEVEL_INFO);
            listener.onGiftCardDataReturned(giftCardData, sale);
        } else if (event.getEnumType().equals(EventTypeEnum.OFFLINE_TRANSACTION)) {
            TerminalBase term = (TerminalBase) event.getEventData().get("coreTerminal");
            // When a device is connected, the terminal's plugin callback is told the transaction
            // went offline first. The listener is then called in either case, with the sale stored
            // under "offlineRequest".
            if (!term.getDevice().equals(DeviceEnum.NODEVICE)) {
                term.getPluginCallBack().transactionWentOffline();
            }
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPISaleListener OnOfflineSaleRequest ", LogLevel.LEVEL_INFO);
            listener.onOfflineSaleRequest((CoreSale) event.getEventData().get("offlineRequest"));
        } else if (event.getEnumType().equals(EventTypeEnum.BALANCE_INQUIRY_RETRIEVED)) {
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPISaleListener onBalanceInquiryRetrieved ", LogLevel.LEVEL_INFO);
            listener.onBalanceInquiryRetrieved((CoreResponse) event.getEventData().get("balanceInquiryResponse"));
        } else if (event.getEnumType().equals(EventTypeEnum.REQUEST_PIN)) {
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPISaleListener onRequestPin ", LogLevel.LEVEL_INFO);
            // The PIN request passes only the kind of PIN wanted, read from "pinType".
            listener.onRequestPin((RequestPinType) event.getEventData().get("pinType"));
        } else if (event.getEnumType().equals(EventTypeEnum.REQUEST_EXPIRY_DATE)) {
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPISaleListener onRequestExpiryDate ", LogLevel.LEVEL_INFO);
            // Expiry date and CVV requests pass no data to the callback.
            listener.onRequestExpiryDate();
        } else if (event.getEnumType().equals(EventTypeEnum.REQUEST_MANUAL_ENTRY)) {
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPISaleListener onRequestManualEntry ", LogLevel.LEVEL_INFO);
            // Manual entry passes two values, the entry type under "type" and a string under
            // "data".
            listener.onRequestManualEntry((RequestManualEntryType) event.getEventData().get("type"), (String) event.getEventData().get("data"));
        } else if (event.getEnumType().equals(EventTypeEnum.REQUEST_CVV)) {
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPISaleListener onRequestCVV ", LogLevel.LEVEL_INFO);
            listener.onRequestCVV();
        } else if (event.getEnumType().equals(EventTypeEnum.REQUEST_SURCHARGE_CONFIRM)) {
            // A surcharge confirmation carries a CoreBinLookupResponse under the same "response"
            // key that sale results and DCC selection use, so the event type decides the cast.
            CoreBinLookupResponse response = (CoreBinLookupResponse) event.getEventData().get("response");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPISaleListener onRequestSurchargeConfirm ", LogLevel.LEVEL_INFO);
            listener.onRequestSurchargeConfirm(response);
        }else if (event.getEnumType().equals(EventTypeEnum.ERROR_SALE)) {
            listenerHandleError(event, listener);

        }
    }

    private void listenerHandleSecure(Event event,  CoreAPISecureCardListener listener){
        if (event.getEnumType().equals(EventTypeEnum.SECURECARD_RESPONSE)){
            // A secure card result is read from "secureCardResponse" and passed on unchanged;
            // ERROR_SECURE_CARD goes to listenerHandleError.
            CoreSecureCardResponse response = (CoreSecureCardResponse) event.getEventData().get("secureCardResponse");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPISecureCardListener onSecureCardResponse ", LogLevel.LEVEL_INFO);
            listener.onSecureCardResponse(response);
        } else if (event.getEnumType().equals(EventTypeEnum.ERROR_SECURE_CARD)) {
            listenerHandleError(event, listener);
        }
    }

    private void listenerHandleSettings(Event event,  CoreAPISettingsListener listener){
        if (event.getEnumType().equals(EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED)){
            // Parsed settings arrive under "settings"; ERROR_SETTINGS goes to listenerHandleError,
            // and any other type does nothing here.
            CoreSettings settingsResponse = (CoreSettings) event.getEventData().get("settings");
            AdminLogger.getInstance().log(LOG_NAME + " CoreAPISettingsListener onSettingsRetrieved ", LogLevel.LEVEL_INFO);
            listener.onSettingsRetrieved(settingsResponse);
        } else if (event.getEnumType().equals(EventTypeEnum.ERROR_SETTINGS)) {
            listenerHandleError(event, listener);
        }
    }

}

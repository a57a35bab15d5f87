/*
 * Passes each queued event to the terminal connector and, in most cases, to its plugin callback.
 * The event type picks one branch in handle, and most branches take a payload from the event's
 * data map, cast it to the expected type and hand it to the callback when one is set. Connect and
 * disconnect events set a flag, and only that flag decides whether a cancel request goes through.
 * Settings events store the new settings on the connector and may queue a follow-up event, which
 * needs the connector to also be a TerminalBase.
 */
package com.elvevo.core.admin;

import com.elvevo.core.CoreBinLookupResponse;
import com.elvevo.core.CoreDccInquiryResponse;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceEnum;

import java.math.BigDecimal;
import java.util.HashMap;

class TerminalListener extends EventListener {
    /**
     * Starts false, so a cancel that arrives before any DEVICE_CONNECTED event is dropped.
     */
    private boolean connected;
    private TerminalConnector terminalConnector;

    TerminalListener(TerminalConnector terminalConnector) {
        this.terminalConnector = terminalConnector;
    }

    @Override
    void handle(Event e) {
        // The event type is checked against each branch in turn, and a type that matches none of
        // them is ignored.
        if (e.getEnumType().equals(EventTypeEnum.SETTINGS_RETRIEVED)) {
            if (e.getEventData().containsKey("terminalConfiguration")) {
                CoreSettings terminalConfiguration = (CoreSettings) e.getEventData().get("terminalConfiguration");
                // The settings are stored on the connector whether or not the follow-up event
                // below is sent.
                terminalConnector.setSettings(terminalConfiguration);
                // The parsed-settings event is queued only when the "terminalHasBeenUpdated" key
                // is missing or set to false. When it is true, the settings are only stored.
                // Queuing goes through a cast to TerminalBase, which throws ClassCastException for
                // any other kind of connector.
                if(!e.getEventData().containsKey("terminalHasBeenUpdated") || !(boolean)e.getEventData().get("terminalHasBeenUpdated")) {
                    ((TerminalBase) terminalConnector).sendToQueue(EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED, "settings", terminalConfiguration);
                }
            } else if (e.getEventData().containsKey("terminalUpdateResponse")) {
                ((TerminalBase) terminalConnector).sendToQueue(EventTypeEnum.USER_MESSAGES, "message", CoreMessage.SETTINGS_UPDATE_SUCCESSFUL);
            }

        } else if (e.getEnumType().equals(EventTypeEnum.DEVICE_SETTINGS_RETRIEVED)) {
            if (e.getEventData().containsKey("coreSettings")) {
                CoreSettings deviceConfiguration = (CoreSettings) e.getEventData().get("coreSettings");
                // Device settings go straight to the callback and are not stored on the connector.
                terminalConnector.getPluginCallBack().deviceSettingsRetrieved(deviceConfiguration);
            }

        } else if (e.getEnumType().equals(EventTypeEnum.DEVICE_CONNECTED)) {
            connected = true;
        } else if (e.getEnumType().equals(EventTypeEnum.DEVICE_DISCONNECTED)) {
            connected = false;
        } else if (e.getEnumType().equals(EventTypeEnum.CANCEL_TRANSACTION)) {
            // The cancel reaches the plugin only while a device is connected, that is, after a
            // DEVICE_CONNECTED event with no later DEVICE_DISCONNECTED.
            if (connected && terminalConnector.getPluginCallBack() != null) {
                terminalConnector.getPluginCallBack().cancelTransaction();
            }
        } else if (e.getEnumType().equals(EventTypeEnum.SALE_RETRIEVED)) {
            if (terminalConnector.getPluginCallBack() != null) {
                terminalConnector.getPluginCallBack().onSaleRetrieved((CoreSaleResponse) e.getEventData().get("response"));
            }
        } else if (e.getEnumType().equals(EventTypeEnum.DCC_INQUIRY_RETRIEVED)) {
            if (terminalConnector.getPluginCallBack() != null) {
                terminalConnector.getPluginCallBack().onDccInquiryRetrieved((CoreDccInquiryResponse) e.getEventData().get("response"));
            }
        }  else if (e.getEnumType().equals(EventTypeEnum.BIN_LOOKUP_RESPONSE)) {
            if (terminalConnector.getPluginCallBack() != null) {
                terminalConnector.getPluginCallBack().onBinLookupResponse((CoreBinLookupResponse) e.getEventData().get("response"));
            }
        } else if (e.getEnumType().equals(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED)) {
            Boolean isPluginRequest = null;
            if (e.getEventData().containsKey("isPluginRequest")) {
                isPluginRequest = (Boolean) e.getEventData().get("isPluginRequest");
            }
            // A missing or null flag counts as a plugin request. Only an explicit false stops the
            // callback: for example, {"isPluginRequest": false} skips it, while a map without that
            // key still calls onReversalCompleted.
            if (isPluginRequest == null || isPluginRequest) {
                if (terminalConnector.getPluginCallBack() != null) {
                    terminalConnector.getPluginCallBack().onReversalCompleted((CoreResponse) e.getEventData().get("reversal"));
                }
            }
        } else if (e.getEnumType().equals(EventTypeEnum.ERROR_SALE)
                || e.getEnumType().equals(EventTypeEnum.ERROR_REFUND)
                || e.getEnumType().equals(EventTypeEnum.ERROR_SETTINGS)
                || e.getEnumType().equals(EventTypeEnum.ERROR_DEVICE_SETTINGS)
                || e.getEnumType().equals(EventTypeEnum.ERROR_UPDATE)
                || e.getEnumType().equals(EventTypeEnum.ERROR_SECURE_CARD)
                || e.getEnumType().equals(EventTypeEnum.ERROR_REVERSAL)
                || e.getEnumType().equals(EventTypeEnum.ERROR_REPORTING)) {

            // All eight error types share one callback, and the CoreError comes from the "error"
            // key of the event data.
            if (terminalConnector.getPluginCallBack() != null) {
                terminalConnector.getPluginCallBack().onErrorPerm(getErrorFromEventData(e.getEventData()));
            }
        } else if (e.getEnumType().equals(EventTypeEnum.PRINT_RECEIPT)) {
            if (terminalConnector.getPluginCallBack() != null) {
                terminalConnector.getPluginCallBack().requestPrint(e.getEventData());
            }
        } else if (e.getEnumType().equals(EventTypeEnum.DEVICE_INIT)) {
            DeviceEnum device = (DeviceEnum) e.getEventData().get("device");
            // Device setup is handled by the connector itself, so this branch does not need a
            // plugin callback. The whole data map is passed along with the device.
            terminalConnector.startInitDevice(device, e.getEventData());
        } else if (e.getEnumType().equals(EventTypeEnum.REQUEST_CARD)) {
            if (terminalConnector.getPluginCallBack() != null) {
                terminalConnector.getPluginCallBack().onRequestCard((CoreSale) e.getEventData().get("coreSale"));
            }
        } else if (e.getEnumType().equals(EventTypeEnum.TERMINAL_OFFLINE)) {
            if (terminalConnector.getPluginCallBack() != null) {
                terminalConnector.getPluginCallBack().terminalWasSetToOffline();
            }
        } else if (e.getEnumType().equals(EventTypeEnum.REFUND_TRANSACTION_FINISHED)) {
            if (terminalConnector.getPluginCallBack() != null) {
                terminalConnector.getPluginCallBack().onRefundRetrieved((CoreRefundResponse) e.getEventData().get("response"));
            }
        } else if (e.getEnumType().equals(EventTypeEnum.TOGGLE_POLLING)) {
            if (terminalConnector.getPluginCallBack() != null) {
                HashMap<String, Object> data = e.getEventData();
                boolean shouldStartPolling = (boolean) data.get("toEnable");
                BigDecimal initialAmount = (BigDecimal) data.get("initialAmount");
                boolean success;
                if (shouldStartPolling) {
                    CoreTransactionInputMethod inputMethod = (CoreTransactionInputMethod) data.get("inputMethod");
                    // The keys decide which overload is called, and "pollingTimeoutSeconds" wins.
                    // For example, a map with both that key and "withCustomMessages" uses the
                    // timeout overload, and the custom-messages flag is ignored.
                    if (data.containsKey("pollingTimeoutSeconds")) {
                        int pollingTimeout = (int) data.get("pollingTimeoutSeconds");
                        success = terminalConnector.getPluginCallBack().enablePolling(initialAmount, true, pollingTimeout, inputMethod);
                    } else if(data.containsKey("withCustomMessages")){
                        boolean withCustomMessages = (boolean) data.get("withCustomMessages");
                        success = terminalConnector.getPluginCallBack().enablePolling(initialAmount, true, withCustomMessages, inputMethod);
                    } else {
                        success = terminalConnector.getPluginCallBack().enablePolling(initialAmount, true, inputMethod);
                    }
                } else {
                    // Turning polling off returns at once, so its result is never checked and no
                    // device error can follow.
                    terminalConnector.getPluginCallBack().enablePolling(initialAmount, false);
                    return;
                }
                // An enable call that returns false is reported as POLLING_NOT_SUPPORTED through
                // the connector.
                if (!success) {
                    terminalConnector.sendDeviceError(CoreDeviceError.POLLING_NOT_SUPPORTED);
                }
            }
        } else if (e.getEnumType().equals(EventTypeEnum.CONTINUE_POLLING)) {
            if (terminalConnector.getPluginCallBack() != null) {
                terminalConnector.getPluginCallBack().continuePolling();
            }
        }
    }

    /**
     * Returns ERROR_UNKNOWN when the data is null or has no "error" key. If the key is present,
     * its value is cast and returned as it is, even when that value is null.
     */
    private CoreError getErrorFromEventData(HashMap<String, Object> data) {
        CoreError error = CoreError.ERROR_UNKNOWN;
        if (data != null && data.containsKey("error")) {
            error = (CoreError) data.get("error");
        }
        return error;
    }


}

package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreReversal;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSecureCard;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.RequestPinType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The plugin's view of the terminal: what it reads (settings, currency, mode) and the events it
 * raises. Each send method queues the matching event on the terminal's controller.
 */
public interface TerminalConnector {
    void log(String message, LogLevel level);

    Currency getCurrency();

    CoreMode getMode();

    CoreSettings getSettings();

    void setSettings(CoreSettings settings);

    PluginListener getPluginCallBack();

    void setPluginCallBack(PluginListener plugin);

    void startInitDevice(DeviceEnum device, HashMap<String, Object> configuration);

    void sendUserMessages(CoreMessage message);

    void sendDeviceError(CoreDeviceError error);

    /**
     * The map carries "device" (DeviceEnum) and "deviceInfo" (HashMap of String).
     */
    void sendDeviceConnected(HashMap<String, Object> map);

    void sendDeviceDisconnected(DeviceEnum device);

    void sendDeviceInfo(HashMap<String, String> deviceInfo);

    void sendAutoConfigProgressUpdate(String progress);

    void sendSelectApplicationRequired(ArrayList<String> applications);

    void sendSelectBluetoothRequired(ArrayList<Object> devices);

    void sendSignatureRequired(CoreSale sale);

    void sendOnRequestAmount(CoreSale sale);

    /**
     * Sends the sale to the gateway; the answer comes back to the plugin through onSaleRetrieved.
     */
    void sendSaleOnline(CoreSale sale);

    void sendTransactionFinished(CoreSaleResponse response);

    /**
     * Sends the reversal to the gateway. A plugin request is answered to the plugin through
     * onReversalCompleted and kept from the app's listener.
     */
    void sendTransactionReversal(CoreReversal reversal, boolean isAdjust, boolean isPluginRequest);

    void onRequestPinEntry(RequestPinType pinType);

    void onCompleteReadSecureCard(CoreSecureCard secureCard);
}

package com.elvevo.core.admin;

import com.elvevo.core.CoreReversal;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSecureCard;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreTerminal;
import com.elvevo.core.admin.rest.PlatformInterface;
import com.elvevo.core.admin.rest.RestConnector;
import com.elvevo.core.common.CoreException;
import com.elvevo.core.common.contracts.PluginListener;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.DeviceState;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.RequestPinType;
import com.elvevo.core.common.enums.SignatureCollection;
import com.elvevo.core.common.enums.TerminalState;
import com.elvevo.core.common.enums.TerminalType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The terminal: its settings, its device and the routing of events. Everything that happens is
 * queued as an Event on the Controller thread, which hands it to the listeners registered for its
 * type: the TerminalListener (for the plugin), the gateway worker, and the app's listener.
 * Gateway requests run on a worker thread of their own, so the queue keeps moving (a cancel is
 * not held up by a pending request); their answers are queued back as events.
 */
public abstract class TerminalBase extends CoreTerminal implements TerminalConnector {

    private static final String LOG_NAME = "TerminalBase: ";
    private static final String SDK_VERSION = "1.0";

    /**
     * The event types AdminListenerBase answers, i.e. what the app's listener is told.
     */
    private static final EnumSet<EventTypeEnum> API_EVENTS = EnumSet.of(
            EventTypeEnum.DEVICE_CONNECTED, EventTypeEnum.DEVICE_DISCONNECTED, EventTypeEnum.ERROR_DEVICE,
            EventTypeEnum.SELECT_APPLICATION_REQUIRED, EventTypeEnum.SELECT_BLUETOOTH_REQUIRED,
            EventTypeEnum.AUTO_CONFIG_PROGRESS_UPDATE, EventTypeEnum.SELECT_SERIAL_REQUIRED,
            EventTypeEnum.DEVICE_INFO_RETRIEVED, EventTypeEnum.BUTTON_PRESS, EventTypeEnum.ERROR_DEVICE_SETTINGS,
            EventTypeEnum.TRANSACTIONS_RETRIEVED, EventTypeEnum.TRANSACTION_RETRIEVED,
            EventTypeEnum.CLOSE_TRANSACTION_BATCH_RESPONSE, EventTypeEnum.ERROR_REPORTING,
            EventTypeEnum.TRANSACTION_REPORT_RETRIEVED, EventTypeEnum.CLOSED_BATCHES_SUMMARY_RESPONSE,
            EventTypeEnum.CLOSED_BATCH_TRANSACTIONS_RESPONSE, EventTypeEnum.TRANSACTION_FINISHED,
            EventTypeEnum.REQUEST_DCC_SELECTION, EventTypeEnum.SALE_RETRIEVED, EventTypeEnum.SIGNATURE_REQUIRED,
            EventTypeEnum.REQUEST_AMOUNT, EventTypeEnum.LOYALTY_CARD_DATA_RETRIEVED,
            EventTypeEnum.GIFT_CARD_DATA_RETRIEVED, EventTypeEnum.OFFLINE_TRANSACTION, EventTypeEnum.ERROR_SALE,
            EventTypeEnum.BALANCE_INQUIRY_RETRIEVED, EventTypeEnum.REQUEST_PIN, EventTypeEnum.REQUEST_EXPIRY_DATE,
            EventTypeEnum.REQUEST_CVV, EventTypeEnum.REQUEST_MANUAL_ENTRY, EventTypeEnum.REQUEST_CASH_BACK_AMOUNT,
            EventTypeEnum.REQUEST_SURCHARGE_CONFIRM, EventTypeEnum.SECURECARD_RESPONSE,
            EventTypeEnum.ERROR_SECURE_CARD, EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED,
            EventTypeEnum.ERROR_SETTINGS, EventTypeEnum.REFUND_RETRIEVED, EventTypeEnum.ERROR_REFUND,
            EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED, EventTypeEnum.ERROR_REVERSAL,
            EventTypeEnum.UPDATE_TRANSACTION_RETRIEVED, EventTypeEnum.ERROR_UPDATE, EventTypeEnum.USER_MESSAGES);

    /**
     * The event types TerminalListener acts on.
     */
    private static final EnumSet<EventTypeEnum> TERMINAL_EVENTS = EnumSet.of(
            EventTypeEnum.SETTINGS_RETRIEVED, EventTypeEnum.DEVICE_SETTINGS_RETRIEVED,
            EventTypeEnum.DEVICE_CONNECTED, EventTypeEnum.DEVICE_DISCONNECTED, EventTypeEnum.CANCEL_TRANSACTION,
            EventTypeEnum.SALE_RETRIEVED, EventTypeEnum.DCC_INQUIRY_RETRIEVED, EventTypeEnum.BIN_LOOKUP_RESPONSE,
            EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED, EventTypeEnum.ERROR_SALE, EventTypeEnum.ERROR_REFUND,
            EventTypeEnum.ERROR_SETTINGS, EventTypeEnum.ERROR_DEVICE_SETTINGS, EventTypeEnum.ERROR_UPDATE,
            EventTypeEnum.ERROR_SECURE_CARD, EventTypeEnum.ERROR_REVERSAL, EventTypeEnum.ERROR_REPORTING,
            EventTypeEnum.PRINT_RECEIPT, EventTypeEnum.DEVICE_INIT, EventTypeEnum.REQUEST_CARD,
            EventTypeEnum.TERMINAL_OFFLINE, EventTypeEnum.REFUND_TRANSACTION_FINISHED,
            EventTypeEnum.TOGGLE_POLLING, EventTypeEnum.CONTINUE_POLLING);

    /**
     * The requests the gateway worker sends, each with the error event of a failure that is not a
     * CoreException.
     */
    private static final EnumMap<EventTypeEnum, EventTypeEnum> GATEWAY_EVENTS = new EnumMap<>(EventTypeEnum.class);

    static {
        GATEWAY_EVENTS.put(EventTypeEnum.SALE, EventTypeEnum.ERROR_SALE);
        GATEWAY_EVENTS.put(EventTypeEnum.TRANSACTION_REVERSAL, EventTypeEnum.ERROR_REVERSAL);
        GATEWAY_EVENTS.put(EventTypeEnum.RETRIEVE_SETTINGS, EventTypeEnum.ERROR_SETTINGS);
        GATEWAY_EVENTS.put(EventTypeEnum.SECURE_CARD, EventTypeEnum.ERROR_SECURE_CARD);
    }

    CoreSettings settings;
    DeviceEnum connectedDevice = DeviceEnum.NODEVICE;
    Plugin pluginCallBack;
    final Controller controller = new Controller();
    /**
     * What a secure card read is for: "register", "update" or "get" (set by AndroidTerminal).
     */
    String action;

    private DeviceEnum previouslyConnectedDevice = DeviceEnum.NODEVICE;
    private TerminalContext terminalContext = new TerminalContext(TerminalState.PENDING_INIT, DeviceState.DISCONNECTED);
    private PlatformInterface platform;
    /**
     * One daemon thread, like the Controller's, so requests go out in the order they were queued.
     */
    private final ExecutorService gatewayExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Gateway Worker Thread");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Told of the terminal health checker starting, stopping and failing.
     */
    public interface TerminalHealthListener {
        void onError(CoreError error);

        void onHealthCheckStarted();

        void onHealthCheckStopped();
    }

    TerminalBase() {
        super(null, null);
    }

    /**
     * Starts the routing afresh: earlier listeners are dropped, and the terminal's own listener and
     * the gateway worker are registered.
     */
    void initListener() {
        controller.clearListeners();
        TerminalListener terminalListener = new TerminalListener(this);
        for (EventTypeEnum type : TERMINAL_EVENTS) {
            controller.addListener(type, terminalListener);
        }
        GatewayWorker worker = new GatewayWorker();
        for (EventTypeEnum type : GATEWAY_EVENTS.keySet()) {
            controller.addListener(type, worker);
        }
    }

    /**
     * Registers the app's listener for every event it answers.
     */
    void addAPIListener(AdminListenerBase listener) {
        for (EventTypeEnum type : API_EVENTS) {
            controller.addListener(type, listener);
        }
    }

    TerminalContext getTerminalContext() {
        return terminalContext;
    }

    void setTerminalContext(TerminalContext terminalContext) {
        this.terminalContext = terminalContext;
    }

    String getSdkVersion() {
        return SDK_VERSION;
    }

    public void setMode(CoreMode mode) {
        this.mode = mode;
    }

    /**
     * Takes the terminal id and asks the gateway worker for the settings. They come back as
     * SETTINGS_RETRIEVED, and the app is told with SETTINGS_RETRIEVED_AND_PARSED.
     */
    void initWithConfiguration(String terminalId, PlatformInterface platform) {
        setTerminalId(terminalId);
        setTerminalType(TerminalType.CHP);
        this.platform = platform;
        sendToQueue(EventTypeEnum.RETRIEVE_SETTINGS, new HashMap<String, Object>());
    }

    @Override
    public CoreSettings getSettings() {
        return settings;
    }

    /**
     * The terminal takes its currency from the settings.
     */
    @Override
    public void setSettings(CoreSettings settings) {
        this.settings = settings;
        if (settings != null && settings.getCurrency() != null) {
            setCurrency(settings.getCurrency());
        }
    }

    /**
     * The device chosen for the terminal; NODEVICE until one is set and after it is released.
     */
    public DeviceEnum getDevice() {
        return connectedDevice;
    }

    void setDevice(DeviceEnum device) {
        this.connectedDevice = device;
    }

    DeviceEnum getPreviouslyConnectedDevice() {
        return previouslyConnectedDevice;
    }

    @Override
    public Plugin getPluginCallBack() {
        return pluginCallBack;
    }

    @Override
    public void setPluginCallBack(PluginListener plugin) {
        this.pluginCallBack = (Plugin) plugin;
    }

    boolean isPluginNull() {
        if (pluginCallBack == null) {
            log(LOG_NAME + " no device plugin", LogLevel.LEVEL_ERROR);
            return true;
        }
        return false;
    }

    boolean isDelayedAuthEnabled() {
        return pluginCallBack != null && pluginCallBack.isDelayedAuthEnabled();
    }

    /**
     * Stops the device plugin and forgets the device; a device that had a plugin becomes the
     * previously connected one.
     */
    public void releaseResources() {
        log(LOG_NAME + " releaseResources", LogLevel.LEVEL_INFO);
        Plugin plugin = pluginCallBack;
        if (plugin != null && !connectedDevice.equals(DeviceEnum.NODEVICE)) {
            previouslyConnectedDevice = connectedDevice;
        }
        connectedDevice = DeviceEnum.NODEVICE;
        pluginCallBack = null;
        if (plugin != null) {
            plugin.stop();
        }
    }

    /**
     * Connects to the device at this index of the list sent with SELECT_BLUETOOTH_REQUIRED; -1
     * dismisses the list.
     */
    public void selectBTDevice(int index) {
        log(LOG_NAME + " selectBTDevice " + index, LogLevel.LEVEL_INFO);
        if (isPluginNull()) return;
        pluginCallBack.onSelectedBluetoothCompleted(index);
    }

    public void disconnectDevice() {
        log(LOG_NAME + " disconnectDevice", LogLevel.LEVEL_INFO);
        if (isPluginNull()) return;
        pluginCallBack.stop();
    }

    /**
     * The cancel goes ahead of every queued event; the Controller then drops the rest of the
     * queue and tells the user the transaction was cancelled.
     */
    public void cancelTransaction() {
        log(LOG_NAME + " cancelTransaction", LogLevel.LEVEL_INFO);
        controller.sendToStartQueue(EventTypeEnum.CANCEL_TRANSACTION);
    }

    /**
     * A sale that carries its card data goes to the gateway.
     */
    public void processSale(CoreSale sale) {
        sendSaleOnline(sale);
    }

    public void submitSignature(CoreSignature signature) {
        if (isPluginNull()) return;
        pluginCallBack.onSignatureCompleted(signature);
    }

    public void registerSecureCard(CoreSecureCard secureCard) {
        sendSecureCardRequest(secureCard, "register");
    }

    public void editSecureCard(CoreSecureCard secureCard) {
        sendSecureCardRequest(secureCard, "update");
    }

    public void retrieveSecureCard(String token) {
        sendSecureCardRequest(null, "get");
    }

    public void deleteSecureCard(CoreSecureCard secureCard) {
        sendSecureCardRequest(secureCard, "delete");
    }

    /**
     * The gateway of this build keeps no cards, so a token is not sent on; the request comes back
     * as ERROR_SECURE_CARD.
     */
    private void sendSecureCardRequest(CoreSecureCard secureCard, String transactionType) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("coreSecureCard", secureCard);
        map.put("transactionType", transactionType);
        sendToQueue(EventTypeEnum.SECURE_CARD, map);
    }

    /**
     * The devices of this build load no firmware, configuration, asset or keys; the request is
     * only logged.
     */
    void loadFirmware(HashMap<String, Object> configuration) {
        log(LOG_NAME + " loadFirmware is not supported by the device", LogLevel.LEVEL_INFO);
    }

    void loadConfiguration(HashMap<String, Object> configuration) {
        log(LOG_NAME + " loadConfiguration is not supported by the device", LogLevel.LEVEL_INFO);
    }

    void loadAsset(HashMap<String, Object> configuration) {
        log(LOG_NAME + " loadAsset is not supported by the device", LogLevel.LEVEL_INFO);
    }

    void loadRKI(HashMap<String, Object> configuration) {
        log(LOG_NAME + " loadRKI is not supported by the device", LogLevel.LEVEL_INFO);
    }

    /**
     * Going offline is told to the plugin, and sales then go to the app as offline requests.
     */
    void setOffline(boolean offline) {
        boolean changed = offlineMode != offline;
        offlineMode = offline;
        if (changed && offline) {
            sendToQueue(EventTypeEnum.TERMINAL_OFFLINE, new HashMap<String, Object>());
        }
    }

    @Override
    public void log(String message, LogLevel level) {
        AdminLogger.getInstance().log(message, level);
    }

    void sendToQueue(EventTypeEnum type, String key, Object value) {
        controller.sendToQueue(type, key, value);
    }

    void sendToQueue(EventTypeEnum type, HashMap<String, Object> data) {
        controller.sendToQueue(type, data);
    }

    void sendCallback(EventTypeEnum type, String key, Object value) {
        sendToQueue(type, key, value);
    }

    void sendCallback(EventTypeEnum type, HashMap<String, Object> data) {
        sendToQueue(type, data);
    }

    void sendError(CoreDeviceError error, EventTypeEnum type) {
        sendToQueue(type, "error", error);
    }

    void sendError(CoreError error, EventTypeEnum type) {
        sendToQueue(type, "error", error);
    }

    @Override
    public void sendUserMessages(CoreMessage message) {
        sendToQueue(EventTypeEnum.USER_MESSAGES, "message", message);
    }

    @Override
    public void sendDeviceError(CoreDeviceError error) {
        sendError(error, EventTypeEnum.ERROR_DEVICE);
    }

    /**
     * The connected device becomes the terminal's device.
     */
    @Override
    public void sendDeviceConnected(HashMap<String, Object> map) {
        connectedDevice = (DeviceEnum) map.get("device");
        sendToQueue(EventTypeEnum.DEVICE_CONNECTED, map);
    }

    @Override
    public void sendDeviceDisconnected(DeviceEnum device) {
        sendToQueue(EventTypeEnum.DEVICE_DISCONNECTED, "device", device);
    }

    @Override
    public void sendDeviceInfo(HashMap<String, String> deviceInfo) {
        sendToQueue(EventTypeEnum.DEVICE_INFO_RETRIEVED, "deviceInfo", deviceInfo);
    }

    @Override
    public void sendAutoConfigProgressUpdate(String progress) {
        sendToQueue(EventTypeEnum.AUTO_CONFIG_PROGRESS_UPDATE, "progress", progress);
    }

    @Override
    public void sendSelectApplicationRequired(ArrayList<String> applications) {
        sendToQueue(EventTypeEnum.SELECT_APPLICATION_REQUIRED, "applications", applications);
    }

    @Override
    public void sendSelectBluetoothRequired(ArrayList<Object> devices) {
        sendToQueue(EventTypeEnum.SELECT_BLUETOOTH_REQUIRED, "devices", devices);
    }

    /**
     * A sale whose signature is collected manually (on the paper receipt) does not wait for one:
     * the plugin goes on at once, without a signature.
     */
    @Override
    public void sendSignatureRequired(CoreSale sale) {
        if (sale != null && sale.getSignatureCollection() == SignatureCollection.MANUAL && pluginCallBack != null) {
            log(LOG_NAME + " signature collected manually", LogLevel.LEVEL_INFO);
            pluginCallBack.onSignatureCompleted(null);
            return;
        }
        sendToQueue(EventTypeEnum.SIGNATURE_REQUIRED, "coreSale", sale);
    }

    @Override
    public void sendOnRequestAmount(CoreSale sale) {
        sendToQueue(EventTypeEnum.REQUEST_AMOUNT, "coreSale", sale);
    }

    /**
     * Online, the sale goes to the gateway worker. Offline, it goes to the app as an offline
     * request, and the plugin is told to end the card session.
     */
    @Override
    public void sendSaleOnline(CoreSale sale) {
        if (getOfflineMode()) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("coreTerminal", this);
            map.put("offlineRequest", sale);
            sendToQueue(EventTypeEnum.OFFLINE_TRANSACTION, map);
            return;
        }
        sendUserMessages(CoreMessage.GOING_ONLINE);
        sendToQueue(EventTypeEnum.SALE, "coreSale", sale);
    }

    @Override
    public void sendTransactionFinished(CoreSaleResponse response) {
        sendToQueue(EventTypeEnum.TRANSACTION_FINISHED, "response", response);
    }

    @Override
    public void sendTransactionReversal(CoreReversal reversal, boolean isAdjust, boolean isPluginRequest) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("coreReversal", reversal);
        map.put("isAdjust", isAdjust);
        map.put("isPluginRequest", isPluginRequest);
        sendToQueue(EventTypeEnum.TRANSACTION_REVERSAL, map);
    }

    @Override
    public void onRequestPinEntry(RequestPinType pinType) {
        sendToQueue(EventTypeEnum.REQUEST_PIN, "pinType", pinType);
    }

    /**
     * Sends the gateway requests queued on the Controller. Each runs on the worker thread, and its
     * answer or error is queued back; a failed request is reported with the error event its
     * CoreException names.
     */
    private class GatewayWorker extends EventListener {

        @Override
        void handle(final Event e) {
            final HashMap<String, Object> data = e.getEventData();
            gatewayExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> answer = new HashMap<>();
                    try {
                        switch (e.getEnumType()) {
                            case SALE:
                                answer.put("response", RestConnector.sendSale((CoreSale) data.get("coreSale"), TerminalBase.this));
                                answer.put("coreTerminal", TerminalBase.this);
                                sendToQueue(EventTypeEnum.SALE_RETRIEVED, answer);
                                break;
                            case TRANSACTION_REVERSAL:
                                answer.put("isPluginRequest", data.get("isPluginRequest"));
                                answer.put("reversal", RestConnector.requestReversal((CoreReversal) data.get("coreReversal"), (Boolean) data.get("isAdjust"), TerminalBase.this));
                                sendToQueue(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED, answer);
                                break;
                            case RETRIEVE_SETTINGS:
                                answer.put("terminalConfiguration", RestConnector.requestSettings(TerminalBase.this, platform));
                                sendToQueue(EventTypeEnum.SETTINGS_RETRIEVED, answer);
                                break;
                            case SECURE_CARD:
                                answer.put("secureCardResponse", RestConnector.requestSecureCard((CoreSecureCard) data.get("coreSecureCard"), TerminalBase.this, (String) data.get("transactionType")));
                                sendToQueue(EventTypeEnum.SECURECARD_RESPONSE, answer);
                                break;
                        }
                    } catch (CoreException ce) {
                        log(LOG_NAME + " " + e.getEnumType() + " failed: " + ce.getError() + " " + ce.getMessage(), LogLevel.LEVEL_ERROR);
                        answer.put("error", ce.getError());
                        answer.put("message", ce.getMessage());
                        sendToQueue(EventTypeEnum.valueOf(ce.getErrorFrom()), answer);
                    } catch (Exception ex) {
                        log(LOG_NAME + " " + e.getEnumType() + " failed: " + ex, LogLevel.LEVEL_ERROR);
                        answer.put("error", CoreError.ERROR_UNKNOWN);
                        answer.put("message", String.valueOf(ex.getMessage()));
                        sendToQueue(GATEWAY_EVENTS.get(e.getEnumType()), answer);
                    }
                }
            });
        }
    }
}

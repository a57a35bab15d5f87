/*
 * Drives a card reader through the BBDeviceController library for the host's payment flow. It
 * connects over Bluetooth, audio jack, USB or serial, reads a card by chip, tap, swipe or keyed
 * entry, and hands the filled sale to the TerminalConnector to be authorised. Control runs as a
 * chain of callbacks: onRequestCard resets the per-sale state and calls startTransaction, which
 * either opens a tip prompt or starts an EMV or check-card read. The anonymous listener then
 * reacts to each reader event, turns coreSale into the matching subtype and calls sendSaleOnline
 * or sendSignatureRequired. Host answers return through onSaleRetrieved, onReversalCompleted,
 * onErrorPerm and transactionWentOffline, which pass the reader its online result and finish the
 * sale. Host calls, reader callbacks and delayed Handler runnables all read and write the same
 * flags (inTxn, isTransactionCancelled, currentStep, coreSale, saleResponse), so the order in
 * which they set and clear those flags matters.
 */
package com.elvevo.core;

import static com.elvevo.core.common.enums.LogLevel.LEVEL_ERROR;
import static com.elvevo.core.common.enums.LogLevel.LEVEL_FULL;
import static com.elvevo.core.common.enums.LogLevel.LEVEL_INFO;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;
import com.elvevo.core.admin.AndroidPlugin;
import com.elvevo.core.admin.Plugin;
import com.elvevo.core.admin.rest.RestConnector;
import com.elvevo.core.common.contracts.StateConnector;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreCardEntryMode;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.DeviceState;
import com.elvevo.core.common.enums.FallbackReason;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.RequestPinType;
import com.elvevo.core.common.enums.TerminalCategory;
import com.elvevo.core.common.enums.TipType;
import com.elvevo.core.common.enums.TransactionType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Package-private, so only code in com.elvevo.core can create it. The constructor only passes the
 * Context up; nothing touches the reader until init is called, which builds the controller and
 * starts the connection.
 */
class BBPosDevice extends AndroidPlugin {

    private static String LOG = "BBPos: ";
    /**
     * Static, so the swipe-only flag is shared by every instance. onRequestCard sets it true only
     * when the sale's input method is SWIPE. While it is true, an inserted card is not started as
     * EMV, a chip service code does not force a chip read, and a swipe is never marked as a
     * fallback.
     */
    private static boolean msrOnly = false;
    /**
     * Set when the reader asks for a PIN and cleared when an inserted card starts a new EMV run.
     * onRequestOnlineProcess reads it, together with the bypass and 9f34 results, to choose its
     * go-online branch.
     */
    private boolean chipAndPin = false;
    private BBDeviceController bbDeviceController;
    /**
     * True while a PIN is being captured for a swiped card of one of the types listed in
     * onReturnCheckCardResult. onReturnPinEntryResult checks it to attach the PIN block to the
     * CoreSaleTrack and send the sale online, or to fail the sale.
     */
    private boolean msrPin = false;
    private String bluetoothDeviceName;
    /**
     * Set during a scan when the stored address turns up in the results. The delayed task in
     * sendBluetoothListIfNotConnected then does not ask the host to pick a device.
     */
    private boolean foundBluetoothDeviceByAddress = false;
    /**
     * Marks a contactless read. It selects the TAP input method and the DF79 version value
     * appended to the TLV. It is cleared at each check-card result and final confirm, and set
     * again from tag 9f39 during the online request.
     */
    private boolean tapCard = false;
    /**
     * Set by onReturnBatchData when a sale that is not yet EMV produces batch data.
     * onReturnTransactionResult then sends a DECLINED result that has no host answer online as
     * OFFLINE_DECLINE. The local variable of the same name in onRequestOnlineProcess hides this
     * field there.
     */
    private boolean offlineDecline = false;
    /**
     * The last device list handed to the host for selection. onBTReturnScanResults ignores a later
     * callback whose list equals it, so the same list is not offered twice.
     */
    private List<BluetoothDevice> bluetoothDevicesRequired;
    /**
     * Set by cancelTransaction, by a cancel-check-card result and by a TERMINATED display text,
     * and cleared only in onRequestCard. Many callbacks return early on it, so reader events that
     * arrive after a cancel do not send anything online.
     */
    private boolean isTransactionCancelled;
    /**
     * Set when the chip reports no EMV applications. While it is set, batch data is ignored, and
     * the next transaction result restarts the sale as a swipe after 3.5 seconds instead of
     * finishing it.
     */
    private boolean restartTransactionAfterIsFinished = false;
    private List<CAPK> listCAPK;
    /**
     * The sale in progress. Its runtime class changes as the card is read: the CoreUtil.retrieve*
     * calls replace it with the EMV, track or keyed subtype, and the casts further down depend on
     * that replacement having happened first. It is set to null on cancel, on failure and when the
     * sale is handed off offline.
     */
    private CoreSale coreSale;
    /**
     * Non-null once a reversal has been sent for this sale. onReturnTransactionResult then skips
     * its own error and finish paths, so that onReversalCompleted finishes the sale.
     */
    private CoreReversal reversal;
    private CoreSecureCard coreSecureCard;
    /**
     * The sale returned through submitAmount in the delayed-auth flow. When delayed auth is on,
     * onSignatureCompleted sends this object, not coreSale.
     */
    private CoreSale coreSaleDelayedAuth;
    /**
     * The host's answer for the current sale, null until onSaleRetrieved. While it is non-null,
     * display texts and inserted cards are no longer acted on, and a reversal is built from its
     * unique reference.
     */
    private CoreSaleResponse saleResponse;
    /**
     * Receipt images to print; the reader's print-data callback asks for them by index.
     */
    private ArrayList<byte[]> receipts;
    /**
     * Takes three values. It is 1 after the reader shows USE_MAG_STRIPE and becomes 2 on the next
     * onRequestCard; any other onRequestCard resets it to 0. At 2, a swipe whose service code
     * starts with 2 or 6 is accepted instead of being sent back for a chip read.
     */
    private int useMagStripe = 0;
    /**
     * Bluetooth candidates from both the controller scan and the LE callback, deduplicated by
     * name. The index passed to onSelectedBluetoothCompleted refers to positions in this list.
     */
    private CopyOnWriteArrayList<BluetoothDevice> foundDevices;
    /**
     * Devices seen by the LE scan callback. checkIfExists uses it to drop repeat advertisements by
     * name before they are merged into foundDevices.
     */
    private CopyOnWriteArrayList<BluetoothDevice> foundLEDevices;
    /**
     * Written on the AsyncTask worker thread and read back in onPostExecute on the UI thread.
     */
    private String webAutoConfigString = "";
    /**
     * True from a Bluetooth, USB or serial connect callback until the matching disconnect. It
     * blocks auto-config and a second controller build, stops scan results from prompting again,
     * and decides whether stop reports a disconnect.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Tells a host-requested deviceInfo() apart from the connection sequence. When true,
     * onReturnDeviceInfo only returns the map instead of loading CAPKs and reporting a connection,
     * and onError answers the host with an empty map.
     */
    private AtomicBoolean deviceInfoCalledByUser = new AtomicBoolean(false);
    /**
     * Set when a chip read fails and a swipe is allowed in its place; copied onto the sale as its
     * fallback flag and used to accept chip-only service codes.
     */
    private boolean isFallback;
    /**
     * Set when the PIN result is BYPASS; it keeps onRequestOnlineProcess off the chip-and-PIN
     * branch.
     */
    private boolean isBypassProcess;
    /**
     * Map parsed from the last device-info reply; null after any disconnect. Serial number,
     * pinKsn, firmware and productID are read from it throughout the sale.
     */
    private HashMap<String, String> deviceInfo;
    /**
     * Records that this class itself asked the reader to cancel. An UNKNOWN error or a PIN CANCEL
     * that follows is then not reported to the host, and stop() leaves the controller release to
     * the cancel result.
     */
    private AtomicBoolean isCancelCheckCardCalled = new AtomicBoolean(false);
    /**
     * True during a card-tokenising read started by onRequestSecureCard. onRequestCard clears it
     * when a real sale is passed, so a later sale is not read as a secure card.
     */
    private boolean secureCardRequested;
    /**
     * When both this and enableTips are true, startTransaction opens the tip prompt instead of
     * reading the card. resetCoreTip sets it back to enableTips.
     */
    private boolean showTipPrompt;
    private boolean delayedAuth;
    private BigDecimal delayedAuthInitialAmount;
    /**
     * The reader's NFC flag as a string, or NA when absent. Only the value "true" lets the default
     * read include tap in TEST or DEV mode.
     */
    private String isSupportedNfc;
    /**
     * Sent to startEmv; true unless emvType is QUICK_CHIP.
     */
    private boolean disableQuickChip;
    /**
     * True while a sale or secure-card read is active. The first transaction result clears it, and
     * later results are then ignored, so each sale finishes at most once through that path.
     */
    private boolean inTxn = false;
    private StateConnector stateConnector;
    private TerminalConnector terminal;

    /**
     * Set from the host response's TLV conversion. When true, the next online request appends tag
     * CE with value 01.
     */
    private boolean singleTapRetry = false;
    /**
     * Chosen from productID in onReturnDeviceInfo. It enables the on-screen PIN pad callbacks:
     * digit added or removed, PIN finished, incorrect PIN and custom button layout.
     */
    private boolean isSmartPosDevice = false;
    /**
     * Failed swipe reads in this sale; the third failure ends the sale.
     */
    private int swipeAttempts;

    /**
     * True only between a successful startBTScan call and a timeout, stop, connect or disconnect.
     * releaseBBPOSResources uses it to decide whether a scan must be stopped.
     */
    private AtomicBoolean hasScanStarted = new AtomicBoolean(false);
    /**
     * True after the host picked a device and until the connection is made. A release in that
     * window reports a cancelled connection rather than a stopped scan.
     */
    private AtomicBoolean isOnSelectedBTCompletedCalled = new AtomicBoolean(false);

    /**
     * Card reference kept from the host response so that a reversal finishing later can copy it
     * back onto the response.
     */
    private String secureCardReferenceNumber;

    //for 3530, 3635, 3730
    private HashMap<String, String> singleTapReplacements = new HashMap<String, String>() {{
        // Lookup passed to CoreUtil.convertToTLV along with the host response. Each listed key
        // maps to 3530.
        put("3635", "3530");
        put("3730", "3530");
    }};

    /**
     * Maps slot number 1 to 3 onto a percentage tip preset. configureTips rebuilds it, and
     * sortTipsByValue turns it into a LinkedHashMap ordered by value, so iterating it gives the
     * slots in ascending order.
     */
    private Map<Integer, CoreTip> tipPercentageMap = new HashMap<>();
    /**
     * The same layout as tipPercentageMap for fixed-amount presets. Sales below
     * tipPreDefinedAmount offer these instead of percentages.
     */
    private Map<Integer, CoreTip> tipAmountMap = new HashMap<>();

    /**
     * Serialises onBTReturnScanResults, which both the controller and the LE scan callback call,
     * so foundDevices is not swapped out while it is being read.
     */
    private ReentrantLock scanLock = new ReentrantLock();
    /**
     * Taken with tryLock, so a second connect attempt made while one is running is dropped, not
     * queued.
     */
    private ReentrantLock connectLock = new ReentrantLock();

    /**
     * Set by stop until the disconnect or cancel result arrives. It stops new scans, makes the
     * cancel result release the controller, and keeps cancelTransaction from reporting READY.
     */
    private AtomicBoolean isStopping = new AtomicBoolean(false);

    /**
     * Last reader stage seen, set by the matching callbacks; cancelTransaction chooses its cancel
     * command from it. It stays null until onRequestCard or a callback first sets it.
     */
    private Step currentStep;
    private enum Step {
        UNKKNOWN_STEP,
        WAITING_FOR_CARD,
        SELECT_APPLICATION,
        SET_AMOUNT,
        SET_TIP,
        CONFIRM_TIP,
        ONLINE_PROCESS,
        PIN_ENTRY
    }

    /**
     * Receives every reader event. Handlers that only log mark events this class does not act on;
     * the rest move the sale forward, report errors or manage the connection.
     */
    private BBDeviceController.BBDeviceControllerListener bbDeviceControllerListener = new BBPosDeviceListener() {
        @Override
        public void onRequestTerminalTime() {
            terminal.log(LOG + " onRequestTerminalTime ", LEVEL_INFO);
        }

        @Override
        public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus contactlessStatus) {
            terminal.log(LOG + " onRequestDisplayLEDIndicator ", LEVEL_INFO);
        }

        @Override
        public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone tone) {
            terminal.log(LOG + " onRequestProduceAudioTone ", LEVEL_INFO);
        }

        @Override
        public void onRequestDisplayText(BBDeviceController.DisplayText displayText, String language) {
            // The reader can send a null text; it is dropped before name() is called.
            if (displayText == null) {
                return;
            }
            terminal.log(LOG + " onRequestDisplayText " + displayText.name(), LEVEL_INFO);
            // Remembered as 1 and turned into 2 by the next onRequestCard, which lets a chip-only
            // swipe through on that retry.
            if (displayText.equals(BBDeviceController.DisplayText.USE_MAG_STRIPE)) {
                useMagStripe = 1;
            }

            // On a smart POS the host draws the PIN pad, so an incorrect PIN must be reported as
            // an error; the reader's own text would not reach the cardholder otherwise.
            if (isSmartPosDevice && currentStep == Step.PIN_ENTRY &&
                    displayText.equals(BBDeviceController.DisplayText.INCORRECT_PIN)) {
                terminal.sendDeviceError(CoreDeviceError.PIN_FAILED);
            }

            // Text is forwarded only during a sale that has no host answer yet. The fallback
            // handling below is skipped too once that happens.
            if (!inTxn || saleResponse != null) {
                return;
            }

            // Looks up a CoreMessage matching the reader's text by name. A null result means
            // nothing is forwarded to the host.
            CoreMessage msg = (CoreMessage) CoreUtil.checkIfEnumExists(CoreMessage.AMOUNT, displayText.name());

            if (msg != null && inTxn) {
                terminal.log(LOG + " displayText message " + msg, LEVEL_INFO);
                terminal.sendUserMessages(msg);
                // A terminated read ends the sale here: it is marked cancelled and the device goes
                // back to READY before any transaction result arrives.
                if (msg.equals(CoreMessage.TRANSACTION_TERMINATED)) {
                    isTransactionCancelled = true;
                    inTxn = false;
                    resetCoreTip();
                    terminal.sendDeviceError(CoreDeviceError.TERMINATED);
                    setDeviceState(DeviceState.READY);
                }
            }

            if (displayText.equals(BBDeviceController.DisplayText.NOT_ICC_CARD) ||
                    displayText.equals(BBDeviceController.DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD) ||
                    displayText.equals(BBDeviceController.DisplayText.NO_EMV_APPS)) {
                // A missing allowMsrFallback feature counts as allowed. For example, no key or
                // true sets isFallback, while an explicit false leaves the chip requirement in
                // force.
                Boolean allowMsrFallback = terminal.getSettings().getFeatures().get("allowMsrFallback");
                if (allowMsrFallback == null ||
                        terminal.getSettings().getFeatures().get("allowMsrFallback")) {
                    isFallback = true;
                }

                // With no EMV applications on the chip, the sale switches to a swipe with
                // EMPTY_CANDIDATE_LIST as the reason. The restart flag makes
                // onReturnTransactionResult start it again instead of finishing.
                if (displayText.equals(BBDeviceController.DisplayText.NO_EMV_APPS)) {
                    coreSale.setFallbackReason(FallbackReason.EMPTY_CANDIDATE_LIST);
                    restartTransactionAfterIsFinished = true;
                    coreSale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE);
                }
            }
        }

        @Override
        public void onRequestDisplayAsterisk(String s, int i) {
            terminal.log(LOG + " onRequestDisplayAsterisk ", LEVEL_INFO);

            // Only a smart POS reports keystrokes. An i of 0 is reported as a removed character
            // and any other value as an added one; the digit itself is never passed on.
            if (isSmartPosDevice) {
                if (i == 0) {
                    terminal.onRequestPinEntry(RequestPinType.CHARACTER_REMOVED);
                } else {
                    terminal.onRequestPinEntry(RequestPinType.CHARACTER_ADDED);
                }
            }
        }

        @Override
        public void onRequestClearDisplay() {
            terminal.log(LOG + " onRequestClearDisplay ", LEVEL_INFO);
        }

        @Override
        public void onRequestFinalConfirm() {
            terminal.log(LOG + " onRequestFinalConfirm ", LEVEL_INFO);
            tapCard = false;

            // The reader asks for final confirmation after PIN entry finishes, so a smart POS host
            // is told to close its PIN pad here.
            if (isSmartPosDevice && currentStep.equals(Step.PIN_ENTRY)) {
                terminal.onRequestPinEntry(RequestPinType.PIN_FINISHED);
            }

            // The amount is confirmed automatically on the reader's behalf whenever a sale exists;
            // with no sale the request goes unanswered.
            if (coreSale != null) {
                bbDeviceController.sendFinalConfirmResult(true);
                terminal.sendUserMessages(CoreMessage.CARD_ACCEPTED);
            }
        }

        @Override
        public void onRequestAmountConfirm(Hashtable<String, String> hashtable) {
            terminal.log(LOG + " onRequestAmountConfirm ", LEVEL_FULL);
        }

        @Override
        public void onRequestPrintData(int i, boolean b) {
            terminal.log(LOG + " onRequestPrintData ", LEVEL_FULL);
            // i is the receipt index chosen by the reader. requestPrint stores one receipt, so
            // only index 0 is present.
            bbDeviceController.sendPrintData(receipts.get(i));
        }

        @Override
        public void onPrintDataCancelled() {
            terminal.log(LOG + " onPrintDataCancelled ", LEVEL_INFO);
        }

        @Override
        public void onPrintDataEnd() {
            terminal.log(LOG + " onPrintDataEnd ", LEVEL_INFO);
        }

        @Override
        public void onAudioDevicePlugged() {
            // A plugged reader is initialised by asking for device info. onReturnDeviceInfo then
            // loads CAPKs and reports the connection.
            if (bbDeviceController != null) {
                terminal.log(LOG + " onAudioDevicePlugged ", LEVEL_INFO);
                terminal.sendUserMessages(CoreMessage.DEVICE_INITIALISING);
                bbDeviceController.getDeviceInfo();
            }
        }

        @Override
        public void onAudioDeviceUnplugged() {
            terminal.log(LOG + " onAudioDeviceUnplugged ", LEVEL_INFO);

            // The info map is dropped so nothing from the unplugged reader is used again.
            deviceInfo = null;
            connected.set(false);

            terminal.sendDeviceDisconnected(DeviceEnum.BBPOSDEVICE);
            setDeviceState(DeviceState.DISCONNECTED);
        }

        @Override
        public void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) {
            terminal.log(LOG + " onBatteryLow ", LEVEL_INFO);
            terminal.sendUserMessages(CoreMessage.BATTERY_LOW);
        }

        @Override
        public void onError(BBDeviceController.Error error, String s) {
            terminal.log(LOG + " onError " + error.name() + ", message: " + s, LogLevel.LEVEL_ERROR);

            // CMD_NOT_AVAILABLE and COMM_LINK_UNINITIALIZED neither end the sale nor reach the
            // host. The tip reset and the pending device-info answer below still run for them.
            if (!error.equals(BBDeviceController.Error.CMD_NOT_AVAILABLE) &&
                    !error.equals(BBDeviceController.Error.COMM_LINK_UNINITIALIZED)) {
                if (inTxn) {
                    inTxn = false;
                    setDeviceState(DeviceState.READY);
                }

                // The reader error is matched by name to a CoreDeviceError, with
                // CoreDeviceError.APDU_ERROR giving the lookup its type.
                CoreDeviceError msg = (CoreDeviceError) CoreUtil.checkIfEnumExists(CoreDeviceError.APDU_ERROR, error.name());

                if (msg != null) {
                    // A failed Bluetooth start always leaves the device DISCONNECTED and returns
                    // before the tip reset. Only the exact message connectBT is cancelled adds the
                    // cancelled-connection message.
                    if (error.equals(BBDeviceController.Error.FAIL_TO_START_BT)) {
                        if (s != null && s.equals("connectBT is cancelled"))
                            terminal.sendUserMessages(CoreMessage.DEVICE_CONNECTION_CANCELLED);

                        terminal.sendDeviceError(msg);
                        setDeviceState(DeviceState.DISCONNECTED);
                        return;
                    }

                    // INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE is never reported. UNKNOWN is
                    // hidden only when this class asked for a cancel itself, because the reader
                    // raises it after a cancel.
                    if (!error.equals(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE) &&
                            (!error.equals(BBDeviceController.Error.UNKNOWN) || !isCancelCheckCardCalled.get())) {            //when getting Unknown error after cancel check card  - ignore
                        terminal.sendDeviceError(msg);
                    }
                } else {
                    // Errors with no matching CoreDeviceError name are reported as a generic
                    // transaction error.
                    terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
                }
            }

            resetCoreTip();

            // A host waiting on deviceInfo() gets an empty map, so it is always answered even when
            // the reader fails.
            if (deviceInfoCalledByUser.get()) {
                deviceInfoCalledByUser.set(false);
                terminal.sendDeviceInfo(new HashMap<String, String>());
            }
        }

        @Override
        public void onSessionInitialized() {
            terminal.log(LOG + " onSessionInitialized ", LEVEL_INFO);
        }

        @Override
        public void onAudioAutoConfigProgressUpdate(double v) {
            terminal.log(LOG + " onAutoConfigProgressUpdate " + v, LEVEL_INFO);
            // The progress value is cut to a whole number for the host; for example, 42.7 is sent
            // as 42.
            terminal.sendAutoConfigProgressUpdate(String.valueOf((int) v));
        }

        @Override
        public void onAudioAutoConfigCompleted(boolean b, String s) {
            terminal.log(LOG + " onAudioAutoConfigCompleted ", LEVEL_INFO);

            // This settings file is shared with setAutoConfig, which reads it back when the audio
            // reader starts, and with AsyncCallWS, which writes it.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.elvevo.core/";

            // On success the saved settings file is deleted. On failure the string the reader
            // returned is written to it, replacing any earlier content. Write errors are ignored.
            if (b) {
                new File(path + "settings.txt").delete();
            } else {
                try {
                    File dirPath = new File(path);
                    if (!dirPath.isDirectory()) {
                        dirPath.mkdirs();
                    }
                    FileOutputStream fOut = new FileOutputStream(path + "settings.txt", false);
                    fOut.write(s.getBytes());
                    fOut.flush();
                    fOut.close();
                } catch (Exception e) {
                }
            }
            // Both outcomes report completion and ask for device info again, which sends the
            // connection through onReturnDeviceInfo.
            terminal.sendUserMessages(CoreMessage.AUTO_CONFIG_COMPLETED);
            bbDeviceController.getDeviceInfo();
        }

        @Override
        public void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError audioAutoConfigError) {
            terminal.log(LOG + " onAudioAutoConfigError ", LEVEL_ERROR);
            terminal.sendDeviceError(CoreDeviceError.AUTO_CONFIG_ERROR);
        }

        @Override
        public void onNoAudioDeviceDetected() {
            terminal.log(LOG + " onNoAudioDeviceDetected ", LEVEL_INFO);
            terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
        }

        @Override
        public void onDeviceHere(boolean bln) {
            terminal.log(LOG + " onDeviceHere : " + bln, LEVEL_INFO);
            // When the reader says it is not present, a stored address reconnects directly;
            // otherwise a new scan starts.
            if (!bln) {
                connectDeviceOrScanDevice();
            }
        }

        @Override
        public void onPowerDown() {
            terminal.log(LOG + " onPowerDown ", LEVEL_INFO);
        }

        @Override
        public void onPowerButtonPressed() {
            terminal.log(LOG + " onPowerButtonPressed ", LEVEL_INFO);
        }

        @Override
        public void onPowerConnected(BBDeviceController.PowerSource powerSource, BBDeviceController.BatteryStatus batteryStatus) {
            terminal.log(LOG + " onPowerConnected ", LEVEL_INFO);
        }

        @Override
        public void onPowerDisconnected(BBDeviceController.PowerSource powerSource) {
            terminal.log(LOG + " onPowerDisconnected ", LEVEL_INFO);
        }

        @Override
        public void onDeviceReset(boolean b, BBDeviceController.DeviceResetReason deviceResetReason) {
            terminal.log(LOG + " onDeviceReset ", LEVEL_INFO);
        }

        @Override
        public void onDeviceResetAlert(int i) {
            terminal.log(LOG + " onDeviceResetAlert ", LEVEL_INFO);
        }

        @Override
        public void onEnterStandbyMode() {
            terminal.log(LOG + " onEnterStandbyMode ", LEVEL_INFO);
        }

        @Override
        public void onReturnNfcDataExchangeResult(boolean success, Hashtable<String, String> tlvResultTable) {
            terminal.log(LOG + " onReturnNfcDataExchangeResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> hashtable) {
            terminal.log(LOG + " onReturnNfcDetectCardResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnControlLEDResult(boolean b, String s) {
            terminal.log(LOG + " onReturnControlLEDResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnVasResult(BBDeviceController.VASResult vasResult, Hashtable<String, Object> hashtable) {
            terminal.log(LOG + " onReturnVasResult ", LEVEL_INFO);
        }

        @Override
        public void onRequestStartEmv() {
            terminal.log(LOG + " onRequestStartEmv ", LEVEL_INFO);
        }

        @Override
        public void onDeviceDisplayingPrompt() {
            terminal.log(LOG + " onDeviceDisplayingPrompt ", LEVEL_INFO);
        }

        @Override
        public void onRequestKeypadResponse() {
            terminal.log(LOG + " onRequestKeypadResponse ", LEVEL_INFO);
        }

        @Override
        public void onReturnDisplayPromptResult(BBDeviceController.DisplayPromptResult displayPromptResult) {
            terminal.log(LOG + " onReturnDisplayPromptResult ", LEVEL_INFO);
        }

        @Override
        public void onBarcodeReaderConnected() {
            terminal.log(LOG + " onBarcodeReaderConnected ", LEVEL_INFO);
        }

        @Override
        public void onBarcodeReaderDisconnected() {
            terminal.log(LOG + " onBarcodeReaderDisconnected ", LEVEL_INFO);
        }

        @Override
        public void onReturnBarcode(String s) {
            terminal.log(LOG + " onReturnBarcode ", LEVEL_INFO);
        }

        @Override
        public void onRequestVirtuCryptPEDIResponse(boolean b, Hashtable<String, String> hashtable) {
            terminal.log(LOG + " onRequestVirtuCryptPEDIResponse ", LEVEL_INFO);
        }

        @Override
        public void onReturnVirtuCryptPEDICommandResult(boolean b, Hashtable<String, String> hashtable) {
            terminal.log(LOG + " onReturnVirtuCryptPEDICommandResult ", LEVEL_INFO);

        }

        @Override
        public void onRequestVirtuCryptPEDKResponse(boolean b, Hashtable<String, String> hashtable) {
            terminal.log(LOG + " onRequestVirtuCryptPEDKResponse ", LEVEL_INFO);

        }

        @Override
        public void onReturnVirtuCryptPEDKCommandResult(boolean b, Hashtable<String, String> hashtable) {
            terminal.log(LOG + " onReturnVirtuCryptPEDKCommandResult ", LEVEL_INFO);

        }

        @Override
        public void onSessionError(BBDeviceController.SessionError sessionError, String data) {
            terminal.log(LOG + " onSessionError ", LEVEL_ERROR);
        }

        @Override
        public void onReturnDebugLog(Hashtable<String, Object> hashtable) {
            terminal.log(LOG + " onReturnDebugLog ", LogLevel.LEVEL_ERROR);
        }

        @Override
        public void onReturnBatchData(String tlvString) {
            terminal.log(LOG + " onReturnBatchData ", LEVEL_INFO);

            // The guards run in order. A pending swipe restart ignores batch data. A cancelled
            // sale is closed with a null online result. Missing sales and sales already in EMV
            // form are left alone, so only a sale that never reached the online request is treated
            // as declined offline.
            if (restartTransactionAfterIsFinished) {
                return;
            }

            if (isTransactionCancelled) {
                bbDeviceController.sendOnlineProcessResult(null);
                return;
            }
            if (coreSale == null) {
                return;
            }
            if (coreSale instanceof CoreSaleEmv) {
                return;
            }
            terminal.log(LOG + "onReturnBatchData OFFLINE TRANSACTION ", LEVEL_INFO);

            // onReturnTransactionResult checks this flag to send the declined sale online as
            // OFFLINE_DECLINE.
            offlineDecline = true;

            // The tags are decoded once, so tlvString can grow inside the loop without changing
            // the entries being iterated.
            Hashtable<String, String> tlv = BBDeviceController.decodeTlv(tlvString);
            Iterator<Map.Entry<String, String>> iterator = tlv.entrySet().iterator();

            // Converts the sale to its EMV form before the casts below.
            coreSale = CoreUtil.retrieveEmvFromCoreSale(coreSale);

            while (iterator.hasNext()) {
                Map.Entry<String, String> nextTlv = iterator.next();
                String tlv_tag = nextTlv.getKey();
                String tlv_value = nextTlv.getValue();
                switch (tlv_tag) {
                    case "batchKsn":
                        ((CoreSaleEmv) coreSale).setKsn(tlv_value);
                        continue;
                    case "4f":
                        //AID
                        if (!tlv.containsKey("9f06")) {
                            // When the card gave tag 4f but not 9f06, its value is copied under
                            // 9f06 as well, so the sent TLV always carries both.
                            tlvString = BBPoseDeviceHelper.appendTLV(tlvString, "9f06", tlv_value);
                        }
                        continue;
                }
            }
            ((CoreSaleEmv) coreSale).setTlvString(tlvString);
            // The serial comes from the last device info; when it is missing, only an error line
            // is logged and the sale keeps its old serial.
            setSerialNumberInCoreSale(coreSale);
        }

        @Override
        public void onReturnReversalData(String tlvString) {
            terminal.log(LOG + " onReturnReversalData ", LEVEL_INFO);

            // Reversal data is acted on only in LIVE mode; in any other mode the reader's reversal
            // is dropped.
            if (terminal.getMode() == CoreMode.LIVE) {
                // Runs on its own thread because it may sleep while an online request finishes.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //wait for a pending online request to finish before sending the reversal.
                        if (transactionState == Plugin.TransactionState.GOING_ONLINE && saleResponse == null) {
                            // Polls once a second while the request is still going online. waiting
                            // grows by 1000 per sleep and is compared with
                            // RestConnector.getConnectionTimeout(); for example, a value of 30000
                            // allows at most 30 sleeps.
                            int waiting = 0;
                            while (transactionState == Plugin.TransactionState.GOING_ONLINE && waiting < RestConnector.getConnectionTimeout()) {
                                try {
                                    Thread.sleep(1000);
                                    waiting += 1000;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Only an approved answer, code A, is reversed. Without a response, or
                        // with any other code, nothing is sent and the transaction result path
                        // finishes the sale.
                        if (saleResponse != null && saleResponse.getCode() != null && saleResponse.getCode().equals("A")) {
                            // AWAITING_REVERSAL lets onErrorPerm finish the sale as an approved
                            // sale with a failed reversal if the reversal request fails.
                            transactionState = Plugin.TransactionState.AWAITING_REVERSAL;
                            terminal.sendUserMessages(CoreMessage.REVERSAL_ATTEMPTING);
                            String initiator = "User";
                            if (coreSale != null) {
                                initiator = coreSale.getDeviceType();
                            }
                            // The reversal always carries the BBPOS_WP type string, the host's
                            // unique reference, a reason naming the sale's device type (or User
                            // when there is no sale), and the reader's TLV.
                            reversal = new CoreReversal(
                                    "BBPOS_WP",
                                    saleResponse.getUniqueRef(),
                                    "Reversed by: " + initiator,
                                    tlvString);
                            terminal.sendTransactionReversal(reversal, false, true);
                        }
                    }
                }).start();
            }
        }

        @Override
        public void onReturnFunctionKey(BBDeviceController.FunctionKey functionKey) {
            terminal.log(LOG + " onReturnFunctionKey ", LEVEL_INFO);
        }

        @Override
        public void onHardwareFunctionalTestResult(int i, int i1, String s) {
            terminal.log(LOG + " onHardwareFunctionalTestResult ", LEVEL_INFO);
        }

        @Override
        public void onBTRequestPairing() {
            terminal.log(LOG + " onBTRequestPairing ", LEVEL_INFO);
        }

        @Override
        public void onReturnAmountConfirmResult(boolean result) {
            terminal.log(LOG + " onReturnAmountConfirmResult: " + String.valueOf(result), LEVEL_INFO);
        }

        @Override
        public void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> pinData) {
            terminal.log(LOG + " onReturnPinEntryResult " + pinEntryResult, LEVEL_INFO);

            // A PIN cancel that this class did not request ends the sale as cancelled. One that
            // follows our own cancel is only logged, since cancelTransaction has already reset the
            // state.
            if (pinEntryResult == BBDeviceController.PinEntryResult.CANCEL) {
                if (!isCancelCheckCardCalled.get()) {
                    terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                    coreSale = null;
                    inTxn = false;
                    resetCoreTip();
                    setDeviceState(DeviceState.READY);
                } else {
                    // after Pin Entry has been cancelled ignore the message.
                    terminal.log(LOG + " onReturnPinEntryResult: cancel was triggered by user, ignoring message ", LEVEL_INFO);
                }
                return;
            }

            // Every PinEntryResult other than CANCEL needs a CoreMessage constant with the same
            // name, because Enum.valueOf throws IllegalArgumentException for an unknown name.
            CoreMessage enumValue = CoreMessage.valueOf(pinEntryResult.name());
            terminal.sendUserMessages(enumValue);

            // Keeps onRequestOnlineProcess off the chip-and-PIN branch for this sale.
            if (pinEntryResult == BBDeviceController.PinEntryResult.BYPASS) {
                isBypassProcess = true;
            }

            // This block serves only PINs taken for swiped cards. EMV PINs arrive inside the
            // online-request TLV as tags 99 and C1.
            if (msrPin) {
                if (pinEntryResult == BBDeviceController.PinEntryResult.ENTERED) {
                    msrPin = false;

                    // Only the key names are logged, never the PIN data values.
                    for (Map.Entry<String, String> item : pinData.entrySet()) {
                        String key = item.getKey();
                        terminal.log(LOG + " pin key " + key, LogLevel.LEVEL_FULL);
                    }

                    // The PIN block is attached only when both epb and ksn are present. Otherwise
                    // the sale still goes online without it.
                    if (pinData.containsKey("epb") && pinData.containsKey("ksn")) {
                        ((CoreSaleTrack) coreSale).setEncryptedPinBlock(pinData.get("epb"));
                        ((CoreSaleTrack) coreSale).setPinBlockKsn(pinData.get("ksn"));
                    }

                    checkUnknownDeviceType();
                    setSerialNumberInCoreSale(coreSale);

                    transactionState = Plugin.TransactionState.GOING_ONLINE;
                    terminal.sendSaleOnline(coreSale);
                } else {
                    // Any result other than ENTERED fails a swipe-with-PIN sale, and the device
                    // returns to READY.
                    terminal.sendDeviceError(CoreDeviceError.PIN_FAILED);
                    coreSale = null;
                    resetCoreTip();
                    setDeviceState(DeviceState.READY);
                }
            }

        }

        @Override
        public void onReturnPrintResult(BBDeviceController.PrintResult printResult) {
            terminal.log(LOG + " onReturnPrintResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult accountSelectionResult, int accountIdx) {
            terminal.log(LOG + " onReturnAccountSelectionResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnAmount(BBDeviceController.AmountInputResult amountInputResult, Hashtable<String, String> tipsResult) {
            terminal.log(LOG + " onReturnAmount ", LEVEL_INFO);

            // Only a reply that carries tipsAmount, while tips are enabled, continues the sale.
            // Any other amount reply is only logged, and the reader waits.
            if (tipsResult != null && enableTips && tipsResult.containsKey("tipsAmount")) {
                // A tip of zero or less leaves the sale without a tip but still goes on to read
                // the card.
                if (Double.valueOf(tipsResult.get("tipsAmount")) > 0) {
                    BigDecimal tipAmount = CoreUtil.parseStringToBigDecimal(tipsResult.get("tipsAmount"));

                    // Below the preset threshold the prompt offered fixed amounts, so the captured
                    // value is matched against them with compareTo, which ignores scale: 0.60
                    // matches 0.6, while equals would not.
                    if (coreSale.getAmount().compareTo(BigDecimal.valueOf(tipPreDefinedAmount)) < 0) { //compareTo(0) <  means Txn is < Preset. So tip should be a fixed amount.
                        for (CoreTip tip : tipAmountMap.values()) {                                          //tipAmountMap contains parsed amounts, so .compareTo is true for 0.60 & .6, whereas equals() is not true for .6 and 0.60
                            if (tip.getAmount().compareTo(tipAmount) == 0) {
                                coreSale.setTip(tip);
                                break;
                            }
                        }
                    }
                    // With no preset matched, a custom tip is added, rounded half-even to two
                    // places. For example, 1.235 becomes 1.24 and 1.225 becomes 1.22.
                    if (coreSale.getTip() == null) {                    //no preset matched the captured amount
                        tipAmount = tipAmount.setScale(2, RoundingMode.HALF_EVEN);  //return final tip value to two decimal places
                        coreSale.addTipWithAmount(tipAmount);                      //so set the tip value to the captured amount.
                    }
                }
                // Clearing the flag makes the call below skip the tip prompt and start the card
                // read. startTransaction then sets it back for the next sale.
                showTipPrompt = false;
                BBPosDevice.this.onRequestCard(coreSale);
            }
        }

        @Override
        public void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> paramHashtable) {
            terminal.log(LOG + " onReturnUpdateAIDResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnUpdateGprsSettingsResult(boolean b, Hashtable<String, BBDeviceController.TerminalSettingStatus> hashtable) {
            terminal.log(LOG + " onReturnUpdateGprsSettingsResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus) {
            terminal.log(LOG + " onReturnUpdateTerminalSettingResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnUpdateTerminalSettingsResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> hashtable) {
            terminal.log(LOG + " onReturnUpdateTerminalSettingsResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnUpdateWiFiSettingsResult(boolean b, Hashtable<String, BBDeviceController.TerminalSettingStatus> hashtable) {
            terminal.log(LOG + " onReturnUpdateWiFiSettingsResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnUpdateDisplayStringResult(boolean b, String s) {
            terminal.log(LOG + " onReturnUpdateDisplayStringResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnReadDisplayStringResult(boolean b, Hashtable<String, String> hashtable) {
            terminal.log(LOG + " onReturnReadDisplayStringResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnReadDisplaySettingsResult(boolean b, Hashtable<String, Object> hashtable) {
            terminal.log(LOG + " onReturnReadDisplaySettingsResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnReadAIDResult(Hashtable<String, Object> hashtable) {
            terminal.log(LOG + " onReturnReadAIDResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnReadGprsSettingsResult(boolean b, Hashtable<String, Object> hashtable) {
            terminal.log(LOG + " onReturnReadGprsSettingsResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnReadTerminalSettingResult(Hashtable<String, Object> hashtable) {
            terminal.log(LOG + " onReturnReadTerminalSettingResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnReadWiFiSettingsResult(boolean b, Hashtable<String, Object> hashtable) {
            terminal.log(LOG + " onReturnReadWiFiSettingsResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnEnableAccountSelectionResult(boolean b) {
            terminal.log(LOG + " onReturnEnableAccountSelectionResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnCAPKList(List<CAPK> capks) {
            terminal.log(LOG + " onReturnCAPKList started", LEVEL_INFO);

            // Without a revocation list nothing is replaced; the list is requested only during the
            // connection sequence.
            ArrayList<CoreCaCertificate> revokedCerts = terminal.getSettings().getRevokedCaCertificates();
            if (revokedCerts == null || revokedCerts.size() == 0) {
                return;
            }
            for (CAPK capk : capks) {
                terminal.log(LOG + " CAPK found " + capk.rid + " index " + capk.index, LogLevel.LEVEL_FULL);
                for (CoreCaCertificate cert : revokedCerts) {
                    // Each revoked entry stores the RID and the index in one string, with the
                    // index as its last two characters. For example, AAAAAAAAAA07 splits into RID
                    // AAAAAAAAAA and index 07.
                    String rid = cert.getRid().substring(0, cert.getRid().length() - 2);
                    String index = cert.getRid().substring(cert.getRid().length() - 2, cert.getRid().length());
                    if (capk.rid.equals(rid) && capk.index.equals(index)) {
                        terminal.log(LOG + " Removing CAPK found " + capk.rid + " index " + capk.index, LogLevel.LEVEL_FULL);

                        // A matching key is overwritten at the same location and index with a
                        // fixed set of field values, and the helper computes the checksum for that
                        // set.
                        CAPK removeCapk = new CAPK();
                        removeCapk.location = capk.location;
                        removeCapk.rid = "0000000000";
                        removeCapk.index = capk.index;
                        removeCapk.exponent = "03";
                        removeCapk.size = "0008";
                        removeCapk.modulus = "03";
                        removeCapk.checksum = BBPoseDeviceHelper.generateChecksum(removeCapk);
                        bbDeviceController.updateCAPK(removeCapk);

                    }
                }
            }
            terminal.log(LOG + " onReturnCAPKList finished ", LEVEL_INFO);
        }

        @Override
        public void onReturnCAPKDetail(CAPK capk) {
            terminal.log(LOG + " onReturnCAPKDetail ", LEVEL_INFO);
        }

        @Override
        public void onReturnCAPKLocation(String s) {
            terminal.log(LOG + " onReturnCAPKLocation ", LEVEL_INFO);
        }

        @Override
        public void onReturnUpdateCAPKResult(boolean param1) {
            terminal.log(LOG + " onReturnUpdateCAPKResult " + String.valueOf(param1), LogLevel.LEVEL_FULL);
        }

        @Override
        public void onReturnRemoveCAPKResult(boolean param1) {
            terminal.log(LOG + " onReturnRemoveCAPKResult " + String.valueOf(param1), LogLevel.LEVEL_FULL);
        }

        @Override
        public void onReturnEmvReportList(Hashtable<String, String> reportList) {
            terminal.log(LOG + " onReturnEmvReportList ", LEVEL_INFO);

            // Logs each report value as an application id; the keys are not used.
            for (String name : reportList.keySet()) {
                terminal.log("APPLICATION ID - " + reportList.get(name), LEVEL_INFO);
            }
        }

        @Override
        public void onReturnEmvReport(String s) {
            terminal.log(LOG + " onReturnEmvReport ", LEVEL_INFO);
        }

        @Override
        public void onReturnDisableAccountSelectionResult(boolean paramBoolean) {
            terminal.log(LOG + " onReturnDisableAccountSelectionResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnEnableInputAmountResult(boolean b) {
            terminal.log(LOG + " onReturnEnableInputAmountResult ", LEVEL_INFO);
            // Once the reader shows the tip entry, a later disable result is read as a cancel of
            // the tip screen rather than a finished tip step.
            if (enableTips && currentStep == Step.SET_TIP) {
                currentStep = Step.CONFIRM_TIP;
            }
        }

        @Override
        public void onReturnDisableInputAmountResult(boolean b) {
            terminal.log(LOG + " onReturnDisableInputAmountResult ", LEVEL_INFO);
            // A failed or tip-less disable result is ignored. In SET_TIP the card read goes ahead
            // without a prompt; in CONFIRM_TIP the sale is cancelled and the device returns to
            // READY.
            if (!enableTips || !b) {
                return;
            }
            if (currentStep == Step.SET_TIP) {
                showTipPrompt = false;
                startTransaction();
            } else if (currentStep == Step.CONFIRM_TIP) {
                terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                currentStep = Step.UNKKNOWN_STEP;
                setDeviceState(DeviceState.READY);
                resetCoreTip();
            }
        }

        @Override
        public void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult phoneEntryResult, String s) {
            terminal.log(LOG + " onReturnPhoneNumber ", LEVEL_INFO);
        }

        @Override
        public void onReturnEmvCardDataResult(boolean b, String tlvString) {
            terminal.log(LOG + " onReturnEmvCardDataResult ", LEVEL_INFO);

            // Only a secure-card read uses this data; during a normal sale the result is ignored.
            if (!secureCardRequested) {
                return;
            }

            CoreEmvSecureCard securecard = new CoreEmvSecureCard();

            Hashtable<String, String> tlv = BBDeviceController.decodeTlv(tlvString);

            // An empty or undecodable TLV fails the read as an unsupported card type.
            if (tlv == null || tlv.size() == 0) {
                terminal.sendDeviceError(CoreDeviceError.UNSUPPORTED_CARD_TYPE);
                return;
            }

            Iterator<Map.Entry<String, String>> iterator = tlv.entrySet().iterator();
            terminal.log(LOG + " TLV string is : " + tlvString, LogLevel.LEVEL_FULL);

            // Set to SWIPED while the tags are read and replaced by ICC once the token method is
            // built.
            coreSecureCard.setCoreCardEntryMode(CoreCardEntryMode.SWIPED);

            while (iterator.hasNext()) {
                Map.Entry<String, String> nextTlv = iterator.next();
                String tlv_tag = nextTlv.getKey();
                String tlv_value = nextTlv.getValue();
                switch (tlv_tag) {
                    case "batchKsn":
                        securecard.setKsn(tlv_value);
                        continue;
                    case "4f":
                        //AID
                        terminal.log("CARD AID: " + tlv_value, LogLevel.LEVEL_FULL);
                        if (!tlv.containsKey("9f06")) {
                            tlvString = BBPoseDeviceHelper.appendTLV(tlvString, "9f06", tlv_value);
                        }
                        continue;
                }
            }

            //IPP Serial Number
            String pinKsn = deviceInfo.get("pinKsn");
            if (!(pinKsn == null || pinKsn.isEmpty())) {
                tlvString = BBPoseDeviceHelper.appendTLV(tlvString, "DF78", deviceInfo.get("pinKsn").substring(0, 14));
            }
            // This check searches the raw string, so the text 9F42 anywhere in it counts as
            // present. When it is absent, the fixed currency code is appended.
            if (!tlvString.contains("9F42")) {    //Application Currency Code
                tlvString = BBPoseDeviceHelper.appendTLV(tlvString, "9F42", "0840");
            }

            if (tlvString.contains("5F20")) {                        //Cardholder Name
                //do nothing
            } else {
                tlvString = BBPoseDeviceHelper.appendTLV(tlvString, "5F20", "");
            }

            // secureCardRequested is always true at this point because of the early return above,
            // so the type comes from coreSecureCard.
            String deviceType = secureCardRequested ? coreSecureCard.getDeviceType() : coreSale.getDeviceType();

            boolean chp2 = deviceType.equals("BBPOS_CHP2X");

            // DF79 carries a version string as ASCII hex. For example, 3.0 is sent as 332E30, and
            // a CHP2X type always sends 1.1.
            if (tapCard) {
                coreSale.setTransactionInputMethod(CoreTransactionInputMethod.TAP);
                String version = chp2 ? "1.1" : CoreUtil.getVersionBasedOnBrand(coreSale.getCardType());
                String deviceCap = CoreUtil.convertAsciiToHex(version).toUpperCase();
                tlvString = BBPoseDeviceHelper.appendTLV(tlvString, "DF79", deviceCap);
            } else {
                String version = chp2 ? "1.1" : "3.0";
                String deviceCap = CoreUtil.convertAsciiToHex(version).toUpperCase();
                tlvString = BBPoseDeviceHelper.appendTLV(tlvString, "DF79", deviceCap);
            }

            securecard.setTlvString(tlvString);
            CoreTokenMethod tokenMethod = new CoreTokenMethod(securecard);
            coreSecureCard.setCoreTokenMethod(tokenMethod);
            coreSecureCard.setCoreCardEntryMode(CoreCardEntryMode.ICC);

            terminal.onCompleteReadSecureCard(coreSecureCard);
        }

        @Override
        public void onReturnEmvCardNumber(boolean b, String s) {
            terminal.log(LOG + " onReturnEmvCardNumber ", LEVEL_INFO);
            terminal.onCompleteReadSecureCard(coreSecureCard);
        }

        @Override
        public void onReturnEncryptPinResult(boolean b, Hashtable<String, String> hashtable) {
            terminal.log(LOG + " onReturnEncryptPinResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnEncryptDataResult(boolean b, Hashtable<String, String> hashtable) {
            terminal.log(LOG + " onReturnEncryptDataResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnInjectSessionKeyResult(boolean b, Hashtable<String, String> hashtable) {
            terminal.log(LOG + " onReturnInjectSessionKeyResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnPowerOnIccResult(boolean b, String s, String s1, int i) {
            terminal.log(LOG + " onReturnPowerOnIccResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnPowerOffIccResult(boolean b) {
            terminal.log(LOG + " onReturnPowerOffIccResult ", LEVEL_INFO);
        }

        @Override
        public void onReturnApduResult(boolean b, Hashtable<String, Object> hashtable) {
            terminal.log(LOG + " onReturnApduResult ", LEVEL_INFO);
        }

        @Override
        public void onRequestSelectApplication(ArrayList<String> arrayList) {
            // An empty application list is ignored, so the reader waits until its own timeout.
            if (arrayList == null || arrayList.isEmpty()) {
                terminal.log(LOG + " onRequestSelectApplication applications empty", LEVEL_INFO);
                return;
            }
            currentStep = Step.SELECT_APPLICATION;
            terminal.log(LOG + " onRequestSelectApplication ", LEVEL_INFO);
            // The host is asked to choose only while a sale or a secure-card read exists; its
            // answer comes back through onSelectApplicationCompleted.
            if (coreSale != null || coreSecureCard != null) {
                terminal.sendSelectApplicationRequired(arrayList);
            }
        }

        @Override
        public void onRequestSelectAccountType() {
            terminal.log(LOG + " onRequestSelectAccountType ", LEVEL_INFO);
        }

        @Override
        public void onRequestSetAmount() {
            currentStep = Step.SET_AMOUNT;
            terminal.log(LOG + " onRequestSetAmount ", LEVEL_INFO);

            // With no sale there is nothing to send, and the reader waits.
            if (coreSale == null) {
                return;
            }

            // The amount is the total from CoreUtil.addUpAllAmounts in the terminal's currency.
            // Cashback is always 0 and the type is always GOODS.
            String amount = CoreUtil.addUpAllAmounts(coreSale, terminal.getCurrency());
            BBDeviceController.CurrencyCharacter[] currencyCharacters = BBPoseDeviceHelper.getCurrencyCharacters(terminal.getCurrency());
            Hashtable<String, Object> amountData = new Hashtable<>();
            amountData.put("amount", amount);
            amountData.put("cashbackAmount", "0");
            amountData.put("transactionType", BBDeviceController.TransactionType.GOODS);
            amountData.put("currencyCode", terminal.getCurrency().getCurrencyCode());
            amountData.put("currencyCharacters", currencyCharacters);
            bbDeviceController.setAmount(amountData);
        }

        @Override
        public void onRequestOtherAmount(BBDeviceController.AmountInputType amountInputType) {
            terminal.log(LOG + " onRequestOtherAmount: ", LEVEL_INFO);
        }

        @Override
        public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {
            terminal.log(LOG + " onRequestPinEntry ", LEVEL_INFO);
            // A PIN request for a sale that was already cancelled cancels the whole read instead
            // of starting PIN entry.
            if (inTxn == false && isTransactionCancelled == true) {
                terminal.log(LOG + " onRequestPinEntry - Transaction canceled by user", LEVEL_INFO);
                bbDeviceController.cancelCheckCard();
                return;
            }

            currentStep = Step.PIN_ENTRY;

            chipAndPin = true;
            // A SMARTPOS source means the host must draw the PIN pad and return it through
            // onPinLayoutSubmitted; any other source only shows a prompt.
            if(pinEntrySource.equals(BBDeviceController.PinEntrySource.SMARTPOS)) {
                terminal.onRequestPinEntry(RequestPinType.PIN_LAYOUT);
            } else {
                terminal.sendUserMessages(CoreMessage.ENTER_PIN);
            }
        }

        @Override
        public void onRequestManualPanEntry(BBDeviceController.ManualPanEntryType manualPanEntryType) {
            terminal.log(LOG + " onRequestManualPanEntry ", LEVEL_INFO);
        }

        @Override
        public void onReturnSetPinPadButtonsResult(boolean result) {
            terminal.log(LOG + " onReturnSetPinPadButtonsResult: " + result, LEVEL_INFO);

            // A successful button layout starts the host PIN screen; a failed one is reported as a
            // PIN failure.
            if(result) {
                terminal.onRequestPinEntry(RequestPinType.PIN_STARTED);
            } else {
                terminal.sendDeviceError(CoreDeviceError.PIN_FAILED);
            }
        }

        @Override
        public void onReturnSetPinPadOrientationResult(boolean result) {
            terminal.log(LOG + " onReturnSetPinPadOrientationResult: " + result, LEVEL_INFO);
        }

        @Override
        public void onReturnUpdateDisplaySettingsProgress(double progress) {
            terminal.log(LOG + " onReturnUpdateDisplaySettingsProgress: " + progress, LEVEL_INFO);
        }

        @Override
        public void onReturnUpdateDisplaySettingsResult(boolean result, String message) {
            terminal.log(LOG + " onReturnUpdateDisplaySettingsResult: " + result + ":" + message, LEVEL_INFO);
        }

        @Override
        public void onRequestOnlineProcess(String tlvString) {
            currentStep = Step.ONLINE_PROCESS;

            // The request goes on only for a secure-card read, or for a sale that exists and was
            // not cancelled. Any other request gets a null online result so the reader can finish,
            // and a cancelled sale returns to READY.
            if (!(secureCardRequested || (coreSale != null && !isTransactionCancelled))) {
                if (isTransactionCancelled) {
                    setDeviceState(DeviceState.READY);
                }

                bbDeviceController.sendOnlineProcessResult(null);
                return;
            }

            terminal.log(LOG + " onRequestOnlineProcess ", LEVEL_INFO);

            Hashtable<String, String> tlv = BBDeviceController.decodeTlv(tlvString);
            Iterator<Map.Entry<String, String>> iterator = tlv.entrySet().iterator();
            terminal.log(LOG + " TLV string is : " + tlvString, LogLevel.LEVEL_FULL);
            boolean offlineDecline = false;
            boolean onlineRequest = false;
            boolean quickChip = false;

            // Converts the sale to its EMV form so the casts in the loop below hold.
            coreSale = CoreUtil.retrieveEmvFromCoreSale(coreSale);

            while (iterator.hasNext()) {
                Map.Entry<String, String> nextTlv = iterator.next();
                String tlv_tag = nextTlv.getKey();
                String tlv_value = nextTlv.getValue();
                switch (tlv_tag) {
                    case "onlineMessageKsn":
                        ((CoreSaleEmv) coreSale).setKsn(tlv_value);
                        continue;
                    case "4f":
                        //AID
                        terminal.log("CARD AID: " + tlv_value, LogLevel.LEVEL_FULL);
                        if (!tlv.containsKey("9f06")) {
                            tlvString = BBPoseDeviceHelper.appendTLV(tlvString, "9f06", tlv_value);
                        }
                        continue;
                    // The first byte of 9f34 decides the path. The three listed values mark an
                    // offline decline; any other value asks to go online. break here leaves only
                    // the switch, and the loop keeps reading tags.
                    case "9f34":
                        if (!tlv_value.substring(0, 2).equals("03") && !tlv_value.substring(0, 2).equals("5E") && !tlv_value.substring(0, 2).equals("1E")) {
                            onlineRequest = true;
                            continue;
                        } else {
                            offlineDecline = true;
                            break;
                        }
                    case "DF8362":
                        terminal.log("Quick chip : " + tlv_value, LogLevel.LEVEL_FULL);
                        // A value of 01 marks the card as processed as quick chip; any other value
                        // counts as not quick chip.
                        quickChip = tlv_value.equals("01");
                        continue;
                    case "99":                                                                    //encrypted pin block
                        terminal.log("99 value : " + tlv_value, LogLevel.LEVEL_FULL);
                        ((CoreSaleEmv) coreSale).setEncryptedPinBlock(tlv_value);
                        continue;
                    case "C1":                                                                    //pinKsn
                        terminal.log("C1 value : " + tlv_value, LogLevel.LEVEL_FULL);
                        ((CoreSaleEmv) coreSale).setPinBlockKsn(tlv_value);
                        continue;
                    case "C2":                                                                   //encrypted C2
                        terminal.log("C2 value : " + tlv_value, LogLevel.LEVEL_FULL);
                        ((CoreSaleEmv) coreSale).setEncryptedC2(tlv_value);
                        continue;
                    case "9f39":
                        terminal.log("9F39 value : " + tlv_value, LogLevel.LEVEL_FULL);
                        // Both 91 and 07 mark a contactless read; only 91 also flags the sale as
                        // contactless magstripe.
                        if (tlv_value.equalsIgnoreCase("91")) {
                            coreSale.setContactlessMsr(true);
                        }
                        tapCard = tlv_value.equalsIgnoreCase("91") || tlv_value.equalsIgnoreCase("07");
                        continue;
                }
            }

            // The same DF78 rule as the secure-card path: the first 14 characters of the device
            // pinKsn, so it needs at least 14.
            String pinKsn = deviceInfo.get("pinKsn");
            if (!(pinKsn == null || pinKsn.isEmpty())) {
                tlvString = BBPoseDeviceHelper.appendTLV(tlvString, "DF78", deviceInfo.get("pinKsn").substring(0, 14));
            }
            if (!tlv.containsKey("9F42")) { //Application Currency Code
                tlvString = BBPoseDeviceHelper.appendTLV(tlvString, "9F42", "0840");
            }
            if (tlv.containsKey("5F20")) { // Cardholder Name
                //do nothing
            } else {
                tlvString = BBPoseDeviceHelper.appendTLV(tlvString, "5F20", "");
            }

            // BBPOS_WP sales keep their serial unchanged. Other types take the serial from device
            // info, and a BBPOS_WP2 sale without one is cancelled before going online.
            if (!coreSale.getDeviceType().equals("BBPOS_WP")) {
                if (deviceInfo != null && deviceInfo.containsKey("serialNumber") && !CoreUtil.isNullOrEmpty(deviceInfo.get("serialNumber"))) {
                    coreSale.setSerial(deviceInfo.get("serialNumber"));
                } else {
                    if (coreSale.getDeviceType().equals("BBPOS_WP2")) {
                        terminal.log(LOG + " cancelTransaction() - WISEPAD NOT RETURNING SERIAL NUMBER", LogLevel.LEVEL_INFO);
                        bbDeviceController.sendOnlineProcessResult(null);
                        terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                        setDeviceState(DeviceState.READY);
                        return;
                    }
                }
                checkUnknownDeviceType();
            }

            boolean chp2 = coreSale.getDeviceType().equals("BBPOS_CHP2X");

            // A contactless read that was not quick chip sends 1.0 (or 1.1 for CHP2X). Any other
            // read sends 3.0 (or 1.1), upper-cased.
            if (tapCard && !quickChip) {
                coreSale.setTransactionInputMethod(CoreTransactionInputMethod.TAP);
                String version = chp2 ? "1.1" : "1.0";
                String deviceCap = CoreUtil.convertAsciiToHex(version);
                tlvString = BBPoseDeviceHelper.appendTLV(tlvString, "DF79", deviceCap);
            } else {
                String version = chp2 ? "1.1" : "3.0";
                String deviceCap = CoreUtil.convertAsciiToHex(version).toUpperCase();
                tlvString = BBPoseDeviceHelper.appendTLV(tlvString, "DF79", deviceCap);
            }

            if (singleTapRetry) {
                tlvString = BBPoseDeviceHelper.appendTLV(tlvString, "CE", "01");
            }
            // When quick chip was configured but the card did not run as quick chip, the sale is
            // recorded as STANDARD.
            if (emvType.equals(CoreEmvType.QUICK_CHIP) && !quickChip) {
                terminal.log(LOG + " Quick-chip not enabled in the configuration ", LogLevel.LEVEL_ERROR);
                coreSale.setEmvType(CoreEmvType.STANDARD);  //Standard or Quick-chip (Not Auto detect)
            }
            ((CoreSaleEmv) coreSale).setTlvString(tlvString);

            // Both first branches send the sale online when there was no offline-decline method
            // and a 9f34 online value was seen; the first also requires chip-and-PIN without
            // bypass. For example, a TLV with no 9f34 leaves onlineRequest false and takes the
            // signature path.
            if (chipAndPin && offlineDecline == false && isBypassProcess == false && onlineRequest == true) {
                transactionState = Plugin.TransactionState.GOING_ONLINE;
                terminal.sendSaleOnline(coreSale);
            } else if (offlineDecline == false && onlineRequest == true) {
                transactionState = Plugin.TransactionState.GOING_ONLINE;
                terminal.sendSaleOnline(coreSale);
            } else {                                                                                    //offlineDecline == true, or no online request
                terminal.sendSignatureRequired(coreSale);
            }
        }

        // Marks the sale for delayed auth with a zero amount and asks the host for the amount. The
        // host answers through submitAmount, which then asks for a signature or goes online.
        private void doDelayedAuth(boolean signatureRequired) {
            coreSale.setSignatureRequired(signatureRequired);
            coreSale.setDelayedAuthEnabled(true);
            coreSale.setAmount(BigDecimal.ZERO);
            terminal.sendOnRequestAmount(coreSale);
        }

        @Override
        public void onReturnCancelCheckCardResult(boolean success) {
            terminal.log(LOG + " onReturnCancelCheckCardResult " + success, LogLevel.LEVEL_INFO);

            // Any cancel result, success or not, marks the sale cancelled. Only a successful
            // cancel during a sale is reported to the host.
            isTransactionCancelled = true;
            resetCoreTip();
            if (success && inTxn) {
                terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                setDeviceState(DeviceState.READY);
            }

            // When stop deferred the release to this result, the controller is released here.
            if(isStopping.get()) {
                releaseBBPOSResources();
            }
        }

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
            terminal.log(LOG + " onReturnDeviceInfo", LEVEL_INFO);

            // The device counts as a smart POS only when productID is one of the two listed
            // values.
            isSmartPosDevice = deviceInfoData.containsKey("productID") &&
                    (deviceInfoData.get("productID").equals("5753433531") ||
                            deviceInfoData.get("productID").equals("5753533534"));

            deviceInfo = BBPoseDeviceHelper.parseDeviceMap(deviceInfoData, connectionType, bluetoothDeviceAddress, bluetoothDeviceName, BBPosDevice.this);

            if (deviceInfoData.get("isSupportedNfc") != null && !deviceInfoData.get("isSupportedNfc").isEmpty()) {
                terminal.log(LOG + "isSupportedNfc is" + deviceInfoData.get("isSupportedNfc"), LEVEL_INFO);
                isSupportedNfc = deviceInfoData.get("isSupportedNfc");
            } else {
                terminal.log(LOG + " isSupportedNfc was not returned in the device info", LogLevel.LEVEL_ERROR);
                isSupportedNfc = "NA";
            }

            // A host request only receives the map. On the connection path an empty map stops the
            // device, while a full one loads CAPKs and reports connected, after which the flag is
            // cleared either way.
            if (deviceInfoCalledByUser.get()) {
                terminal.sendDeviceInfo(deviceInfo);
            } else {
                if (deviceInfo == null || deviceInfo.isEmpty()) {
                    terminal.sendDeviceError(CoreDeviceError.EMPTY_DEVICE_INFO);
                    stop();
                } else {
                    if (bbDeviceController != null) {
                        bbDeviceController.getCAPKList();               //Call here so that CAPKs get removed only during the connection sequence
                    }

                    sendDeviceConnected();
                }
            }
            deviceInfoCalledByUser.set(false);
        }

        @Override
        public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {
            terminal.log(LOG + " onReturnTransactionResult " + String.valueOf(transactionResult.toString()), LEVEL_INFO);

            // A finished tipped sale resets the step so a later cancel does not try to close a tip
            // screen.
            if (coreSale != null && coreSale.getTip() != null) {
                currentStep = Step.UNKKNOWN_STEP;
            }

            resetCoreTip();

            // After a cancel or a secure-card read, no result is reported; a cancel only returns
            // the device to READY.
            if (isTransactionCancelled || secureCardRequested) {
                if (isTransactionCancelled) {
                    setDeviceState(DeviceState.READY);
                }
                return;
            }

            // A no-application chip read restarts as a swipe after 3.5 seconds, using the sale
            // already switched to SWIPE.
            if (restartTransactionAfterIsFinished) {
                restartTransactionAfterIsFinished = false;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startTransaction();
                    }
                }, 3500);

                return;
            }

            // A card removed while a reversal is pending is left to onReversalCompleted to finish.
            if (transactionResult == BBDeviceController.TransactionResult.ICC_CARD_REMOVED &&
                    currentStep == Step.ONLINE_PROCESS && reversal != null) {
                return;
            }

            // Only the first result after a sale starts is handled; inTxn is cleared so later
            // results return here.
            if (inTxn) {
                inTxn = false;
            } else {
                return;
            }

            if (transactionResult.equals(BBDeviceController.TransactionResult.APPROVED)) {
                FinishTransaction(saleResponse);
            } else if (transactionResult.equals(BBDeviceController.TransactionResult.DECLINED) ||
                    transactionResult.equals(BBDeviceController.TransactionResult.TERMINATED) ||
                    transactionResult.equals(BBDeviceController.TransactionResult.SELECT_APP_FAIL)) {
                // A declined sale with batch data and no host answer goes online as an offline
                // decline, and the flag is cleared so that happens only once.
                if (coreSale != null && saleResponse == null && offlineDecline && transactionResult.equals(BBDeviceController.TransactionResult.DECLINED)) {
                    offlineDecline = false;
                    terminal.log(LOG + " OFFLINE TRANSACTION ", LEVEL_INFO);
                    coreSale.setTransactionType(TransactionType.OFFLINE_DECLINE);

                    checkUnknownDeviceType();
                    terminal.sendSaleOnline(coreSale);
                } else if (reversal == null && saleResponse != null) {
                    FinishTransaction(saleResponse);
                } else if (reversal == null) {
                    transactionsResultError(transactionResult);
                }
            } else {
                transactionsResultError(transactionResult);
            }
        }

        @Override
        public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> hashtable) {
            terminal.log(LOG + " onReturnCheckCardResult: " + (checkCardResult == null ? "Null" : checkCardResult.name()), LEVEL_INFO);
            tapCard = false;

            // An inserted card starts EMV only during a sale with no host answer. A secure-card
            // read asks for card data instead, and a swipe-only sale ignores the insert.
            if (checkCardResult == BBDeviceController.CheckCardResult.INSERTED_CARD) {
                if (inTxn && saleResponse == null) {
                    if (secureCardRequested) {
                        bbDeviceController.getEmvCardData();
                    } else if (msrOnly == false) {
                        chipAndPin = false;
                        startEMV(BBDeviceController.CheckCardMode.INSERT);
                    }
                } else {
                    terminal.log(LOG + " onReturnCheckCardResult: Not in a transaction state, ignoring event.", LEVEL_INFO);
                }
                return;
            }
            if (checkCardResult == BBDeviceController.CheckCardResult.MANUAL_PAN_ENTRY) {
                // Converts the sale to its keyed form so the casts below hold.
                coreSale = CoreUtil.retrieveKeyedFromCoreSale(coreSale);
                // The first four expiry characters are kept and their halves swapped; for example,
                // 2512 becomes 1225. A shorter value fails with INVALID_EXPIRY_DATE.
                if (hashtable.get("expiryDate").length() >= 4) {
                    String expyr = hashtable.get("expiryDate").substring(0, 4);
                    String expDate = expyr.substring(2, 4) + expyr.substring(0, 2);
                    ((CoreSaleKeyed) coreSale).setExpiryDate(expDate);
                    ((CoreSaleKeyed) coreSale).setEncryptedData(hashtable.get("encPAN"));
                    ((CoreSaleKeyed) coreSale).setKsn(hashtable.get("ksn"));
                    coreSale.setMaskedPAN(hashtable.get("maskedPAN"));
                    coreSale.setSerial(deviceInfo.get("serialNumber"));

                    // A masked PAN shorter than 12 characters, or missing, fails as an invalid
                    // card rather than going online.
                    if (!CoreUtil.isNullOrEmpty(coreSale.getMaskedPAN()) && coreSale.getMaskedPAN().length() >= 12) {
                        checkUnknownDeviceType();
                        setSerialNumberInCoreSale(coreSale);
                        transactionState = Plugin.TransactionState.GOING_ONLINE;
                        terminal.sendSaleOnline(coreSale);
                    } else {
                        terminal.sendDeviceError(CoreDeviceError.INVALID_CARD);
                    }
                } else {
                    terminal.sendDeviceError(CoreDeviceError.INVALID_EXPIRY_DATE);
                }
                return;
            }
            // A tap restarts the read as a contactless EMV run.
            if (checkCardResult == BBDeviceController.CheckCardResult.TAP_CARD_DETECTED) {
                tapCard = true;
                startEMV(BBDeviceController.CheckCardMode.TAP);
                return;
            }
            // Only an explicit false for allowMsrFallback cancels the read with a card error. A
            // missing or true value retries as a fallback swipe after 2 seconds, without a tip
            // prompt.
            if (checkCardResult == BBDeviceController.CheckCardResult.NOT_ICC) {
                Boolean allowMsrFallback = terminal.getSettings().getFeatures().get("allowMsrFallback");
                if (allowMsrFallback != null && !terminal.getSettings().getFeatures().get("allowMsrFallback")) {
                    terminal.sendUserMessages(CoreMessage.CARD_ERROR);
                    bbDeviceController.cancelCheckCard();
                    isCancelCheckCardCalled.set(true);
                } else {
                    terminal.sendUserMessages(CoreMessage.NOT_ICC_CARD);
                    isFallback = true;
                    showTipPrompt = false;
                    restartTransaction();
                }
                return;
            }
            if (checkCardResult == BBDeviceController.CheckCardResult.BAD_SWIPE) {
                countSwipeAttempts();
                return;
            }

            if (hashtable != null) {
                // A result without a track 2 length is a failed read unless it is NO_CARD, which
                // can arrive after the sale and is ignored.
                if (hashtable.get("track2Length") == null || hashtable.get("track2Length").isEmpty()) {
                    if (checkCardResult == BBDeviceController.CheckCardResult.NO_CARD) {
                        terminal.log(LOG + " NO CARD received after transaction, ignoring it", LEVEL_INFO);
                        return;
                    }
                    countSwipeAttempts();
                    return;
                }

                if (coreSale != null) {
                    // A track 2 length of 10 or less counts as a bad swipe; for example, 10
                    // retries while 11 goes on.
                    if (Integer.parseInt(hashtable.get("track2Length")) <= 10) {
                        countSwipeAttempts();
                        return;
                    }

                    // Converts the sale to its track form so the casts below hold.
                    coreSale = CoreUtil.retrieveTrackFromCoreSale(coreSale);

                    String serviceCode = hashtable.get("serviceCode");
                    if (!CoreUtil.isNullOrEmpty(serviceCode)) {
                        // A service code starting with 2 or 6 sends the card back for a chip read,
                        // unless this is a fallback, a swipe-only sale, or the retry after
                        // USE_MAG_STRIPE.
                        if ((serviceCode.charAt(0) == '2' || serviceCode.charAt(0) == '6') && isFallback == false && msrOnly == false && useMagStripe != 2) {
                            terminal.sendUserMessages(CoreMessage.CARD_REQUIRES_CHIP_READ);
                            restartTransaction();
                            return;
                        }
                    }

                    coreSale.setFallback(msrOnly ? false : isFallback); //If MSR only in txn parameters (passed into method call), then its not a fallback scenario.
                    terminal.log(LOG + " cardDetails is not empty", LEVEL_INFO);
                    terminal.sendUserMessages(CoreMessage.CARD_SWIPE_DETECTED);
                    ((CoreSaleTrack) coreSale).setKsn(hashtable.get("ksn").toUpperCase());
                    coreSale.setCardHolderName(hashtable.get("cardholderName"));
                    ((CoreSaleTrack) coreSale).setEncryptedTrackData(hashtable.get("encTrack2").toUpperCase());

                    // The serial comes from the swipe data first, then from device info. A
                    // BBPOS_WP2 sale with neither is cancelled; BBPOS_WP sales skip this step.
                    if (!coreSale.getDeviceType().equals("BBPOS_WP")) {
                        if (hashtable.get("serialNumber") != null && !hashtable.get("serialNumber").isEmpty()) {
                            coreSale.setSerial(hashtable.get("serialNumber"));
                        } else {
                            if (deviceInfo.get("serialNumber") != null && !deviceInfo.get("serialNumber").isEmpty()) {
                                coreSale.setSerial(deviceInfo.get("serialNumber"));
                            } else {
                                if (coreSale.getDeviceType().equals("BBPOS_WP2")) {
                                    terminal.log(LOG + " cancelTransaction() - WISEPAD NOT RETURNING SERIAL NUMBER", LogLevel.LEVEL_INFO);
                                    terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                                    return;
                                }
                            }
                        }
                    }

                    if (hashtable.get("maskedPAN") != null) {
                        coreSale.setMaskedPAN(hashtable.get("maskedPAN"));
                    }
                    if (hashtable.get("expiryDate") != null) {
                        coreSale.setExpiryDate(hashtable.get("expiryDate"));
                    }

                    // These three card types need a PIN on a swipe. The reader's PIN result then
                    // sends the sale online through the msrPin path.
                    if ("LINX".equals(coreSale.getCardType()) || "NCB DEBIT".equals(coreSale.getCardType())
                            || "JETS DEBIT".equals(coreSale.getCardType())) {
                        msrPin = true;

                        Hashtable<String, Object> mapData = new Hashtable<>();
                        bbDeviceController.startPinEntry(mapData);
                    } else {
                        // Other swipes either ask the host for the amount in delayed-auth mode or
                        // go straight to the signature step.
                        if (isDelayedAuthEnabled()) {
                            doDelayedAuth(true);
                        } else {
                            terminal.sendSignatureRequired(coreSale);
                        }
                    }
                } else if (secureCardRequested && coreSecureCard != null) {
                    if (hashtable.get("track2Length") == null || hashtable.get("track2Length").isEmpty()) {
                        countSwipeAttempts();
                        return;
                    }
                    if (Integer.parseInt(hashtable.get("track2Length")) <= 10) {
                        countSwipeAttempts();
                        return;
                    }

                    String serviceCode = hashtable.get("serviceCode");
                    if (!CoreUtil.isNullOrEmpty(serviceCode) && (serviceCode.charAt(0) == '2' || serviceCode.charAt(0) == '6') && isFallback == false && msrOnly == false && useMagStripe != 2) {
                        terminal.sendUserMessages(CoreMessage.CARD_REQUIRES_CHIP_READ);
                        restartTransaction();
                        return;
                    }

                    terminal.sendUserMessages(CoreMessage.CARD_SWIPE_DETECTED);

                    CoreTrackSecureCard securecard = new CoreTrackSecureCard();
                    securecard.setKsn(hashtable.get("ksn").toUpperCase());
                    securecard.setCardHolderName(hashtable.get("cardholderName"));
                    securecard.setEncryptedTrackData(hashtable.get("encTrack2").toUpperCase());

                    CoreTokenMethod tokenMethod = new CoreTokenMethod(securecard);
                    coreSecureCard.setCoreTokenMethod(tokenMethod);
                    coreSecureCard.setCoreCardEntryMode(CoreCardEntryMode.SWIPED);

                    terminal.onCompleteReadSecureCard(coreSecureCard);
                } else {
                    countSwipeAttempts();
                }
            } else {
                countSwipeAttempts();
            }
        }

        @Override
        public void onWaitingForCard(final BBDeviceController.CheckCardMode checkCardMode) {
            currentStep = Step.WAITING_FOR_CARD;
            terminal.log(LOG + " onWaitingForCard checkCardMode mode is: " + checkCardMode.toString(), LEVEL_INFO);

            // With no sale, or after a cancel, the wait is closed at once. inTxn is set first so
            // cancelTransaction takes its immediate, step-based cancel path.
            if (!secureCardRequested && (isTransactionCancelled || coreSale == null)) {  //coreSale is null if error occurred before transaction details were submitted.
                terminal.log(LOG + " onWaitingForCard transaction was cancelled, ignoring this action", LEVEL_INFO);
                inTxn = true;
                cancelTransaction();
                return;
            }

            // The prompt is posted 100 ms later; any mode not listed falls back to the
            // insert-or-swipe message.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (checkCardMode) {
                        case INSERT:
                            terminal.sendUserMessages(CoreMessage.CARD_INSERT);
                            break;
                        case SWIPE:
                            terminal.sendUserMessages(CoreMessage.CARD_SWIPE);
                            break;
                        case TAP:
                            terminal.sendUserMessages(CoreMessage.CARD_TAP);
                            break;
                        case INSERT_OR_TAP:
                            terminal.sendUserMessages(CoreMessage.CARD_INSERT_OR_TAP);
                            break;
                        case SWIPE_OR_INSERT:
                            terminal.sendUserMessages(CoreMessage.CARD_INSERT_SWIPE);
                            break;
                        case SWIPE_OR_TAP:
                            terminal.sendUserMessages(CoreMessage.CARD_SWIPE_OR_TAP);
                            break;
                        case SWIPE_OR_INSERT_OR_TAP:
                            terminal.sendUserMessages(CoreMessage.INSERT_OR_SWIPE_OR_TAP_CARD);
                            break;
                        default:
                            terminal.sendUserMessages(CoreMessage.CARD_INSERT_SWIPE);
                            break;
                    }
                }
            }, 100);
        }

        @Override
        public void onWaitingReprintOrPrintNext() {
            terminal.log(LOG + " onWaitingReprintOrPrintNext ", LEVEL_INFO);
        }

        // Keeps the first device per name, case-insensitively, and only names that start with a
        // BBPoseDeviceHelper.DEVICE_NAMES prefix. Returns a new list, which the caller swaps in
        // for foundDevices.
        private CopyOnWriteArrayList<BluetoothDevice> removeDuplicates() {
            List<BluetoothDevice> uniqueList = new ArrayList<>();

            outerloop:
            for (BluetoothDevice b : foundDevices) {
                for (BluetoothDevice uniqueDevice : uniqueList) {
                    if (uniqueDevice.getName().equalsIgnoreCase(b.getName())) {
                        continue outerloop;
                    }
                }

                for (String prefix : BBPoseDeviceHelper.DEVICE_NAMES) {
                    if (b.getName().startsWith(prefix)) {
                        uniqueList.add(b);
                    }
                }
            }
            return new CopyOnWriteArrayList<>(uniqueList);
        }

        @Override
        public void onBTReturnScanResults(List<BluetoothDevice> devices) {
            scanLock.lock();
            try {
                terminal.log(LOG + " onReturnScanResults ", LEVEL_INFO);
                // Results that arrive with no list, or after foundDevices has been dropped, are
                // ignored.
                if (devices == null) {
                    return;
                }
                if (foundDevices == null) {
                    return;
                }
                // The same non-empty list already offered to the host is skipped so the host is
                // not prompted twice.
                if (devices.isEmpty() == false && devices.equals(bluetoothDevicesRequired)) { //This will be a duplicate
                    return;
                }

                foundDevices.addAll(devices);

                foundDevices = removeDuplicates();
                ArrayList<Object> sendTheseDevices = new ArrayList<Object>();

                for (BluetoothDevice device : foundDevices) {
                    sendTheseDevices.add(device);
                    terminal.log("Sending BT DEVICE " + device.getName() + " address " + device.getAddress(), LEVEL_INFO);
                }

                // Nothing is offered once connected, after the controller is released, or when no
                // matching name was found.
                if (bbDeviceController == null || connected.get() || foundDevices.size() == 0) {
                    return;
                }

                // Without a stored address the host chooses. With one, a match stops scanning and
                // connects, and sendBluetoothListIfNotConnected falls back to the list after 5
                // seconds if no match was found.
                if (bluetoothDeviceAddress == null) {
                    bluetoothDevicesRequired = foundDevices;
                    terminal.sendSelectBluetoothRequired(sendTheseDevices);
                } else {
                    terminal.log(LOG + " bluetoothDeviceAddress address stored " + bluetoothDeviceAddress, LEVEL_INFO);
                    foundBluetoothDeviceByAddress = false;
                    for (BluetoothDevice device : foundDevices) {
                        if (device.getAddress().equals(bluetoothDeviceAddress)) {
                            terminal.log(LOG + " connecting automatically to the address  " + device.getName(), LEVEL_INFO);
                            foundBluetoothDeviceByAddress = true;
                            bluetoothDeviceAddress = device.getAddress();
                            bluetoothDeviceName = device.getName();
                            BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
                            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                            connectBTWithLock(device);
                            break;
                        }
                    }
                    sendBluetoothListIfNotConnected(sendTheseDevices);
                }
            } finally {
                scanLock.unlock();
            }
        }

        @Override
        public void onBTScanTimeout() {
            // A scan timeout reports TIMEOUT and leaves the device DISCONNECTED; LE and classic
            // discovery are both stopped.
            terminal.log(LOG + " onScanTimeout ", LEVEL_INFO);
            hasScanStarted.set(false);
            BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            terminal.sendDeviceError(CoreDeviceError.TIMEOUT);
            setDeviceState(DeviceState.DISCONNECTED);
        }

        @Override
        public void onBTScanStopped() {
            terminal.log(LOG + " onScanStopped ", LEVEL_INFO);
            hasScanStarted.set(false);
            BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            terminal.sendUserMessages(CoreMessage.SCAN_STOPPED);
            setDeviceState(DeviceState.DISCONNECTED);
        }

        @Override
        public void onBTConnected(BluetoothDevice bluetoothDevice) {
            terminal.log(LOG + " onConnected ", LEVEL_INFO);
            hasScanStarted.set(false);
            // Marks the link up at once. Device info is asked for one second later, and its reply
            // completes the connection report.
            connected.set(true);
            isOnSelectedBTCompletedCalled.set(false);

            if (bbDeviceController != null) {
                terminal.log(LOG + " calling  getDeviceInfo", LEVEL_INFO);
                deviceInfoCalledByUser.set(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bbDeviceController != null) {
                            bbDeviceController.getDeviceInfo();
                        }
                    }
                }, 1000);
            }
        }

        @Override
        public void onBTDisconnected() {
            terminal.log(LOG + " onDisconnected ", LEVEL_INFO);

            // Sets DISCONNECTED on every call, but cancels the sale and notifies the host only
            // when a connection was up. The stopping flag is cleared so a new connection can
            // start.
            deviceInfo = null;
            setDeviceState(DeviceState.DISCONNECTED);
            if (connected.get()) {
                connected.set(false);
                cancelTransaction();
                terminal.sendDeviceDisconnected(DeviceEnum.BBPOSDEVICE);
            }
            isStopping.set(false);
            hasScanStarted.set(false);
        }

        @Override
        public void onUsbConnected() {
            // The USB and serial paths start device info right away, without the one-second delay
            // used for Bluetooth.
            terminal.log(LOG + " onUsbConnected ", LEVEL_INFO);

            terminal.sendUserMessages(CoreMessage.DEVICE_INITIALISING);
            connected.set(true);
            bbDeviceController.getDeviceInfo();
        }

        @Override
        public void onUsbDisconnected() {
            terminal.log(LOG + " onUsbDisconnected ", LEVEL_INFO);

            deviceInfo = null;
            connected.set(false);
            terminal.sendDeviceDisconnected(DeviceEnum.BBPOSDEVICE);
            setDeviceState(DeviceState.DISCONNECTED);
        }

        @Override
        public void onSerialConnected() {
            terminal.log(LOG + " onSerialConnected ", LEVEL_INFO);
            terminal.sendUserMessages(CoreMessage.DEVICE_INITIALISING);
            connected.set(true);
            bbDeviceController.getDeviceInfo();
        }

        @Override
        public void onSerialDisconnected() {
            terminal.log(LOG + " onSerialDisconnected ", LEVEL_INFO);
            deviceInfo = null;
            connected.set(false);
            terminal.sendDeviceDisconnected(DeviceEnum.BBPOSDEVICE);
            setDeviceState(DeviceState.DISCONNECTED);
        }

    };

    public BBPosDevice(Context context) {
        super(context);
    }

    /**
     * Copies the device serial onto the given sale when device info has a non-empty one; otherwise
     * only an error line is logged. A null sale is skipped.
     */
    private void setSerialNumberInCoreSale(CoreSale sale) {
        if (sale != null) {
            if (deviceInfo != null && deviceInfo.containsKey("serialNumber") && !CoreUtil.isNullOrEmpty(deviceInfo.get("serialNumber"))) {
                sale.setSerial(deviceInfo.get("serialNumber"));
            } else {
                terminal.log("Could not set serial number on CoreSale", LEVEL_ERROR);
            }
        }
    }

    private void setSingleTapRetry(boolean singleTapRetry) {
        this.singleTapRetry = singleTapRetry;
        terminal.log(String.format("Setting singleTapRetry to \"%s\"", singleTapRetry), LEVEL_INFO);
    }

    /**
     * Renames an UNKNOWN device type to BBPOS_WP2, acting only on the coreSale field, even when
     * the caller is about to send coreSaleDelayedAuth.
     */
    private void checkUnknownDeviceType() {
        if (coreSale != null && coreSale.getDeviceType() != null) {
            if (coreSale.getDeviceType().equals("UNKNOWN")) {
                terminal.log(LOG + "UNKNOWN device setting it to default WISEPAD", LEVEL_INFO);
                coreSale.setDeviceType("BBPOS_WP2");
            }
        }
    }

    /**
     * Stores the initial amount and the flag, and always returns true.
     */
    @Override
    public boolean enableDelayedAuth(BigDecimal delayedAuthInitialAmount, boolean delayedAuth) {
        this.delayedAuthInitialAmount = delayedAuthInitialAmount;
        this.delayedAuth = delayedAuth;
        return true;
    }

    @Override
    public boolean isDelayedAuthEnabled() {
        return delayedAuth;
    }

    @Override
    public BigDecimal getDelayedAuthInitialAmount() {
        return delayedAuthInitialAmount;
    }

    /**
     * The delayed-auth sale either goes through the signature step or goes online directly, as its
     * signature flag says; coreSale itself is not touched.
     */
    @Override
    public void submitAmount(CoreSale coreSale, boolean signatureRequired) {
        coreSaleDelayedAuth = coreSale;

        if (coreSaleDelayedAuth.isSignatureRequired()) {
            terminal.sendSignatureRequired(coreSaleDelayedAuth);
        } else {
            checkUnknownDeviceType();
            setSerialNumberInCoreSale(coreSaleDelayedAuth);
            transactionState = Plugin.TransactionState.GOING_ONLINE;
            terminal.sendSaleOnline(coreSaleDelayedAuth);
        }
    }

    @Override
    public ArrayList<CoreTransactionInputMethod> listSupportedInputMethods() {
        return BBPoseDeviceHelper.getSupportedInputMethods(this);
    }

    @Override
    public void terminalWasSetToOffline() {
        terminal.log(LOG + " terminalWasSetToOffline ", LEVEL_INFO);
    }

    @Override
    public void onRequestCard(CoreSale coreSale) {

        // Checked only for a sale; a secure-card read skips it. An unsupported input method is
        // reported with the delayed-auth variant when delayed auth is on.
        if (!secureCardRequested && !BBPoseDeviceHelper.checkSupportedInputMethods(coreSale.getTransactionInputMethod(), this)) {
            terminal.log(LOG + " input method onReturnCAPKList not supported ", LogLevel.LEVEL_ERROR);
            terminal.sendDeviceError(isDelayedAuthEnabled() ? CoreDeviceError.INPUT_METHOD_NOT_SUPPORTED_FOR_DELAYED_AUTH : CoreDeviceError.INPUT_METHOD_NOT_SUPPORTED);
            return;
        }

        setDeviceState(DeviceState.BUSY);

        this.disableQuickChip = !emvType.equals(CoreEmvType.QUICK_CHIP);
        if (coreSale != null) {
            coreSale.setEmvType(emvType); //Standard or Quick-chip (Not Auto detect)
        }
        // Resets every per-sale flag before the read starts, so nothing from the previous sale
        // carries over into this callback chain.
        currentStep = Step.UNKKNOWN_STEP;
        isTransactionCancelled = false;
        secureCardReferenceNumber = null;
        terminal.log(LOG + " Starting txn ", LEVEL_INFO);
        this.coreSale = coreSale;
        restartTransactionAfterIsFinished = false;
        swipeAttempts = 0;
        isFallback = false;
        isBypassProcess = false;
        setSingleTapRetry(false);
        transactionState = Plugin.TransactionState.DEFAULT;
        inTxn = true;
        isCancelCheckCardCalled.set(false);
        msrPin = false;
        saleResponse = null;
        reversal = null;
        offlineDecline = false;

        // The USE_MAG_STRIPE request from the last attempt becomes 2 for this one attempt only;
        // any other value returns to 0.
        if (useMagStripe == 1) { //the device asked to use the mag stripe, so allow MSR on this attempt
            useMagStripe = 2;
        } else {
            useMagStripe = 0;
        }

        // A non-null sale always ends secure-card mode; onRequestSecureCard passes null to keep
        // it.
        if(!Objects.isNull(this.coreSale)) {
            secureCardRequested = false;
        }

        // A secure-card read only sets the device type and starts reading, with no amount or input
        // method.
        if (secureCardRequested) {
            coreSecureCard.setDeviceType(BBPoseDeviceHelper.returnDeviceType(connectionType, deviceInfo, isSupportedNfc));
            startTransaction();
            return;
        }
        this.coreSale.setEmvType(emvType); //Standard or Quick-chip (Not Auto detect)
        this.coreSale.setDeviceType(BBPoseDeviceHelper.returnDeviceType(connectionType, deviceInfo, isSupportedNfc));
        this.coreSale.setDeviceFirmware((deviceInfo.get("firmwareVersion") != null) ? deviceInfo.get("firmwareVersion") : "");
        // Only SWIPE makes the sale swipe-only. That is stored in the static flag and read by the
        // check-card handler.
        if (coreSale.getTransactionInputMethod() != null && coreSale.getTransactionInputMethod().equals(CoreTransactionInputMethod.SWIPE)) {
            msrOnly = true;
        } else {
            msrOnly = false;
        }
        setTerminalCategoryOnSale(coreSale);
        tapCard = false;
        startTransaction();
    }

    /**
     * Outside a sale the signature is rejected as aborted. Otherwise the delayed-auth or normal
     * sale gets it, its serial, and goes online.
     */
    @Override
    public void onSignatureCompleted(CoreSignature signature) {
        if (inTxn) {
            checkUnknownDeviceType();
            transactionState = Plugin.TransactionState.GOING_ONLINE;

            if (isDelayedAuthEnabled()) {
                coreSaleDelayedAuth.setSignature(signature);
                setSerialNumberInCoreSale(coreSaleDelayedAuth);
                terminal.sendSaleOnline(coreSaleDelayedAuth);
            } else {
                coreSale.setSignature(signature);
                setSerialNumberInCoreSale(coreSale);
                terminal.sendSaleOnline(coreSale);
            }
        } else {
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ABORTED);
        }
    }

    /**
     * Records the answer and clears the going-online state first, so a waiting reversal thread
     * sees it.
     */
    @Override
    public void onSaleRetrieved(CoreSaleResponse response) {
        terminal.log(LOG + " onSaleRetrieved", LEVEL_FULL);

        transactionState = Plugin.TransactionState.DEFAULT;
        saleResponse = response;
        resetCoreTip();

        if (isTransactionCancelled) {
            return;
        }
        // Delayed-auth and keyed sales have no reader step left, so they finish at once.
        if (isDelayedAuthEnabled() || coreSale.getTransactionInputMethod() == CoreTransactionInputMethod.MANUAL_PAN_ENTRY) {
            inTxn = false;
            FinishTransaction(saleResponse);
            return;
        }
        // The card reference is kept so onReversalCompleted can put it back on the response.
        if(response.getCardReferenceNumber() != null) {
            secureCardReferenceNumber = response.getCardReferenceNumber();
        }

        if (inTxn) {
            // A swipe shows the result on the reader and finishes here. An EMV sale gets the
            // response as TLV, and the reader's transaction result then finishes it.
            if (coreSale instanceof CoreSaleTrack) {
                BBPoseDeviceHelper.displayPrompt(bbDeviceController, saleResponse.getCode(), coreSale, deviceInfo);
                FinishTransaction(saleResponse);
            } else {
                CoreUtil.TlvResult tlvResult = CoreUtil.convertToTLV(response, tapCard, singleTapReplacements);
                terminal.log("Sending tags to device " + tlvResult.getTlv(), LEVEL_FULL);
                setSingleTapRetry(tlvResult.isSingleTapRetry());
                bbDeviceController.sendOnlineProcessResult(tlvResult.getTlv());
            }
        } else {
            inTxn = false;
            if (coreSale instanceof CoreSaleTrack) {
                BBPoseDeviceHelper.displayPrompt(bbDeviceController, saleResponse.getCode(), coreSale, deviceInfo);
            } else {
                bbDeviceController.sendOnlineProcessResult(null);
            }
            FinishTransaction(saleResponse);
        }
    }

    /**
     * A second selection while already connecting is refused. Otherwise the state moves to
     * CONNECTING before the other checks, and even the cancel path then sets DISCONNECTED.
     */
    @Override
    public void onSelectedBluetoothCompleted(int index) {
        if(stateConnector != null && stateConnector.getDeviceState().equals(DeviceState.CONNECTING)) {
            terminal.sendDeviceError(CoreDeviceError.DEVICE_CONNECTING);
            return;
        } else {
            setDeviceState(DeviceState.CONNECTING);
        }

        if(!Objects.isNull(bbDeviceController) && !bbDeviceController.getConnectionMode().equals(BBDeviceController.ConnectionMode.NONE)) {
            terminal.sendDeviceError(CoreDeviceError.DEVICE_ALREADY_CONNECTED);
            return;
        }

        terminal.log(LOG + " bluetooth selection " + index, LEVEL_INFO);

        // An index of -1 means the host declined to pick; every scan is stopped.
        if (index == -1) {
            if (bbDeviceController != null) {
                bbDeviceController.stopBTScan();
            }
            BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            setDeviceState(DeviceState.DISCONNECTED);
            return;
        }

        // An index outside the list is ignored; for example, with 3 devices, index 3 fails since 2
        // < 3.
        if (foundDevices == null || foundDevices.size() - 1 < index) {
            return;
        }

        BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        bluetoothDeviceAddress = foundDevices.get(index).getAddress();
        bluetoothDeviceName = foundDevices.get(index).getName();
        isOnSelectedBTCompletedCalled.set(true);
        connectBTWithLock(foundDevices.get(index));
    }

    /**
     * Without a sale answer there is nothing to finish.
     */
    @Override
    public void onReversalCompleted(CoreResponse response) {
        if (saleResponse == null) {
            return;
        }
        terminal.log(LOG + " onReversalCompleted", LEVEL_INFO);
        transactionState = Plugin.TransactionState.DEFAULT;
        // Only a VOID status turns the sale into a device decline. Any other result keeps it
        // approved, with the failed-reversal text.
        if (response != null &&  response.getStatus() != null &&  "VOID".equals(response.getStatus())) {
            saleResponse.setCode("D");
            saleResponse.setStatus(response.getStatus());
            saleResponse.setDescription("DECLINED BY DEVICE (Reversal Completed)");
            terminal.sendUserMessages(CoreMessage.REVERSAL_PERFORMED);
        } else {
            saleResponse.setDescription("APPROVED (Reversal Attempted and Failed)");
            terminal.sendUserMessages(CoreMessage.REVERSAL_FAILED);
        }
        if(secureCardReferenceNumber!=null) {
            saleResponse.setCardReferenceNumber(secureCardReferenceNumber);
        }
        FinishTransaction(saleResponse);
    }

    /**
     * Audio auto-config runs only before a connection. The server value is tried first in
     * AsyncCallWS, and the reader's own routine only when that fails.
     */
    @Override
    public void startAutoConfig() {
        terminal.log(LOG + " startAutoConfig", LEVEL_INFO);

        if (connected.get()) {
            terminal.sendUserMessages(CoreMessage.DEVICE_ALREADY_CONNECTED);
            return;
        }

        if (bbDeviceController != null) {
            new AsyncCallWS().execute();
        }
    }

    /**
     * After a reversal was attempted, a host error finishes the sale as approved with a failed
     * reversal. Otherwise a chip sale gets an online result chosen by network state, and the sale
     * is dropped.
     */
    @Override
    public void onErrorPerm(CoreError coreError) {
        resetCoreTip();
        if (coreSale != null) {
            if (Plugin.TransactionState.AWAITING_REVERSAL.equals(transactionState)) {
                transactionState = Plugin.TransactionState.DEFAULT;
                saleResponse.setDescription("APPROVED (Reversal Attempted and Failed)");
                terminal.sendUserMessages(CoreMessage.REVERSAL_FAILED);
                FinishTransaction(saleResponse);
                return;
            }


            if (!(coreSale instanceof CoreSaleTrack)) {
                if (BBPoseDeviceHelper.isInternetAvailable(context) == false) {
                    bbDeviceController.sendOnlineProcessResult(null);
                } else {
                    bbDeviceController.sendOnlineProcessResult("8A023035");
                }
            }

            coreSale = null;
            inTxn = false;
            setDeviceState(DeviceState.READY);
            restartTransactionAfterIsFinished = false;
        }
    }

    /**
     * Stores exactly one receipt built from the receipt text and the logo; the reader then asks
     * for it by index through onRequestPrintData.
     */
    @Override
    public void requestPrint(HashMap<String, Object> properties) {
        terminal.log(LOG + " onRequestPrint", LEVEL_INFO);

        String toMerchant = (String) properties.get("receipt");
        Bitmap logo = (Bitmap) properties.get("bitmap");

        receipts = new ArrayList<byte[]>();
        receipts.add(BBPoseDeviceHelper.genReceipt(context, logo, toMerchant));
        bbDeviceController.startPrint(receipts.size(), 60);
    }

    /**
     * The host's choice is passed to the reader only while a sale or a secure-card read is active.
     */
    @Override
    public void onSelectApplicationCompleted(int result) {
        terminal.log(LOG + " onSelectApplicationCompleted " + result, LEVEL_INFO);
        if (coreSale != null || coreSecureCard != null) {
            bbDeviceController.selectApplication(result);
        }
    }

    /**
     * Fetches the audio auto-config string from a web service off the UI thread, then applies it
     * or falls back to the reader's own routine.
     */
    private class AsyncCallWS extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            terminal.log(LOG + " running AsyncCallWS ", LEVEL_INFO);

            // The key is the phone maker, the model, upper-cased in the US locale, and the library
            // API version.
            webAutoConfigString = WebService.invokeGetAutoConfigString(Build.MANUFACTURER.toUpperCase(Locale.US), Build.MODEL.toUpperCase(Locale.US), BBDeviceController.getApiVersion(), "getAutoConfigString");
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Void result) {
            terminal.log(LOG + " finished AsyncCallWS ", LEVEL_INFO);

            // Error occured and an empty result both fall back to startAudioAutoConfig; any other
            // string is applied, saved, and followed by a device-info request.
            if (webAutoConfigString.equalsIgnoreCase(("Error occured")) == false && webAutoConfigString.equalsIgnoreCase("") == false) {
                bbDeviceController.setAudioAutoConfig(webAutoConfigString);

                try {
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.elvevo.core/";
                    File dirPath = new File(path);
                    if (!dirPath.isDirectory()) {
                        dirPath.mkdirs();
                    }
                    // Like onAudioAutoConfigCompleted, this overwrites settings.txt.
                    FileOutputStream fOut = new FileOutputStream(path + "settings.txt", false);
                    fOut.write(webAutoConfigString.getBytes());
                    fOut.flush();
                    fOut.close();
                } catch (Exception e) {
                }
                terminal.sendUserMessages(CoreMessage.AUTO_CONFIG_COMPLETED);
                bbDeviceController.getDeviceInfo();
            } else {
                bbDeviceController.startAudioAutoConfig();
            }
        }

        @Override
        protected void onPreExecute() {
        }

    }

    /**
     * Puts the device in RELEASING_RESOURCES and cancels any sale. When that cancel asked the
     * reader to stop, release waits for onReturnCancelCheckCardResult; otherwise the controller is
     * released here, and DISCONNECTED is reported.
     */
    @Override
    public void stop() {
        try {
            setDeviceState(DeviceState.RELEASING_RESOURCES);
            isStopping.set(true);
            if (bbDeviceController != null) {
                terminal.log(LOG + " killController bbdevice ", LEVEL_INFO);
                // Cleared first so the check below sees only a cancel made by this call.
                isCancelCheckCardCalled.set(false);
                cancelTransaction();         // If a transaction is in progress, the controller is released once the cancel result arrives.
                inTxn = false;
                // Forgetting the address means the next init scans instead of reconnecting.
                bluetoothDeviceAddress = null;
                if (!isCancelCheckCardCalled.get()) {
                    releaseBBPOSResources();
                }
            }
        }
        catch (Exception ex) {
            terminal.log(LOG + "stop - exception: " + ex.getMessage(), LogLevel.LEVEL_ERROR);
        }
        finally {
            if (!isCancelCheckCardCalled.get()) {
                isStopping.set(false);
                setDeviceState(DeviceState.DISCONNECTED);
                if (connected.get()) {
                    terminal.sendDeviceDisconnected(DeviceEnum.BBPOSDEVICE);
                    terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
                }
            }
        }
    }

    /**
     * Stops whatever the connection type had running, then releases the controller and clears the
     * field, so every later controller call must check for null.
     */
    private void releaseBBPOSResources() {
        if (bbDeviceController != null) {

            bbDeviceController.getConnectionMode();

            // A running scan is stopped. Without a scan or a connection, the host is told whether
            // a connection or a scan was cut short.
            if (connectionType == DeviceConnectionType.BLUETOOTH) {
                if(hasScanStarted.get()) {
                    bbDeviceController.stopBTScan();
                    BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    hasScanStarted.set(false);
                } else if(!connected.get()) {
                    if (isOnSelectedBTCompletedCalled.get()) {
                        terminal.sendUserMessages(CoreMessage.DEVICE_CONNECTION_CANCELLED);
                    } else {
                        terminal.sendUserMessages(CoreMessage.SCAN_STOPPED);
                    }
                }
                bbDeviceController.disconnectBT();
                isOnSelectedBTCompletedCalled.set(false);
            } else if (connectionType == DeviceConnectionType.AUDIO) {
                bbDeviceController.stopAudio();
            } else if (connectionType.equals(DeviceConnectionType.USB)) {
                bbDeviceController.stopUsb();
            }
            bbDeviceController.releaseBBDeviceController();
            bbDeviceController = null;
        }
    }

    /**
     * Passing null to onRequestCard keeps secure-card mode on, skips the input-method check, and
     * starts the read without a sale.
     */
    @Override
    public void onRequestSecureCard(CoreSecureCard coreSecureCard) {
        terminal.log(LOG + "onRequestSecureCard", LEVEL_INFO);
        secureCardRequested = true;
        this.coreSecureCard = coreSecureCard;

        if (deviceInfo != null && deviceInfo.containsKey("serialNumber") && !CoreUtil.isNullOrEmpty(deviceInfo.get("serialNumber"))) {
            this.coreSecureCard.setSerial(deviceInfo.get("serialNumber"));
        }
        onRequestCard(null);
    }

    /**
     * A chip sale gets a fixed online result. Then the sale is dropped and the device returns to
     * READY; a swipe gets no result.
     */
    @Override
    public void transactionWentOffline() {
        if (coreSale != null) {
            if (!(coreSale instanceof CoreSaleTrack)) {
                bbDeviceController.sendOnlineProcessResult("8A023030");
            }
            coreSale = null;
            inTxn = false;
            setDeviceState(DeviceState.READY);
            restartTransactionAfterIsFinished = false;
        }
        resetCoreTip();
    }

    /**
     * Removes any tip from the sale and re-arms the tip prompt whenever tips are enabled, so the
     * next startTransaction asks again.
     */
    private void resetCoreTip() {
        if (coreSale != null) {
            if (coreSale.getTip() != null) {
                coreSale.setTip(null);
            }
        }
        showTipPrompt = enableTips;
    }

    /**
     * A request while disconnected is answered at once with an empty map; otherwise
     * onReturnDeviceInfo answers it.
     */
    @Override
    public void deviceInfo() {
        if (bbDeviceController != null && connected.get()) {
            deviceInfoCalledByUser.set(true);
            bbDeviceController.getDeviceInfo();
        } else {
            terminal.sendDeviceInfo(new HashMap<String, String>());
        }
    }

    @Override
    public void init(TerminalConnector connector) {
        initDevice(connector, null);
    }

    @Override
    public void init(TerminalConnector connector, StateConnector stateConnector) {
        initDevice(connector, stateConnector);
    }

    /**
     * Checks server settings, releases any old controller, and builds a new one on the main
     * thread; the connection type chooses Bluetooth scan or connect, audio, USB or serial.
     */
    private void initDevice(final TerminalConnector terminal, StateConnector stateConnector) {
        this.disableQuickChip = this.emvType == null || !this.emvType.equals(CoreEmvType.QUICK_CHIP);
        this.terminal = terminal;
        this.terminal.setPluginCallBack(this);
        this.stateConnector = stateConnector;

        setDeviceState(DeviceState.BUSY);
        this.terminal.log(LOG + "initing BBDevice ", LEVEL_INFO);
        // Surcharges requested locally but off on the server are reported and turned off.
        if (this.enableSurcharges && !this.terminal.getSettings().getSurchargeSettings().getEnable()) {
            this.terminal.sendDeviceError(CoreDeviceError.SURCHARGES_NOT_ENABLED_ON_THE_SERVER);
            this.enableSurcharges = false;
        }
        // Only an explicit server false disables tips here; otherwise configureTips loads the
        // presets and may still turn tips off.
        if (this.enableTips && Boolean.FALSE.equals(this.terminal.getSettings().getFeatures().get("allowTip"))) {
            this.enableTips = false;
            this.terminal.sendDeviceError(CoreDeviceError.TIPS_NOT_ENABLED_ON_THE_SERVER);
        } else {
            this.configureTips();
        }

        // An invalid category stops init as DISCONNECTED. A valid setup without a category
        // defaults to ATTENDED_TERMINAL.
        if (isValidTerminalCategory(this.terminal.getSettings())) {
            if (getTerminalCategory() == null) {
                setTerminalCategory(TerminalCategory.ATTENDED_TERMINAL);
            }
            resetCoreTip();
            if (bbDeviceController != null) {
                bbDeviceController.releaseBBDeviceController();
                bbDeviceController = null;
            }
            this.terminal.log(LOG + "Additional EMV settings from the server are not supported by this device. Skipping settings retrieval.", LEVEL_INFO);
            try {
                // Must Run on the UI Thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // Skipped while a connection is up, so a repeated init does not replace a
                        // live controller.
                        if(!connected.get()) {
                            bbDeviceController = BBDeviceController.getInstance(context, bbDeviceControllerListener);
                            BBDeviceController.setDebugLogEnabled(enableDeviceLogs);

                            if (connectionType.equals(DeviceConnectionType.BLUETOOTH)) {
                                foundDevices = new CopyOnWriteArrayList<>();
                                foundLEDevices = new CopyOnWriteArrayList<>();

                                // Audio-plug detection is off for Bluetooth, so plug events do not
                                // mix with the Bluetooth link.
                                bbDeviceController.setDetectAudioDevicePlugged(false);
                                connectDeviceOrScanDevice();
                            } else if (connectionType.equals(DeviceConnectionType.AUDIO)) {
                                bbDeviceController.startAudio();
                                bbDeviceController.setDetectAudioDevicePlugged(true);

                                // An audio reader already plugged in is initialised now; otherwise
                                // the plug event starts it later.
                                if (bbDeviceController.isAudioDevicePlugged()) {
                                    terminal.sendUserMessages(CoreMessage.DEVICE_INITIALISING);
                                    bbDeviceController.getDeviceInfo();
                                } else {
                                    terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
                                }

                                // Loads any saved audio auto-config from the settings file.
                                BBPosDevice.this.setAutoConfig();
                            } else if (connectionType.equals(DeviceConnectionType.USB)) {
                                bbDeviceController.startUsb();
                            } else if (connectionType.equals(DeviceConnectionType.SERIAL)) {
                                bbDeviceController.startSerial();
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                terminal.log(LOG + " cannot initialize " + ex.getMessage(), LogLevel.LEVEL_ERROR);
                terminal.sendDeviceError(CoreDeviceError.DEVICE_CONNECTION_ERROR);
                setDeviceState(DeviceState.DISCONNECTED);
            }
        } else {
            this.terminal.sendDeviceError(CoreDeviceError.INVALID_TERMINAL_CATEGORY);
            setDeviceState(DeviceState.DISCONNECTED);
        }
    }

    /**
     * Reads the whole settings file into the controller. A missing file or read error is ignored,
     * which leaves the reader's default audio settings.
     */
    private void setAutoConfig() {
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.elvevo.core/";
            //Read text from file

            FileInputStream fileIn = new FileInputStream(path + "settings.txt");

            int dataSize = fileIn.available();

            byte[] commandData = new byte[dataSize];
            fileIn.read(commandData);
            String internalSetting = new String(commandData);
            fileIn.close();

            bbDeviceController.setAudioAutoConfig(internalSetting);
        } catch (Exception e) {

        }
    }

    /**
     * Marks the sale cancelled and sends the reader the cancel that fits currentStep. If no sale
     * is active, it waits 2 seconds and cancels only if a sale started in between.
     */
    @Override
    public void cancelTransaction() {
        try {
            isTransactionCancelled = true;
            resetCoreTip();

            if (bbDeviceController != null && inTxn) {
                CoreTransactionInputMethod txnType = coreSale == null ? null : coreSale.getTransactionInputMethod();
                coreSale = null;
                inTxn = false;

                // The audio reader is cancelled by releasing and rebuilding the controller on the
                // main thread instead of sending a step command.
                if (connectionType.equals(DeviceConnectionType.AUDIO)) {
                    bbDeviceController.releaseBBDeviceController();

                    // Must Run on the UI Thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            bbDeviceController = BBDeviceController.getInstance(context, bbDeviceControllerListener);
                            bbDeviceController.startAudio();
                            bbDeviceController.setDetectAudioDevicePlugged(true);
                        }
                    });

                    terminal.log(LOG + " Transaction cancelled Walker", LEVEL_INFO);
                    currentStep = Step.UNKKNOWN_STEP;
                } else {
                    switch (currentStep) {
                        case SET_TIP:                                                                   //when/if Tips feature is enabled on user-decision flow
                        case CONFIRM_TIP:
                            terminal.log(LOG + " cancelTransaction() - SET TIP/CONFIRM TIP", LEVEL_INFO);
                            bbDeviceController.disableInputAmount();
                            break;
                        // The steps that set isCancelCheckCardCalled make the following UNKNOWN
                        // error or PIN cancel quiet, and make stop wait for the cancel result.
                        case WAITING_FOR_CARD:                                                                  //cancel check card
                            terminal.log(LOG + " cancelTransaction() - WAITING FOR CARD", LEVEL_INFO);
                            bbDeviceController.cancelCheckCard();
                            isCancelCheckCardCalled.set(true);
                            break;
                        case PIN_ENTRY:
                            terminal.log(LOG + " cancelTransaction() - PIN_ENTRY", LEVEL_INFO);
                            bbDeviceController.cancelPinEntry();
                            isCancelCheckCardCalled.set(true);
                            break;
                        case SELECT_APPLICATION:
                            terminal.log(LOG + " cancelTransaction() - SELECT APPLICATION", LEVEL_INFO);
                            bbDeviceController.cancelCheckCard();
                            isCancelCheckCardCalled.set(true);
                            bbDeviceController.cancelSelectApplication();
                            break;
                        case SET_AMOUNT:
                            terminal.log(LOG + " cancelTransaction() - SET AMOUNT", LEVEL_INFO);
                            isCancelCheckCardCalled.set(true);
                            bbDeviceController.cancelSetAmount();

                            // A keyed sale also needs its card check cancelled after the amount
                            // cancel.
                            if (txnType == CoreTransactionInputMethod.MANUAL_PAN_ENTRY) {
                                bbDeviceController.cancelCheckCard();
                            }

                            break;
                        case ONLINE_PROCESS:
                            terminal.log(LOG + " cancelTransaction() - ONLINE PROCESS", LEVEL_INFO);
                            bbDeviceController.cancelCheckCard();
                            isCancelCheckCardCalled.set(true);
                            // During the online step the reader also gets a null online result so
                            // its EMV run ends.
                            bbDeviceController.sendOnlineProcessResult(null);
                            break;
                    }
                    currentStep = Step.UNKKNOWN_STEP;
                }
            } else if (bbDeviceController != null) {
                // A sale that started within the next 2 seconds is still cancelled, since the
                // reader may not have reached a step yet.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        if (bbDeviceController != null && inTxn) {
                            inTxn = false;
                            terminal.log(LOG + " cancelTransaction() - cancelCheckCard", LEVEL_INFO);
                            bbDeviceController.cancelCheckCard();
                            isCancelCheckCardCalled.set(true);
                        }
                    }
                }, 2000);
            }
        } finally {
            // READY is reported only while connected and not stopping; stop reports its own state.
            if (!isStopping.get() && connected.get()) {
                setDeviceState(DeviceState.READY);
            }
        }
    }

    /**
     * Posts a disconnect notice and the DISCONNECTED state to the main thread after one second.
     */
    private void sendDeviceDisconnectedWithDelay() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                terminal.sendDeviceDisconnected(DeviceEnum.BBPOSDEVICE);
                setDeviceState(DeviceState.DISCONNECTED);
            }
        }, 1000);
    }

    /**
     * After 5 seconds, the host is shown the list if the stored address was still not found, and
     * that list is recorded as already offered.
     */
    private void sendBluetoothListIfNotConnected(final ArrayList<Object> bluetoothDevices) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (foundBluetoothDeviceByAddress == false) {
                    bluetoothDevicesRequired = foundDevices;
                    terminal.sendSelectBluetoothRequired(bluetoothDevices);
                }
            }
        }, 5000);
    }

    /**
     * The connected notice carries the device info map; the device is then READY.
     */
    private void sendDeviceConnected() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("deviceInfo", deviceInfo);
        map.put("device", DeviceEnum.BBPOSDEVICE);
        terminal.sendDeviceConnected(map);
        setDeviceState(DeviceState.READY);
    }

    private void startTransaction() {
        // The tip prompt runs before the card read. Its result comes back through onReturnAmount
        // or the disable-input callbacks, which then start the read.
        if (enableTips && showTipPrompt) {
            currentStep = Step.SET_TIP;

            Hashtable<String, Object> enableInputAmountHashtable = new Hashtable<>();
            enableInputAmountHashtable.put("currencyCode", terminal.getCurrency().getCurrencyCode()); // your currency code
            enableInputAmountHashtable.put("currencyExponent", "2"); // your currency exponent

            enableInputAmountHashtable.put("currencyCharacters", BBPoseDeviceHelper.getCurrencyCharacters(terminal.getCurrency()));
            // The tip base is the sale amount as a double, sent with currency exponent 2.
            enableInputAmountHashtable.put("amount", coreSale.getAmount().doubleValue());
            String productId = deviceInfo != null && deviceInfo.containsKey("productID") ? deviceInfo.get("productID") : "";
            // This product id gets a tips-only prompt with at most three options. The maps are
            // capped at three entries, so the array cannot overflow, and unfilled slots stay null.
            if (productId.equals(BBPoseDeviceHelper.PRODUCT_ID_WISEPAD3S)) {
                try {
                    enableInputAmountHashtable.put("amountInputType", BBDeviceController.AmountInputType.TIPS_ONLY);
                    String[] amountOptions = new String[3];

                    int counter = 0;
                    // For example, with a threshold of 10 a sale of 8.00 shows fixed amounts and a
                    // sale of 12.00 shows percentages.
                    if (coreSale.getAmount().compareTo(BigDecimal.valueOf(Double.valueOf(tipPreDefinedAmount))) < 0) {
                        if (!tipAmountMap.isEmpty()) {
                            Collection<CoreTip> values = tipAmountMap.values();

                            for (CoreTip entry : values) {
                                amountOptions[counter] = String.valueOf(entry.getAmount().doubleValue());
                                counter++;
                            }
                        }
                        enableInputAmountHashtable.put("tipsAmountOptions", amountOptions);
                    } else {
                        if (!tipPercentageMap.isEmpty()) {
                            Collection<CoreTip> values = tipPercentageMap.values();

                            for (CoreTip entry : values) {
                                amountOptions[counter] = String.valueOf(entry.getPercentage().doubleValue());
                                counter++;
                            }
                        }
                        enableInputAmountHashtable.put("tipsPercentageOptions", amountOptions);
                    }
                } catch (Exception ex) {
                    terminal.log("Cannot enable tips " + ex.getMessage(), LogLevel.LEVEL_ERROR);
                }
            } else {
                // Other readers show amounts for a small sale only when there are at least three
                // fixed presets; otherwise percentages, with both preset sets sent under numbered
                // keys.
                if (!tipAmountMap.isEmpty() && tipAmountMap.size() >= 3) {
                    if (coreSale.getAmount().compareTo(BigDecimal.valueOf(Double.valueOf(tipPreDefinedAmount))) < 0) {
                        enableInputAmountHashtable.put("amountInputType", BBDeviceController.AmountInputType.AMOUNT_AND_TIPS);
                    } else {
                        enableInputAmountHashtable.put("amountInputType", BBDeviceController.AmountInputType.AMOUNT_AND_TIPS_IN_PERCENTAGE);
                    }
                } else {
                    enableInputAmountHashtable.put("amountInputType", BBDeviceController.AmountInputType.AMOUNT_AND_TIPS_IN_PERCENTAGE);
                }

                if (!tipPercentageMap.isEmpty()) {
                    int counter = 1;
                    Collection<CoreTip> values = tipPercentageMap.values();

                    for (CoreTip entry : values) {
                        enableInputAmountHashtable.put("tipsPercentage" + counter, entry.getPercentage().doubleValue());
                        counter++;
                    }
                }

                if (!tipAmountMap.isEmpty()) {
                    int counter = 1;
                    Collection<CoreTip> values = tipAmountMap.values();

                    for (CoreTip entry : values) {
                        enableInputAmountHashtable.put("tipsAmount" + counter, entry.getAmount().doubleValue());
                        counter++;
                    }
                }
            }
            bbDeviceController.enableInputAmount(enableInputAmountHashtable);
        } else {
            // The flag is turned back on for the next sale once the prompt has been skipped.
            if(enableTips && !showTipPrompt) {
                showTipPrompt = true;
            }
            inTxn = true;

            Hashtable<String, Object> checkCardparameter = new Hashtable<String, Object>();
            checkCardparameter.put("checkCardTimeout", "60");

            // A secure-card read always uses the default mode, which never reads by tap for it.
            if (secureCardRequested) {
                doDefaultTransaction(checkCardparameter);
                return;
            }

            if (coreSale == null) {
                return;
            }

            // A missing input method falls back to the default read; tap-capable modes set tapCard
            // before starting.
            CoreTransactionInputMethod txnType = coreSale.getTransactionInputMethod();
            if (txnType == null) {
                doDefaultTransaction(checkCardparameter);
                return;
            }

            terminal.log("Transaction mode " + txnType.toString(), LEVEL_INFO);
            switch (txnType) {
                case INSERT:
                    startEMV(BBDeviceController.CheckCardMode.INSERT);
                    break;
                case SWIPE:
                    startEMV(BBDeviceController.CheckCardMode.SWIPE);
                    break;
                case TAP:
                    tapCard = true;
                    startEMV(BBDeviceController.CheckCardMode.TAP);
                    break;
                case INSERT_OR_TAP:
                    tapCard = true;
                    startEMV(BBDeviceController.CheckCardMode.INSERT_OR_TAP);
                    break;
                case SWIPE_OR_INSERT:
                    startEMV(BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
                    break;
                case SWIPE_OR_TAP:
                    tapCard = true;
                    startEMV(BBDeviceController.CheckCardMode.SWIPE_OR_TAP);
                    break;
                case SWIPE_OR_INSERT_OR_TAP:
                    tapCard = true;
                    startEMV(BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP);
                    break;
                case MANUAL_PAN_ENTRY:
                    startEMV(BBDeviceController.CheckCardMode.MANUAL_PAN_ENTRY);
                    break;
                default:
                    doDefaultTransaction(checkCardparameter);
                    break;
            }
        }
    }

    /**
     * In TEST or DEV mode with NFC reported as true, a sale reads by swipe, insert or tap through
     * EMV; all other cases use a plain check card for swipe or insert.
     */
    private void doDefaultTransaction(Hashtable<String, Object> checkCardparameter) {
        if ((terminal.getMode().equals(CoreMode.TEST) || terminal.getMode().equals(CoreMode.DEV)) && "true".equals(isSupportedNfc)) {
            tapCard = true;

            if (secureCardRequested) {
                checkCardparameter.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
                bbDeviceController.checkCard(checkCardparameter);
                return;
            }

            startEMV(BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP);
        } else {
            checkCardparameter.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
            bbDeviceController.checkCard(checkCardparameter);
        }
    }

    /**
     * Starts an EMV run in the given mode, with the terminal time as yyMMddHHmmss and each stage
     * timeout set to 60.
     */
    private void startEMV(BBDeviceController.CheckCardMode mode) {
        String terminalTime = new SimpleDateFormat("yyMMddHHmmss").format(Calendar.getInstance().getTime());
        Hashtable<String, Object> startEmv = new Hashtable<String, Object>();
        startEmv.put("terminalTime", terminalTime);
        startEmv.put("checkCardTimeout", "60");
        startEmv.put("setAmountTimeout", "60");
        startEmv.put("selectApplicationTimeout", "60");
        startEmv.put("finalConfirmTimeout", "60");
        startEmv.put("onlineProcessTimeout", "60");
        startEmv.put("pinEntryTimeout", "60");
        startEmv.put("emvOption", BBDeviceController.EmvOption.START);
        startEmv.put("checkCardMode", mode);
        startEmv.put("disableQuickChip", disableQuickChip);
        bbDeviceController.startEmv(startEmv);
    }

    /**
     * The first two failures ask for another swipe and restart after 2 seconds. The third ends the
     * sale with SWIPE_FAILED; for example, attempts 1 and 2 retry while attempt 3 stops.
     */
    private void countSwipeAttempts() {
        swipeAttempts++;

        if (swipeAttempts < 3) {
            terminal.sendUserMessages(CoreMessage.SWIPE_AGAIN_PLEASE);
            showTipPrompt = false;
            restartTransaction();
            return;
        }

        inTxn = false;
        coreSale = null;
        resetCoreTip();
        terminal.sendDeviceError(CoreDeviceError.SWIPE_FAILED);
        setDeviceState(DeviceState.READY);
    }

    /**
     * Restarts the read after 2 seconds through startTransaction, whose tip-prompt check still
     * applies.
     */
    private void restartTransaction() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startTransaction();
            }
        }, 2000);
    }

    /**
     * The result is matched to a CoreDeviceError by name, or sent as a generic transaction error;
     * either way the device returns to READY.
     */
    private void transactionsResultError(BBDeviceController.TransactionResult transactionResult) {
        CoreDeviceError coreDeviceError = (CoreDeviceError) CoreUtil.checkIfEnumExists(CoreDeviceError.APDU_ERROR, transactionResult.name());

        if(coreDeviceError != null) {
            terminal.sendDeviceError(coreDeviceError);
        } else {
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
        }

        setDeviceState(DeviceState.READY);
    }

    /**
     * Hands the response to the host and marks the device READY.
     */
    private void FinishTransaction(CoreSaleResponse response) {
        terminal.sendTransactionFinished(response);
        setDeviceState(DeviceState.READY);
    }

    private void setDeviceState(DeviceState state){
        if(stateConnector != null) {
            stateConnector.setDeviceState(state);
        }
    }

    /**
     * Converts the host's button rectangles into Android Rects for the reader; non-smart-POS
     * devices only log, and the reader's result arrives in onReturnSetPinPadButtonsResult.
     */
    @Override
    public void onPinLayoutSubmitted(Hashtable<String, CorePinRect> pinLayout) {
        if(isSmartPosDevice) {
            Hashtable<String, Rect> buttonLayout = new Hashtable<String, Rect>();
            for(String key : pinLayout.keySet()) {
                CorePinRect rect = pinLayout.get(key);
                buttonLayout.put(key, new Rect(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom()));
            }
            bbDeviceController.setPinPadButtons(buttonLayout);
        } else {
            terminal.log("Device does not support custom pin layout", LEVEL_ERROR);
        }
    }

    private void connectDeviceOrScanDevice() {
        // A stored address connects directly when Bluetooth is on. A SecurityException is reported
        // as Bluetooth not enabled, and any other error as a comm error.
        if (bluetoothDeviceAddress != null) {
            try {
                terminal.sendUserMessages(CoreMessage.DEVICE_INITIALISING);
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice device = adapter.getRemoteDevice(bluetoothDeviceAddress);

                if (adapter.isEnabled()) {
                    connectBTWithLock(device);
                    bluetoothDeviceName = device.getName();
                } else {
                    terminal.sendDeviceError(CoreDeviceError.BLUETOOTH_NOT_ENABLED);
                }
            } catch (Exception ex) {
                hasScanStarted.set(false);
                if(ex instanceof SecurityException) {
                    terminal.sendDeviceError(CoreDeviceError.BLUETOOTH_NOT_ENABLED);
                    return;
                }
                terminal.log(LOG + "Error while searching for device: " + ex.toString(), LEVEL_ERROR);
                terminal.sendDeviceError(CoreDeviceError.COMM_ERROR);
            }
        } else {
            terminal.sendUserMessages(CoreMessage.SCAN_STARTED);

            // Fresh lists before each scan stop devices from an earlier scan from being offered.
            foundDevices = new CopyOnWriteArrayList<>();
            foundLEDevices = new CopyOnWriteArrayList<>();

            // The scan starts 3 seconds later and is skipped if stop ran in between. Both the
            // controller scan and the LE scan feed onBTReturnScanResults.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isStopping.get() || bbDeviceController == null) {
                        return;
                    }
                    try {
                        bbDeviceController.startBTScan(BBPoseDeviceHelper.DEVICE_NAMES, 60);
                        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                        BluetoothAdapter.getDefaultAdapter().startLeScan(leScanCallback);
                        hasScanStarted.set(true);
                    } catch (Exception ex) {
                        hasScanStarted.set(false);
                        if(ex instanceof SecurityException) {
                            terminal.sendDeviceError(CoreDeviceError.BLUETOOTH_NOT_ENABLED);
                            return;
                        }
                        terminal.log(LOG + "Error while scanning for device: " + ex.toString(), LEVEL_ERROR);
                        terminal.sendDeviceError(CoreDeviceError.COMM_ERROR);
                    }
                }
            }, 3000);
        }
    }

    /**
     * Sorts by amount when the first entry compared is a fixed amount, otherwise by percentage. It
     * returns a LinkedHashMap that keeps that order; for example, slots holding 20, 10 and 15 come
     * out as 10, 15, 20.
     */
    private Map<Integer, CoreTip> sortTipsByValue(Map<Integer, CoreTip> unsortedMap) {
        List<Map.Entry<Integer, CoreTip>> list = new LinkedList<>(unsortedMap.entrySet());

        Collections.sort(list, new Comparator<Map.Entry<Integer, CoreTip>>() {
            public int compare(Map.Entry<Integer, CoreTip> o1, Map.Entry<Integer, CoreTip> o2) {
               if(o1.getValue().getTipType() == TipType.FIXED_AMOUNT) {
                   return o1.getValue().getAmount().compareTo(o2.getValue().getAmount());
               } else {
                   return o1.getValue().getPercentage().compareTo(o2.getValue().getPercentage());
               }
            }
        });

        Map<Integer, CoreTip> sortedMap = new LinkedHashMap<>();
        for (Map.Entry<Integer, CoreTip> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }

    /**
     * Custom presets load first, and the server fills only maps that stay empty. Empty maps are
     * reported, then both are sorted.
     */
    private void configureTips() {
        if(!isEnabledForTips()) return;

        cleanTipsMaps();
        configureCustomTips();
        configureServerTips();
        checkTipsEmpty();
        sortTipsMaps();
    }

    /**
     * A server allowTip of false turns enableTips off for good; a missing key leaves it unchanged.
     */
    private boolean isEnabledForTips() {
        Map<String, Boolean> featuresServer = terminal.getSettings().getFeatures();

        if (featuresServer.containsKey("allowTip")) {
            enableTips = enableTips && featuresServer.get("allowTip");
        }

        return enableTips;
    }

    private void cleanTipsMaps() {
        tipPercentageMap = new HashMap<>();
        tipAmountMap = new HashMap<>();
    }

    private void sortTipsMaps() {
        if(tipPercentageMap != null && tipPercentageMap.size() > 0) {
            tipPercentageMap = sortTipsByValue(tipPercentageMap);
        }
        if(tipAmountMap != null && tipAmountMap.size() > 0) {
            tipAmountMap = sortTipsByValue(tipAmountMap);
        }
    }

    private void configureCustomTips() {
        if (customTips != null) {
            if (customTips.getPercentages() != null) {
                // Takes at most the first three custom presets into slots 1 to 3.
                for (int i = 0; i < 3 && i < customTips.getPercentages().size(); i++) {
                    tipPercentageMap.put(i + 1, customTips.getPercentages().get(i));
                }
            }

            if (customTips.getAmounts() != null) {
                for (int i = 0; i < 3 && i < customTips.getAmounts().size(); i++) {
                    tipAmountMap.put(i + 1, customTips.getAmounts().get(i));
                }
            }
        }
    }

    /**
     * Every server tip setting is cast to CoreTip and split by type. A map gets server values only
     * when custom presets left it empty, three at most.
     */
    private void configureServerTips() {
        List<CoreSetting> tips = terminal.getSettings().getTipList();
        List<CoreTip> tipAmounts = new ArrayList<>();
        List<CoreTip> tipPercentages = new ArrayList<>();

        if (tips == null || tips.size() == 0) {
            return;
        }

        for (CoreSetting setting : tips) {
            CoreTip tip = (CoreTip) setting;

            if (tip.getTipType().equals(TipType.PERCENTAGE)) {
                tipPercentages.add(tip);
            } else if (tip.getTipType().equals(TipType.FIXED_AMOUNT)) {
                tipAmounts.add(tip);
            }
        }

        if (tipPercentageMap.size() == 0) {
            for (int i = 0; i < 3 && i < tipPercentages.size(); i++) {
                tipPercentageMap.put(i + 1, tipPercentages.get(i));
            }
        }

        if (tipAmountMap.size() == 0) {
            for (int i = 0; i < 3 && i < tipAmounts.size(); i++) {
                tipAmountMap.put(i + 1, tipAmounts.get(i));
            }
        }
    }

    /**
     * Each empty map is reported separately; the error names the server or the custom list,
     * depending on whether custom tips were given.
     */
    private void checkTipsEmpty() {
        if (tipPercentageMap.isEmpty()) {
            if (this.customTips == null) {
                terminal.sendDeviceError(CoreDeviceError.TIPS_BY_PERCENTAGE_NOT_ENABLED_ON_THE_SERVER);
            } else {
                terminal.sendDeviceError(CoreDeviceError.TIPS_BY_PERCENTAGE_NOT_ADDED_TO_CUSTOM_TIPS);
            }
        }

        if (tipAmountMap.isEmpty()) {
            if (this.customTips == null) {
                terminal.sendDeviceError(CoreDeviceError.TIPS_BY_AMOUNT_NOT_ENABLED_ON_THE_SERVER);
            } else {
                terminal.sendDeviceError(CoreDeviceError.TIPS_BY_AMOUNT_NOT_ADDED_TO_CUSTOM_TIPS);
            }
        }
    }

    @Override
    public void deviceSettingsRetrieved(CoreSettings coreSettings) {}

    @Override
    public void onRequestUnreferencedRefund(CoreUnreferencedRefund coreUnreferencedRefund) {}


    /**
     * Matches by name, ignoring case, so a device that advertises again is added only once.
     */
    private boolean checkIfExists(BluetoothDevice device) {
        for(BluetoothDevice founDevice : foundLEDevices) {
            if(device.getName().equalsIgnoreCase(founDevice.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compared against the upper-cased name, so a lower-case name with the same prefix also
     * matches.
     */
    private static final List<String> BBPOS_PREFIXES = Arrays.asList("BBPOS", "CH", "WP", "M", "WISEPAD", "NOMAD");

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String name = device.getName();

            // Drops scans after stop, unnamed devices, repeats, and names without a listed prefix.
            if(isStopping.get() || name == null || checkIfExists(device) || !checkDeviceNamePrefix(name)) {
                return;
            }

            terminal.log("BT DEVICE NAME " + name, LEVEL_INFO);
            foundLEDevices.add(device);
            // Each new device re-sends the whole LE list; the scan handler merges it into
            // foundDevices.
            bbDeviceControllerListener.onBTReturnScanResults(foundLEDevices);
        }
    };

    private boolean checkDeviceNamePrefix(String name) {
        for(String prefix : BBPOS_PREFIXES) {
            if(name.toUpperCase().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Connects only when no connect is running and no link is up, and sets CONNECTING first; the
     * lock is released as soon as connectBT returns.
     */
    private void connectBTWithLock(BluetoothDevice device) {
        if (!connectLock.tryLock()) {
            return;
        }
        try {
            if(!connected.get()) {
                setDeviceState(DeviceState.CONNECTING);
                bbDeviceController.connectBT(device);
            }
        } finally {
            connectLock.unlock();
        }
    }

    /**
     * Empty abstract class implementing the controller listener, used as the base of the anonymous
     * listener above.
     */
    abstract class BBPosDeviceListener implements BBDeviceController.BBDeviceControllerListener {
    }

}

/*
 * Stand-in for com.bbpos.bbdevice.BBDeviceController of the BBPOS BBDevice SDK, which BBPOS
 * distributes privately (no registry serves it). Only the members the app calls.
 *
 * It plays one card reader holding one test card. A Bluetooth scan finds the reader (the first
 * paired device named with one of the asked prefixes, else the device at READER_ADDRESS); USB,
 * serial and audio links connect at once. A card read waits for the card, which the customer
 * presents a second later in the way the asked mode allows (insert before tap before swipe); an
 * EMV read then asks for the amount, the final confirmation (chip only) and the online result,
 * and approves when the host's answer carries authorisation response code "00" (8A 3030).
 * Cryptograms, encrypted data and KSNs are derived from the sale, not taken from a table.
 * Callbacks arrive on the main looper, as the real SDK delivers them.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class BBDeviceController {

    public enum AmountInputType { AMOUNT_AND_TIPS, AMOUNT_AND_TIPS_IN_PERCENTAGE, TIPS_ONLY }
    public enum AmountInputResult { SUCCESS }
    public enum CheckCardMode { SWIPE, INSERT, TAP, SWIPE_OR_INSERT, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP, MANUAL_PAN_ENTRY }
    public enum CheckCardResult { BAD_SWIPE, MCR, INSERTED_CARD, MANUAL_PAN_ENTRY, NOT_ICC, NO_CARD, TAP_CARD_DETECTED }
    public enum ConnectionMode { NONE, AUDIO, BLUETOOTH, USB, SERIAL }
    public enum CurrencyCharacter { A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, DOLLAR, EURO, POUND }
    public enum DisplayPromptIcon { CHECK_MARK }
    public enum DisplayPromptOption { DISPLAY_ONLY }
    public enum DisplayPromptResult { SUCCESS }
    public enum DisplayPromptTone { SUCCESS_TONE }
    public enum DisplayText { INCORRECT_PIN, INSERT_SWIPE_OR_TRY_ANOTHER_CARD, NOT_ICC_CARD, NO_EMV_APPS, USE_MAG_STRIPE }
    public enum EmvOption { START }
    public enum Error { CMD_NOT_AVAILABLE, COMM_LINK_UNINITIALIZED, FAIL_TO_START_BT, INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, UNKNOWN }
    public enum PinEntryResult { BYPASS, CANCEL, ENTERED }
    public enum PinEntrySource { SMARTPOS }
    public enum PrintResult { SUCCESS }
    public enum TransactionResult { APPROVED, DECLINED, ICC_CARD_REMOVED, SELECT_APP_FAIL, TERMINATED }
    public enum TransactionType { GOODS }
    // Parameter types of callbacks this reader never makes.
    public enum AccountSelectionResult { }
    public enum AudioAutoConfigError { }
    public enum BatteryStatus { }
    public enum ContactlessStatus { }
    public enum ContactlessStatusTone { }
    public enum DeviceResetReason { }
    public enum FunctionKey { }
    public enum ManualPanEntryType { }
    public enum NfcDetectCardResult { }
    public enum PhoneEntryResult { }
    public enum PowerSource { }
    public enum SessionError { }
    public enum TerminalSettingStatus { }
    public enum VASResult { }

    public interface BBDeviceControllerListener {
        void onRequestTerminalTime();
        void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus contactlessStatus);
        void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone tone);
        void onRequestDisplayText(BBDeviceController.DisplayText displayText, String language);
        void onRequestDisplayAsterisk(String s, int i);
        void onRequestClearDisplay();
        void onRequestFinalConfirm();
        void onRequestAmountConfirm(Hashtable<String, String> hashtable);
        void onRequestPrintData(int i, boolean b);
        void onPrintDataCancelled();
        void onPrintDataEnd();
        void onAudioDevicePlugged();
        void onAudioDeviceUnplugged();
        void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus);
        void onError(BBDeviceController.Error error, String s);
        void onSessionInitialized();
        void onAudioAutoConfigProgressUpdate(double v);
        void onAudioAutoConfigCompleted(boolean b, String s);
        void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError audioAutoConfigError);
        void onNoAudioDeviceDetected();
        void onDeviceHere(boolean bln);
        void onPowerDown();
        void onPowerButtonPressed();
        void onPowerConnected(BBDeviceController.PowerSource powerSource, BBDeviceController.BatteryStatus batteryStatus);
        void onPowerDisconnected(BBDeviceController.PowerSource powerSource);
        void onDeviceReset(boolean b, BBDeviceController.DeviceResetReason deviceResetReason);
        void onDeviceResetAlert(int i);
        void onEnterStandbyMode();
        void onReturnNfcDataExchangeResult(boolean success, Hashtable<String, String> tlvResultTable);
        void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> hashtable);
        void onReturnControlLEDResult(boolean b, String s);
        void onReturnVasResult(BBDeviceController.VASResult vasResult, Hashtable<String, Object> hashtable);
        void onRequestStartEmv();
        void onDeviceDisplayingPrompt();
        void onRequestKeypadResponse();
        void onReturnDisplayPromptResult(BBDeviceController.DisplayPromptResult displayPromptResult);
        void onBarcodeReaderConnected();
        void onBarcodeReaderDisconnected();
        void onReturnBarcode(String s);
        void onRequestVirtuCryptPEDIResponse(boolean b, Hashtable<String, String> hashtable);
        void onReturnVirtuCryptPEDICommandResult(boolean b, Hashtable<String, String> hashtable);
        void onRequestVirtuCryptPEDKResponse(boolean b, Hashtable<String, String> hashtable);
        void onReturnVirtuCryptPEDKCommandResult(boolean b, Hashtable<String, String> hashtable);
        void onSessionError(BBDeviceController.SessionError sessionError, String data);
        void onReturnDebugLog(Hashtable<String, Object> hashtable);
        void onReturnBatchData(String tlvString);
        void onReturnReversalData(String tlvString);
        void onReturnFunctionKey(BBDeviceController.FunctionKey functionKey);
        void onHardwareFunctionalTestResult(int i, int i1, String s);
        void onBTRequestPairing();
        void onReturnAmountConfirmResult(boolean result);
        void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> pinData);
        void onReturnPrintResult(BBDeviceController.PrintResult printResult);
        void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult accountSelectionResult, int accountIdx);
        void onReturnAmount(BBDeviceController.AmountInputResult amountInputResult, Hashtable<String, String> tipsResult);
        void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> paramHashtable);
        void onReturnUpdateGprsSettingsResult(boolean b, Hashtable<String, BBDeviceController.TerminalSettingStatus> hashtable);
        void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus);
        void onReturnUpdateTerminalSettingsResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> hashtable);
        void onReturnUpdateWiFiSettingsResult(boolean b, Hashtable<String, BBDeviceController.TerminalSettingStatus> hashtable);
        void onReturnUpdateDisplayStringResult(boolean b, String s);
        void onReturnReadDisplayStringResult(boolean b, Hashtable<String, String> hashtable);
        void onReturnReadDisplaySettingsResult(boolean b, Hashtable<String, Object> hashtable);
        void onReturnReadAIDResult(Hashtable<String, Object> hashtable);
        void onReturnReadGprsSettingsResult(boolean b, Hashtable<String, Object> hashtable);
        void onReturnReadTerminalSettingResult(Hashtable<String, Object> hashtable);
        void onReturnReadWiFiSettingsResult(boolean b, Hashtable<String, Object> hashtable);
        void onReturnEnableAccountSelectionResult(boolean b);
        void onReturnCAPKList(List<CAPK> capks);
        void onReturnCAPKDetail(CAPK capk);
        void onReturnCAPKLocation(String s);
        void onReturnUpdateCAPKResult(boolean param1);
        void onReturnRemoveCAPKResult(boolean param1);
        void onReturnEmvReportList(Hashtable<String, String> reportList);
        void onReturnEmvReport(String s);
        void onReturnDisableAccountSelectionResult(boolean paramBoolean);
        void onReturnEnableInputAmountResult(boolean b);
        void onReturnDisableInputAmountResult(boolean b);
        void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult phoneEntryResult, String s);
        void onReturnEmvCardDataResult(boolean b, String tlvString);
        void onReturnEmvCardNumber(boolean b, String s);
        void onReturnEncryptPinResult(boolean b, Hashtable<String, String> hashtable);
        void onReturnEncryptDataResult(boolean b, Hashtable<String, String> hashtable);
        void onReturnInjectSessionKeyResult(boolean b, Hashtable<String, String> hashtable);
        void onReturnPowerOnIccResult(boolean b, String s, String s1, int i);
        void onReturnPowerOffIccResult(boolean b);
        void onReturnApduResult(boolean b, Hashtable<String, Object> hashtable);
        void onRequestSelectApplication(ArrayList<String> arrayList);
        void onRequestSelectAccountType();
        void onRequestSetAmount();
        void onRequestOtherAmount(BBDeviceController.AmountInputType amountInputType);
        void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource);
        void onRequestManualPanEntry(BBDeviceController.ManualPanEntryType manualPanEntryType);
        void onReturnSetPinPadButtonsResult(boolean result);
        void onReturnSetPinPadOrientationResult(boolean result);
        void onReturnUpdateDisplaySettingsProgress(double progress);
        void onReturnUpdateDisplaySettingsResult(boolean result, String message);
        void onRequestOnlineProcess(String tlvString);
        void onReturnCancelCheckCardResult(boolean success);
        void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);
        void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult);
        void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> hashtable);
        void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode);
        void onWaitingReprintOrPrintNext();
        void onBTReturnScanResults(List<BluetoothDevice> devices);
        void onBTScanTimeout();
        void onBTScanStopped();
        void onBTConnected(BluetoothDevice bluetoothDevice);
        void onBTDisconnected();
        void onUsbConnected();
        void onUsbDisconnected();
        void onSerialConnected();
        void onSerialDisconnected();
    }

    /** The reader found by a scan when no paired device carries one of the asked names. */
    private static final String READER_ADDRESS = "00:0B:CE:52:57:32";
    private static final String PRODUCT_ID = "5750433230";
    // The test card: a Visa chip card whose track 2 is PAN=YYMM service code and discretionary data.
    private static final String PAN = "4761739001010010";
    private static final String EXPIRY = "3012";
    private static final String SERVICE_CODE = "201";
    private static final String CARDHOLDER = "CARDHOLDER/TEST";
    private static final String AID = "a0000000031010";
    private static final String PIN = "1234";
    private static final long CUSTOMER_DELAY_MS = 1000;

    private enum Step { IDLE, WAITING_FOR_CARD, SET_AMOUNT, FINAL_CONFIRM, ONLINE_PROCESS }

    private static boolean _debugLogEnabled;
    private static BBDeviceController _instance;

    private final BBDeviceControllerListener _listener;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private ConnectionMode _connectionMode = ConnectionMode.NONE;
    private String _serialNumber;
    private boolean _scanning;
    private boolean _detectAudioDevicePlugged;
    private String _audioConfig = "";
    private final List<CAPK> _capks = new ArrayList<>();
    private int _ksnCounter;
    private int _transactionCounter;
    private final List<byte[]> _printed = new ArrayList<>();
    private int _printCount;

    private Step _step = Step.IDLE;
    private boolean _emv;
    private CheckCardMode _mode;
    private boolean _cardInserted;
    private boolean _cardTapped;
    private String _terminalTime;
    private String _amount;
    private String _currencyCode;
    private String _onlineTlv;
    private Hashtable<String, Object> _inputAmount;

    private final Runnable _scanTimeout = this::_scanTimedOut;
    private final Runnable _presentCard = this::_presentCard;
    private final Runnable _enterPin = this::_enterPin;
    private final Runnable _enterTip = this::_enterTip;

    private BBDeviceController(BBDeviceControllerListener listener) {
        _listener = listener;
        _capks.add(_capk("01", "A000000003", "92", "03"));
        _capks.add(_capk("02", "A000000004", "EF", "03"));
    }

    /** Binds a controller to the listener; one bound earlier is released. */
    public static BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
        if (_instance != null) {
            _instance.releaseBBDeviceController();
        }
        _instance = new BBDeviceController(listener);
        return _instance;
    }

    public static void setDebugLogEnabled(boolean enabled) {
        _debugLogEnabled = enabled;
    }

    public static String getApiVersion() {
        return "3.26.0";
    }

    /**
     * Splits BER-TLV hex into tag -> value, tags spelt as given, except the KSN of an online
     * message (C0), named "onlineMessageKsn"; constructed tags are opened.
     */
    public static Hashtable<String, String> decodeTlv(String tlv) {
        Hashtable<String, String> result = new Hashtable<>();
        int i = 0;
        try {
            while (tlv != null && i + 4 <= tlv.length()) {
                int first = Integer.parseInt(tlv.substring(i, i + 2), 16);
                int end = i + 2;
                if ((first & 0x1F) == 0x1F) {
                    while ((Integer.parseInt(tlv.substring(end, end + 2), 16) & 0x80) != 0) {
                        end += 2;
                    }
                    end += 2;
                }
                String tag = tlv.substring(i, end);
                int length = Integer.parseInt(tlv.substring(end, end + 2), 16);
                end += 2;
                if (length > 0x80) {
                    int bytes = (length & 0x7F) * 2;
                    length = Integer.parseInt(tlv.substring(end, end + bytes), 16);
                    end += bytes;
                }
                String value = tlv.substring(end, end + length * 2);
                if ((first & 0x20) != 0) {
                    result.putAll(decodeTlv(value));
                } else {
                    result.put(tag.equals("C0") ? "onlineMessageKsn" : tag, value);
                }
                i = end + length * 2;
            }
        } catch (RuntimeException e) {
            // A truncated or non-hex rest is not TLV: what was read so far is returned.
        }
        return result;
    }

    /** ESC/POS raster image (GS v 0): a pixel darker than threshold (0-255) prints black. */
    public static byte[] getImageCommand(Bitmap image, int threshold) {
        int width = image.getWidth(), height = image.getHeight(), rowBytes = (width + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1D); out.write(0x76); out.write(0x30); out.write(0);
        out.write(rowBytes & 0xFF); out.write(rowBytes >> 8);
        out.write(height & 0xFF); out.write(height >> 8);
        for (int y = 0; y < height; y++) {
            for (int b = 0; b < rowBytes; b++) {
                int bits = 0;
                for (int x = b * 8; x < b * 8 + 8; x++) {
                    bits <<= 1;
                    if (x < width) {
                        int pixel = image.getPixel(x, y);
                        int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                        if (Color.alpha(pixel) > 127 && luminance < threshold) {
                            bits |= 1;
                        }
                    }
                }
                out.write(bits);
            }
        }
        return out.toByteArray();
    }

    /** ESC/POS barcode: GS h height, then GS k with type 73 (CODE128, code set B) or 69 (CODE39). */
    public static byte[] getBarcodeCommand(Hashtable<String, String> barcode) {
        byte[] data = barcode.get("barcodeDataString").getBytes(StandardCharsets.US_ASCII);
        boolean code128 = "128".equals(barcode.get("barcodeType"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1D); out.write(0x68); out.write(Integer.parseInt(barcode.get("barcodeHeight")));
        out.write(0x1D); out.write(0x6B); out.write(code128 ? 73 : 69);
        out.write(data.length + (code128 ? 2 : 0));
        if (code128) {
            out.write('{'); out.write('B');
        }
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    // ---- links ----

    public ConnectionMode getConnectionMode() {
        return _connectionMode;
    }

    /**
     * This scan does no Bluetooth discovery. It posts a single result with exactly one device: the
     * first bonded device whose name starts with one of deviceNames, or else a device made from
     * READER_ADDRESS, whether or not that device is paired or in range. The real SDK lists the
     * readers that a discovery actually finds, so with no match it cannot report a reader at a
     * fixed address.
     */
    public void startBTScan(String[] deviceNames, int scanTimeout) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice reader = null;
        if (adapter.getBondedDevices() != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                for (String prefix : deviceNames) {
                    if (reader == null && device.getName() != null && device.getName().startsWith(prefix)) {
                        reader = device;
                    }
                }
            }
        }
        List<BluetoothDevice> found = new ArrayList<>(Collections.singletonList(reader != null ? reader : adapter.getRemoteDevice(READER_ADDRESS)));
        _scanning = true;
        _handler.removeCallbacks(_scanTimeout);
        _handler.post(() -> _listener.onBTReturnScanResults(found));
        _handler.postDelayed(_scanTimeout, scanTimeout * 1000L);
    }

    public void stopBTScan() {
        if (_scanning) {
            _scanning = false;
            _handler.removeCallbacks(_scanTimeout);
            _handler.post(_listener::onBTScanStopped);
        }
    }

    /**
     * No radio link is opened here, so connecting never fails for a reader that is off or out of
     * range, as a real Bluetooth connection can. It only records the mode and a serial number
     * built from the address; 00:0B:CE:52:57:32, for example, gives WPC2000BCE525732.
     */
    public void connectBT(BluetoothDevice device) {
        if (_connectionMode != ConnectionMode.NONE) {
            _error(Error.CMD_NOT_AVAILABLE, "connectBT: already connected");
            return;
        }
        // Connecting ends the scan without a callback, as the reader does.
        _scanning = false;
        _handler.removeCallbacks(_scanTimeout);
        _connect(ConnectionMode.BLUETOOTH, device.getAddress().replace(":", ""));
        _handler.post(() -> _listener.onBTConnected(device));
    }

    public void disconnectBT() {
        if (_connectionMode == ConnectionMode.BLUETOOTH) {
            _disconnect();
            _handler.post(_listener::onBTDisconnected);
        }
    }

    /**
     * Links at once whether or not any reader is attached, always with serial number
     * WPC2000000000001, even over a link that is already open. The real SDK can only link to a
     * reader attached over USB.
     */
    public void startUsb() {
        _connect(ConnectionMode.USB, "000000000001");
        _handler.post(_listener::onUsbConnected);
    }

    public void stopUsb() {
        if (_connectionMode == ConnectionMode.USB) {
            _disconnect();
            _handler.post(_listener::onUsbDisconnected);
        }
    }

    /**
     * Like startUsb, this links without any serial device being present, with serial number
     * WPC2000000000002.
     */
    public void startSerial() {
        _connect(ConnectionMode.SERIAL, "000000000002");
        _handler.post(_listener::onSerialConnected);
    }

    /** The audio reader is plugged in: starting audio links it. */
    public void startAudio() {
        _connect(ConnectionMode.AUDIO, "000000000003");
    }

    public void stopAudio() {
        if (_connectionMode == ConnectionMode.AUDIO) {
            _disconnect();
            if (_detectAudioDevicePlugged) {
                _handler.post(_listener::onAudioDeviceUnplugged);
            }
        }
    }

    public void setDetectAudioDevicePlugged(boolean detect) {
        _detectAudioDevicePlugged = detect;
    }

    public boolean isAudioDevicePlugged() {
        return _connectionMode == ConnectionMode.AUDIO;
    }

    public void setAudioAutoConfig(String config) {
        _audioConfig = config;
    }

    /** The reader answers at the phone's default audio settings, unless a config was set. */
    public void startAudioAutoConfig() {
        _handler.post(() -> _listener.onAudioAutoConfigProgressUpdate(100));
        _handler.post(() -> _listener.onAudioAutoConfigCompleted(_audioConfig.isEmpty(), _audioConfig));
    }

    public void releaseBBDeviceController() {
        _handler.removeCallbacks(_scanTimeout);
        _endCardSession();
        if (_instance == this) {
            _instance = null;
        }
    }

    public void getDeviceInfo() {
        if (!_linked()) {
            return;
        }
        Hashtable<String, String> info = new Hashtable<>();
        info.put("productID", PRODUCT_ID);
        info.put("serialNumber", _serialNumber);
        info.put("firmwareVersion", "1.00.03.44");
        info.put("hardwareVersion", "2.0");
        info.put("isSupportedNfc", "true");
        info.put("pinKsn", _ksn());
        info.put("emvKsn", _ksn());
        info.put("trackKsn", _ksn());
        info.put("batteryPercentage", "100");
        info.put("isCharging", "false");
        _handler.post(() -> _listener.onReturnDeviceInfo(info));
    }

    // ---- card reads ----

    public void checkCard(Hashtable<String, Object> data) {
        _startRead(data, false);
    }

    public void startEmv(Hashtable<String, Object> data) {
        _terminalTime = (String) data.get("terminalTime");
        _startRead(data, true);
    }

    public void setAmount(Hashtable<String, Object> data) {
        if (_step != Step.SET_AMOUNT) {
            _error(Error.CMD_NOT_AVAILABLE, "setAmount: the reader did not ask for an amount");
            return;
        }
        _amount = String.valueOf(data.get("amount"));
        _currencyCode = String.valueOf(data.get("currencyCode"));
        if (_cardTapped) {
            _goOnline();
        } else {
            _step = Step.FINAL_CONFIRM;
            _handler.post(_listener::onRequestFinalConfirm);
        }
    }

    public void sendFinalConfirmResult(boolean confirmed) {
        if (_step != Step.FINAL_CONFIRM) {
            return;
        }
        if (confirmed) {
            _goOnline();
        } else {
            _finish(TransactionResult.TERMINATED, null);
        }
    }

    /** The host's answer to the online request; null when the host could not be reached. */
    public void sendOnlineProcessResult(String tlv) {
        if (_step != Step.ONLINE_PROCESS) {
            return;
        }
        String responseCode = "5a33";    // "Z3": unable to go online, the card declines
        if (tlv != null) {
            for (Map.Entry<String, String> entry : decodeTlv(tlv).entrySet()) {
                if (entry.getKey().equalsIgnoreCase("8a")) {
                    responseCode = entry.getValue();
                }
            }
        }
        boolean approved = responseCode.equalsIgnoreCase("3030");
        String batch = _onlineTlv + "8a02" + responseCode + "9f2701" + (approved ? "40" : "00");
        _finish(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED, batch);
    }

    public void cancelCheckCard() {
        if (_step == Step.IDLE) {
            _handler.post(() -> _listener.onReturnCancelCheckCardResult(false));
            return;
        }
        boolean emvRunning = _emv && _step != Step.WAITING_FOR_CARD;
        _endCardSession();
        _handler.post(() -> _listener.onReturnCancelCheckCardResult(true));
        if (emvRunning) {
            _handler.post(() -> _listener.onReturnTransactionResult(TransactionResult.TERMINATED));
        }
    }

    public void cancelSetAmount() {
        if (_step == Step.SET_AMOUNT) {
            _finish(TransactionResult.TERMINATED, null);
        }
    }

    /** The test card holds one application, so the reader never asks for a selection. */
    public void selectApplication(int index) {
        _error(Error.CMD_NOT_AVAILABLE, "selectApplication: no selection was asked for");
    }

    public void cancelSelectApplication() {
        _error(Error.CMD_NOT_AVAILABLE, "cancelSelectApplication: no selection was asked for");
    }

    public void getEmvCardData() {
        if (!_cardInserted) {
            _handler.post(() -> _listener.onReturnEmvCardDataResult(false, ""));
            return;
        }
        String tlv = _cardTlv();
        _handler.post(() -> _listener.onReturnEmvCardDataResult(true, tlv));
    }

    /** The customer keys the PIN on the reader a second later. */
    public void startPinEntry(Hashtable<String, Object> data) {
        // The data argument is ignored. Unless cancelPinEntry or the end of the card session
        // removes the posted step first, the result is always ENTERED with the test PIN, one
        // second later. A real reader waits for the customer's keys and can also report a bypass
        // or a cancel from the keypad.
        if (_linked()) {
            _handler.postDelayed(_enterPin, CUSTOMER_DELAY_MS);
        }
    }

    public void cancelPinEntry() {
        if (_handler.hasCallbacks(_enterPin)) {
            _handler.removeCallbacks(_enterPin);
            _handler.post(() -> _listener.onReturnPinEntryResult(PinEntryResult.CANCEL, new Hashtable<>()));
        }
    }

    public void setPinPadButtons(Hashtable<String, Rect> buttons) {
        boolean laidOut = buttons != null && !buttons.isEmpty();
        _handler.post(() -> _listener.onReturnSetPinPadButtonsResult(laidOut));
    }

    /** The customer picks the first tip offered a second later. */
    public void enableInputAmount(Hashtable<String, Object> data) {
        if (!_linked()) {
            return;
        }
        _inputAmount = data;
        _handler.post(() -> _listener.onReturnEnableInputAmountResult(true));
        _handler.postDelayed(_enterTip, CUSTOMER_DELAY_MS);
    }

    public void disableInputAmount() {
        boolean pending = _handler.hasCallbacks(_enterTip);
        _handler.removeCallbacks(_enterTip);
        _handler.post(() -> _listener.onReturnDisableInputAmountResult(pending));
    }

    // ---- reader keys, display and printer ----

    public void getCAPKList() {
        List<CAPK> capks = new ArrayList<>(_capks);
        _handler.post(() -> _listener.onReturnCAPKList(capks));
    }

    public void updateCAPK(CAPK capk) {
        boolean updated = false;
        for (int i = 0; i < _capks.size(); i++) {
            if (_capks.get(i).location.equals(capk.location)) {
                _capks.set(i, capk);
                updated = true;
            }
        }
        boolean result = updated;
        _handler.post(() -> _listener.onReturnUpdateCAPKResult(result));
    }

    /**
     * Nothing is shown and data is ignored; SUCCESS is posted at once. The real reader puts the
     * prompt on its screen.
     */
    public void displayPrompt(Hashtable<String, Object> data) {
        _handler.post(() -> _listener.onReturnDisplayPromptResult(DisplayPromptResult.SUCCESS));
    }

    /** Asks for each of numOfData receipts in turn; sendPrintData answers each. */
    public void startPrint(int numOfData, int timeout) {
        _printCount = numOfData;
        _printed.clear();
        _handler.post(() -> _listener.onRequestPrintData(0, numOfData == 1));
    }

    public void sendPrintData(byte[] data) {
        _printed.add(data);
        int next = _printed.size();
        if (next < _printCount) {
            _handler.post(() -> _listener.onRequestPrintData(next, next == _printCount - 1));
        } else {
            _handler.post(_listener::onPrintDataEnd);
            _handler.post(() -> _listener.onReturnPrintResult(PrintResult.SUCCESS));
        }
    }

    // ---- the reader's side ----

    private void _scanTimedOut() {
        _scanning = false;
        _listener.onBTScanTimeout();
    }

    private void _connect(ConnectionMode mode, String serialSuffix) {
        _connectionMode = mode;
        _serialNumber = "WPC2" + serialSuffix.toUpperCase();
    }

    private void _disconnect() {
        _endCardSession();
        _connectionMode = ConnectionMode.NONE;
    }

    private boolean _linked() {
        if (_connectionMode == ConnectionMode.NONE) {
            _error(Error.COMM_LINK_UNINITIALIZED, "no reader is connected");
            return false;
        }
        return true;
    }

    private void _error(Error error, String message) {
        _handler.post(() -> _listener.onError(error, message));
    }

    private void _startRead(Hashtable<String, Object> data, boolean emv) {
        if (!_linked()) {
            return;
        }
        _emv = emv;
        _mode = data.get("checkCardMode") != null ? (CheckCardMode) data.get("checkCardMode") : CheckCardMode.SWIPE_OR_INSERT;
        // A card left in the slot by checkCard goes straight on to the EMV steps.
        if (emv && _cardInserted && _mode.name().contains("INSERT")) {
            _step = Step.SET_AMOUNT;
            _handler.post(_listener::onRequestSetAmount);
            return;
        }
        _step = Step.WAITING_FOR_CARD;
        CheckCardMode mode = _mode;
        _handler.post(() -> _listener.onWaitingForCard(mode));
        _handler.postDelayed(_presentCard, CUSTOMER_DELAY_MS);
    }

    private void _presentCard() {
        String mode = _mode.name();
        if (mode.contains("INSERT")) {
            _cardInserted = true;
        } else if (mode.contains("TAP")) {
            _cardTapped = true;
        }
        if (_emv && (_cardInserted || _cardTapped)) {
            _step = Step.SET_AMOUNT;
            _listener.onRequestSetAmount();
            return;
        }
        _step = Step.IDLE;
        if (_cardInserted) {
            _listener.onReturnCheckCardResult(CheckCardResult.INSERTED_CARD, null);
        } else if (_cardTapped) {
            _listener.onReturnCheckCardResult(CheckCardResult.TAP_CARD_DETECTED, null);
        } else if (_mode == CheckCardMode.MANUAL_PAN_ENTRY) {
            Hashtable<String, String> keyed = new Hashtable<>();
            String ksn = _nextKsn();
            keyed.put("maskedPAN", _maskedPan());
            keyed.put("expiryDate", EXPIRY);
            keyed.put("ksn", ksn);
            keyed.put("encPAN", _encrypt(PAN, ksn));
            _listener.onReturnCheckCardResult(CheckCardResult.MANUAL_PAN_ENTRY, keyed);
        } else {
            String track2 = PAN + "=" + EXPIRY + SERVICE_CODE + "1143804400000";
            String ksn = _nextKsn();
            Hashtable<String, String> swiped = new Hashtable<>();
            swiped.put("formatID", "38");
            swiped.put("maskedPAN", _maskedPan());
            swiped.put("expiryDate", EXPIRY);
            swiped.put("cardholderName", CARDHOLDER);
            swiped.put("serviceCode", SERVICE_CODE);
            swiped.put("track1Length", "0");
            swiped.put("track2Length", String.valueOf(track2.length()));
            swiped.put("track3Length", "0");
            swiped.put("ksn", ksn);
            swiped.put("encTrack2", _encrypt(track2, ksn));
            swiped.put("serialNumber", _serialNumber);
            _listener.onReturnCheckCardResult(CheckCardResult.MCR, swiped);
        }
    }

    private void _goOnline() {
        _step = Step.ONLINE_PROCESS;
        _transactionCounter++;
        String amount = String.format("%012d", new BigDecimal(_amount).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact());
        String date = _terminalTime != null && _terminalTime.length() == 12 ? _terminalTime : new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
        String atc = String.format("%04x", _transactionCounter);
        String unpredictable = String.format("%08x", new Random().nextInt());
        // This cryptogram is the first 16 hex digits of a SHA-256 over the PAN, amount, date, ATC
        // and unpredictable number. On a real chip card it is computed by the card under its own
        // secret key, so no issuer would accept this value.
        String cryptogram = _digest(PAN + amount + date + atc + unpredictable).substring(0, 16);
        _onlineTlv = _cardTlv()
                + "9f0206" + amount + "9f0306000000000000" + "5f2a02" + _numericCurrency() + "9f1a020840"
                + "9a03" + date.substring(0, 6) + "9f2103" + date.substring(6) + "9c0100"
                + "9f3602" + atc + "9f3704" + unpredictable + "9f2608" + cryptogram + "9f270180"
                + "9f3403" + "1f0302" + "9f3901" + (_cardTapped ? "07" : "05") + "9505" + "0000008000";
        // The online message also carries the card data encrypted for the host (C2) under its
        // KSN (C0), which decodeTlv names "onlineMessageKsn".
        String ksn = _nextKsn();
        String encrypted = _encrypt(PAN + "=" + EXPIRY, ksn);
        String tlv = _onlineTlv + "C00A" + ksn + "C2" + String.format("%02X", encrypted.length() / 2) + encrypted;
        _handler.post(() -> _listener.onRequestOnlineProcess(tlv));
    }

    /** Data the card gives up on a read: AID, label, masked PAN, expiry, cardholder name. */
    private String _cardTlv() {
        String label = _hex("VISA CREDIT");
        String name = _hex(CARDHOLDER);
        String masked = _maskedPan().replace('*', 'f').toLowerCase();
        return "4f07" + AID + "8407" + AID + "50" + String.format("%02x", label.length() / 2) + label
                + "5a08" + masked + "5f2403" + EXPIRY + "31" + "5f3401" + "01"
                + "5f20" + String.format("%02x", name.length() / 2) + name;
    }

    private void _finish(TransactionResult result, String batch) {
        _endCardSession();
        if (batch != null) {
            _handler.post(() -> _listener.onReturnBatchData(batch));
        }
        _handler.post(() -> _listener.onReturnTransactionResult(result));
    }

    /** The session ends and the card is taken back. */
    private void _endCardSession() {
        _handler.removeCallbacks(_presentCard);
        _handler.removeCallbacks(_enterPin);
        _handler.removeCallbacks(_enterTip);
        _step = Step.IDLE;
        _emv = false;
        _cardInserted = false;
        _cardTapped = false;
    }

    private void _enterPin() {
        Hashtable<String, String> pinData = new Hashtable<>();
        String ksn = _nextKsn();
        pinData.put("ksn", ksn);
        // The plain block 041234ffffffffff (16 hex digits, 16 ASCII bytes) becomes 32 hex digits
        // after _encrypt and is cut to its first 16. It is XORed with a digest of the KSN, not
        // encrypted under a PIN key as a real reader's PIN block is.
        pinData.put("epb", _encrypt("04" + PIN + "ffffffffff", ksn).substring(0, 16));
        _listener.onReturnPinEntryResult(PinEntryResult.ENTERED, pinData);
    }

    private void _enterTip() {
        BigDecimal amount = new BigDecimal(String.valueOf(_inputAmount.getOrDefault("amount", "0")));
        Object type = _inputAmount.get("amountInputType");
        BigDecimal tip = BigDecimal.ZERO;
        String[] amountOptions = (String[]) _inputAmount.get("tipsAmountOptions");
        String[] percentageOptions = (String[]) _inputAmount.get("tipsPercentageOptions");
        if (amountOptions != null && amountOptions[0] != null) {
            tip = new BigDecimal(amountOptions[0]);
        } else if (percentageOptions != null && percentageOptions[0] != null) {
            tip = amount.multiply(new BigDecimal(percentageOptions[0])).movePointLeft(2);
        } else if (type == AmountInputType.AMOUNT_AND_TIPS && _inputAmount.get("tipsAmount1") != null) {
            tip = new BigDecimal(String.valueOf(_inputAmount.get("tipsAmount1")));
        } else if (type == AmountInputType.AMOUNT_AND_TIPS_IN_PERCENTAGE && _inputAmount.get("tipsPercentage1") != null) {
            tip = amount.multiply(new BigDecimal(String.valueOf(_inputAmount.get("tipsPercentage1")))).movePointLeft(2);
        }
        Hashtable<String, String> result = new Hashtable<>();
        result.put("amount", amount.toPlainString());
        result.put("tipsAmount", tip.setScale(2, RoundingMode.HALF_UP).toPlainString());
        _listener.onReturnAmount(AmountInputResult.SUCCESS, result);
    }

    private String _numericCurrency() {
        if (_currencyCode.matches("\\d+")) {
            return String.format("%04d", Integer.parseInt(_currencyCode));
        }
        try {
            return String.format("%04d", Currency.getInstance(_currencyCode).getNumericCode());
        } catch (IllegalArgumentException e) {
            return "0840";
        }
    }

    private static String _maskedPan() {
        return PAN.substring(0, 6) + "******" + PAN.substring(12);
    }

    private String _ksn() {
        return String.format("FFFF9876543210%06X", _ksnCounter);
    }

    private String _nextKsn() {
        _ksnCounter++;
        return _ksn();
    }

    /** Data XORed with a key stream drawn from the KSN, as hex. */
    private static String _encrypt(String data, String ksn) {
        // This is not the reader's encryption. Each ASCII byte is XORed with one byte of the
        // SHA-256 hex of the KSN; the index wraps at 64 hex digits, so the key bytes repeat every
        // 32 bytes. The same data and KSN therefore always give the same output. Real readers
        // encrypt under keys derived from the KSN.
        byte[] plain = data.getBytes(StandardCharsets.US_ASCII);
        StringBuilder out = new StringBuilder();
        String key = _digest(ksn);
        for (int i = 0; i < plain.length; i++) {
            int k = Integer.parseInt(key.substring((i * 2) % key.length(), (i * 2) % key.length() + 2), 16);
            out.append(String.format("%02X", (plain[i] ^ k) & 0xFF));
        }
        return out.toString();
    }

    private static String _digest(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.US_ASCII))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String _hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static CAPK _capk(String location, String rid, String index, String exponent) {
        CAPK capk = new CAPK();
        capk.location = location;
        capk.rid = rid;
        capk.index = index;
        capk.exponent = exponent;
        // The modulus is two SHA-256 hex digests joined, 128 hex digits, so size becomes 0200 (512
        // bits). The checksum is the first 40 hex digits of a SHA-256. Real CA public keys come
        // from the card schemes, and their EMV checksum is a SHA-1 over RID, index, modulus and
        // exponent.
        capk.modulus = _digest(rid + index) + _digest(index + rid);
        capk.size = String.format("%04x", capk.modulus.length() * 4);
        capk.checksum = _digest(rid + index + capk.modulus + exponent).substring(0, 40);
        return capk;
    }
}

/*
 * Bridges the app's point-of-sale flow to three card-reader stacks from one lazily created
 * singleton: the Stripe Terminal SDK, the AndroidTerminal core SDK driving BBPOS readers over
 * Bluetooth, and PAX readers found by a Bluetooth LE scan and driven through POSLink. Public calls
 * such as discover, connect, startTransaction and cancelTransaction branch on the sales platform
 * from EventProvider or on the type of the connected reader. The SDKs answer asynchronously
 * through the listener methods this class implements. Those callbacks update shared fields
 * (_connectedReader, previousReader, _status, _cancelable, _paymentIntent) and forward results to
 * a CardReaderListener for discovery and connection and to a SalesListener for payment progress,
 * completion and cancellation. For Bluefin and Payfactory, initialize must run before discover,
 * because it obtains the LE scanner the PAX scan uses and it configures the core SDK; Stripe calls
 * also need Terminal to have been initialized there.
 */
package com.selvoza.androidapp.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.models.CardReader;
import com.selvoza.androidapp.models.Event;
import com.selvoza.androidapp.models.POSOrder;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.providers.POSProvider;
import com.selvoza.androidapp.providers.TokenProvider;
import com.selvoza.androidapp.shared.Application;
import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PaymentResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.elvevo.core.CoreBinLookupResponse;
import com.elvevo.core.CoreCloseBatchResponse;
import com.elvevo.core.CoreClosedBatchesDataResponse;
import com.elvevo.core.CoreCustomField;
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
import com.elvevo.core.admin.AndroidTerminal;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.enums.Button;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.RequestManualEntryType;
import com.elvevo.core.common.enums.RequestPinType;
import com.elvevo.core.common.enums.SignatureCollection;
import com.stripe.stripeterminal.Terminal;
import com.stripe.stripeterminal.external.callable.Callback;
import com.stripe.stripeterminal.external.callable.Cancelable;
import com.stripe.stripeterminal.external.callable.MobileReaderListener;
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback;
import com.stripe.stripeterminal.external.callable.ReaderCallback;
import com.stripe.stripeterminal.external.callable.TerminalListener;
import com.stripe.stripeterminal.external.models.CardPresentDetails;
import com.stripe.stripeterminal.external.models.Charge;
import com.stripe.stripeterminal.external.models.CollectPaymentIntentConfiguration;
import com.stripe.stripeterminal.external.models.ConnectionConfiguration;
import com.stripe.stripeterminal.external.models.ConnectionStatus;
import com.stripe.stripeterminal.external.models.DeviceType;
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration;
import com.stripe.stripeterminal.external.models.DiscoveryFilter;
import com.stripe.stripeterminal.external.models.PaymentIntent;
import com.stripe.stripeterminal.external.models.PaymentIntentParameters;
import com.stripe.stripeterminal.external.models.PaymentIntentStatus;
import com.stripe.stripeterminal.external.models.PaymentMethodDetails;
import com.stripe.stripeterminal.external.models.PaymentStatus;
import com.stripe.stripeterminal.external.models.Reader;
import com.stripe.stripeterminal.external.models.ReaderDisplayMessage;
import com.stripe.stripeterminal.external.models.ReaderEvent;
import com.stripe.stripeterminal.external.models.ReaderInputOptions;
import com.stripe.stripeterminal.external.models.ReaderSoftwareUpdate;
import com.stripe.stripeterminal.external.models.ReceiptDetails;
import com.stripe.stripeterminal.external.models.TerminalException;
import com.stripe.stripeterminal.log.LogLevel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.NotImplementedError;

import org.json.JSONObject;

/**
 * One instance serves as the Stripe TerminalListener and MobileReaderListener and as the core
 * SDK's CoreAPIListener, so every SDK callback lands on the same shared fields. Stripe connections
 * pass this instance as their reader listener, and initialize hands it to both Terminal.init and
 * the core SDK.
 */
public class    CardReaderUtil implements TerminalListener, MobileReaderListener, CoreAPIListener {
    /**
     * SharedPreferences key for the JSON list of PAX readers that answered an INIT request.
     * _saveReader writes this list and discover reads it back before any new scan starts.
     */
    private static final String KEY_READER = "readers";
    /**
     * Length of one PAX Bluetooth LE scan in milliseconds, so 10000 stops the scan after ten
     * seconds through the delayed handler post in discoverPAXReader.
     */
    private static final long SCAN_PERIOD = 10000L;
    /**
     * Created on the first getInstance call and kept for the life of the process, so every screen
     * shares the connection state held in the fields below.
     */
    private static CardReaderUtil _instance = null;
    //    use this variable to exit dialog canceled status because when cancelCollectPaymentMethod happen it insert error data
    private boolean _isCanceling = false;
    // ---------- Variables
    private POSProvider _provider = POSProvider.getInstance();
    /**
     * Supplies the platform, sales account id, access key and current event. Nearly every public
     * method branches on getPlatform(), so changing the event changes which reader stack the next
     * call uses.
     */
    private EventProvider _event = EventProvider.getInstance();
    private Terminal _stripe;
    /**
     * Cached connection state. connect and reconnect set it to CONNECTING, and the SDK callbacks
     * move it to CONNECTED or NOT_CONNECTED. getStatus returns it for PAX readers, for BBPOS
     * readers while the core SDK has a device, and when no earlier branch matches.
     */
    private Status _status = Status.NOT_CONNECTED;
    /**
     * Set by discoverStripeWifiReader and read in the Bluetooth discovery completion callbacks,
     * which then start internet discovery. _startStripeWiFiDiscovery clears it so the chain runs
     * once per request.
     */
    private boolean discoverWiFi = false;
    private boolean discoverBT = false;

    // -- Listener
    private CardReaderListener listener;
    /**
     * Receives payment progress as (text, error, show), plus card details on success or a plain
     * cancel notice. Stripe, BBPOS and PAX payment paths all report through it.
     */
    private SalesListener salesListener;
    /**
     * Stripe intent for the sale in progress. retryTransaction collects it again without fetching
     * it, and _cancelPaymentIntent cancels it. It is cleared only after a successful cancel.
     */
    private PaymentIntent _paymentIntent;
    /**
     * Handle to the most recent Stripe discovery or payment collection. Each new discovery or
     * collect overwrites it, so a cancel always targets the latest operation started.
     */
    private Cancelable _cancelable;
    /**
     * Firmware update progress dialog. showDialog builds it only while the field is null, and
     * onReportReaderSoftwareUpdateProgress looks up its progress bar by id.
     */
    private AlertDialog dialog;

    // -- Bluefin
    private AndroidTerminal _bbpos = AndroidTerminal.getInstance();
    /**
     * PAX readers that connected in earlier sessions. discover replaces this list from
     * preferences, and the LE scan callback skips any device whose MAC is already in it.
     */
    private List<CardReader> _savedReader = new ArrayList<>();

    /**
     * Reader whose type decides how transactions, cancels and disconnects are dispatched. connect
     * sets it before the connection completes, and failure and disconnect paths set it back to
     * null.
     */
    private CardReader _connectedReader;
    /**
     * Last reader handed to connect, and also updated by successful connections. Reconnect flows
     * use it: the BBPOS device list selects its index, and Stripe rediscovery connects to it.
     * Disconnect does not clear it.
     */
    public CardReader previousReader;

    /**
     * Static order id used in Stripe error logs, in the canceled-status update for Stripe, and in
     * the completion query for PAX. Nothing in this class assigns it, so callers must set it
     * before a sale.
     */
    public static String orderId;
    /**
     * BBPOS readers from the latest core SDK device list. Each report is merged with paxReader,
     * BBPOS first, before it goes to onDiscovery.
     */
    public List<CardReader> bbposReader = new ArrayList<>();
    /**
     * Set only by reconnect for BBPOS, so that the next device list connects to previousReader
     * instead of being shown for discovery. onDeviceConnected clears it.
     */
    private boolean isReconnect = false;

    // -- PAX
    private PosLink _posLink = Application.getInstance().posLink;
    /**
     * PAX readers found by LE scans, kept across scans and de-duplicated by MAC address, which is
     * stored in the ipAddress field.
     */
    public List<CardReader> paxReader = new ArrayList<>();
    /**
     * Both are obtained in initialize for Bluefin and Payfactory. discoverPAXReader starts and
     * stops scans on this scanner, so it must run after initialize.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Posts the delayed stop for each PAX scan. The no-argument Handler binds to the looper of the
     * thread that creates this singleton.
     */
    private Handler handler = new Handler();
    /**
     * True while an LE scan is running. discoverPAXReader toggles it, and the delayed stop resets
     * it.
     */
    private boolean scanning;
    /**
     * Reads a device name only when BLUETOOTH_CONNECT is granted, because newer Android versions
     * require that permission for getName. Results without a name are ignored.
     */
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (ActivityCompat.checkSelfPermission(Application.getActivity(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                // A device qualifies only if its advertised name contains "D190L". The new
                // CardReader keeps the MAC address in its ipAddress field, plus a fixed label and
                // port string, and uses BT as the connection type.
                if (result.getDevice().getName() != null && result.getDevice().getName().contains("D190L")) {
                    CardReader reader = new CardReader(_event.getPlatform(),
                            CardReader.ReaderType.PAX, "Bluefin PAX D190", result.getDevice().getAddress(), "10009", result.getDevice().getName(), CardReader.ConnectionType.BT, null, 0);
                    // Each newly seen MAC triggers onDiscovery with the full merged BBPOS-plus-PAX
                    // list, so the listener receives a replacement list each time. Repeat
                    // advertisements of a known or saved device are dropped.
                    if (!paxReader.stream().anyMatch(r -> r.ipAddress.equals(result.getDevice().getAddress()))
                            && ! _savedReader.stream().anyMatch(r -> r.ipAddress.equals(result.getDevice().getAddress()))) {
                        paxReader.add(reader);
                        List<CardReader> cardReader = new ArrayList<>();
                        cardReader.addAll(bbposReader);
                        cardReader.addAll(paxReader);
                        listener.onDiscovery(cardReader);
                    }
                }
            }
        }
    };

    public static CardReaderUtil getInstance() {
        if (_instance == null) {
            _instance = new CardReaderUtil();
        }
        return _instance;
    }

    private CardReaderUtil() {
    }

    /**
     * Stripe asks Terminal for its live status and maps it one to one. For Bluefin and Payfactory,
     * no reader means NOT_CONNECTED and PAX returns the cached value. BBPOS returns NOT_CONNECTED
     * whenever the core SDK reports NODEVICE; for example, a cached CONNECTED still reads as
     * NOT_CONNECTED once the device is gone.
     */
    public Status getStatus() {
        if (_event.getPlatform() == null) {
            return Status.NOT_CONNECTED;
        }
        // When the platform is Stripe but Terminal is not yet initialized, this branch is skipped
        // and the final return gives the cached _status.
        if (Terminal.isInitialized() && _event.getPlatform().equals(Event.SalesAccount.Stripe)) {
            switch (Terminal.getInstance().getConnectionStatus()) {
                case NOT_CONNECTED:
                    return Status.NOT_CONNECTED;
                case CONNECTING:
                    return Status.CONNECTING;
                case CONNECTED:
                    return Status.CONNECTED;
            }
        }
        if (_event.getPlatform().equals(Event.SalesAccount.Bluefin) || _event.getPlatform().equals(Event.SalesAccount.Payfactory)) {
            if (_connectedReader == null) {
                return Status.NOT_CONNECTED;
            }
            if (_connectedReader.type.equals(CardReader.ReaderType.PAX)) {
                return _status;
            }
            if (_connectedReader.type.equals(CardReader.ReaderType.BBPOS)) {
                if (_bbpos.getDevice().equals(DeviceEnum.NODEVICE)) {
                    return Status.NOT_CONNECTED;
                }
                return _status;
            }
        }
        return _status;
    }

    /**
     * Overrides the cached value. It only matters on the paths where getStatus returns _status,
     * never for an initialized Stripe Terminal.
     */
    public void setStatus(Status status) {
        _status = status;
    }

    public CardReader getConnectedReader() {
        return _connectedReader;
    }

    public void setListener(CardReaderListener listener) {
        this.listener = listener;
    }

    public void setSalesListener(SalesListener salesListener) {
        this.salesListener = salesListener;
    }

    // ---------- Activity Functions

    public void initialize(Context context) {
        // Stripe initializes Terminal once, with TokenProvider supplying connection tokens and
        // this instance as listener. An init failure is only printed, and later Stripe calls
        // depend on Terminal.isInitialized().
        if (_event.getPlatform().equals(Event.SalesAccount.Stripe)) {
            if (!Terminal.isInitialized()) {
                try {
                    Terminal.init(context, LogLevel.VERBOSE, new TokenProvider(), this, null);
                } catch (TerminalException e) {
                    e.printStackTrace();
                }
            }
        } else if (_event.getPlatform().equals(Event.SalesAccount.Bluefin) || _event.getPlatform().equals(Event.SalesAccount.Payfactory)) {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            // The core SDK is configured only while it holds no device, in the order initialize,
            // setMode, setApiKey, initWithConfiguration. A repeat call with a device attached
            // skips setup but still refreshes the Bluetooth adapter and scanner.
            if (_bbpos.getDevice().equals(DeviceEnum.NODEVICE)) {
                _bbpos.initialize(this);
                // Either test sales account id, compared ignoring case, selects TEST mode. Any
                // other account runs LIVE with the event's access key.
                boolean isSandbox = _event.getSalesAccId().equalsIgnoreCase("TEST_SALES_ACCOUNT_ID_1") || _event.getSalesAccId().equalsIgnoreCase("TEST_SALES_ACCOUNT_ID_2");
                _bbpos.setMode(isSandbox ? CoreMode.TEST : CoreMode.LIVE);
                _bbpos.setApiKey(_event.getAccessKey());
                _bbpos.initWithConfiguration(context, _event.getSalesAccId());
            }
        }
    }

    /**
     * Stripe starts Bluetooth discovery. Bluefin and Payfactory first report the saved PAX readers
     * right away, then start the BBPOS device search and the LE scan, which report later through
     * onSelectBTDevice and the scan callback.
     */
    public void discover() {
        if (_event.getPlatform().equals(Event.SalesAccount.Stripe)) {
            _discoverStripeBTReader();
        } else if (_event.getPlatform().equals(Event.SalesAccount.Bluefin) ||
                _event.getPlatform().equals(Event.SalesAccount.Payfactory)) {
            String saved = Application.getPreferences().getString(KEY_READER, null);
            if (saved != null) {
                _savedReader = new Gson().fromJson(saved, new TypeToken<List<CardReader>>() {
                }.getType());
                // An empty saved list is not reported, so the listener does not receive an empty
                // discovery before live results arrive.
                if (_savedReader.size() > 0) {
                    listener.onDiscovery(_savedReader);
                }
            }
            discoverBBPOSReader();
            discoverPAXReader();
        }
    }

    /**
     * Marks CONNECTING and records the reader as both current and previous before dispatching. As
     * a result, getStatus and cancel dispatch already see the reader while an asynchronous
     * connection is still pending.
     */
    public void connect(CardReader cr) {
        _status = Status.CONNECTING;
        previousReader = cr;
        _connectedReader = cr;
        switch (cr.type) {
            case Stripe:
                _connectStripeReader(cr);
                break;
            case BBPOS:
                _connectBBPOSReader(cr);
                break;
            case PAX:
                _connectPAXReader(cr);
                break;
            default:
                listener.onError("Unknown card reader");
        }
    }

    //region Reconnect
    public void reconnect(CardReader cr) {
        // Unlike connect, this leaves _connectedReader and previousReader as they are. BBPOS
        // re-runs device discovery and lets onSelectBTDevice connect previousReader, while PAX
        // sends a fresh INIT to the given reader.
        _status = Status.CONNECTING;
        switch (cr.type) {
            case Stripe:
                _reconnectStripeReader(cr);
                break;
            case BBPOS:
                isReconnect = true;
                discoverBBPOSReader();
                break;
            case PAX:
                _connectPAXReader(cr);
                break;
            default:
                listener.onError("Unknown card reader");
        }
    }
    //endregion Reconnect

    public void disconnect() {
        // With no reader, only the sales listener hears about it, and the text goes out with error
        // false and show true. The connection listener gets nothing.
        if (_connectedReader == null) {
            if (salesListener != null) {
                salesListener.onStatusChange("Reader error", false, true);
            }
            return;
        }
        switch (_connectedReader.type) {
            case Stripe:
                _disconnectStripe();
                break;
            case BBPOS:
                _disconnectBBPOS();
                break;
            // PAX has no disconnect call to the device. Dropping the reader and reporting
            // NOT_CONNECTED is the whole disconnect, and the shared PosLink stays as it was.
            case PAX:
                _connectedReader = null;
                _status = Status.NOT_CONNECTED;
                listener.onStatusChange(_status, null);
                break;
            default:
                _connectedReader = null;
                listener.onError("Unknown card reader");
        }
    }

    public void cancelDiscovery() {
        // Only Stripe discovery can be cancelled here. A PAX scan ends on its timer, and the BBPOS
        // search is left running.
        if (_event.getPlatform().equals(Event.SalesAccount.Stripe)) {
            _cancelable();
        }
    }

    /**
     * Dispatches on the connected reader's type. There is no default branch, so any other type
     * silently starts nothing.
     */
    public void startTransaction(POSOrder order) {
        if (_connectedReader == null) {
            if (salesListener != null) {
                salesListener.onStatusChange("Reader error", false, true);
            }
            return;
        }
        switch (_connectedReader.type) {
            case Stripe:
                _startStripePayment(order);
                break;
            case BBPOS:
                _startBBPOSTransaction(order);
                break;
            case PAX:
                _startPAXTransaction(order);
                break;
        }
    }

    /**
     * Stripe collects the stored _paymentIntent again instead of retrieving it by id, while BBPOS
     * and PAX start a whole new sale from the order.
     */
    public void retryTransaction(POSOrder order) {
        if (_connectedReader == null) {
            if (salesListener != null) {
                salesListener.onStatusChange("Reader error", false, true);
            }
            return;
        }
        switch (_connectedReader.type) {
            case Stripe:
                _collectPaymentIntent(_paymentIntent);
                break;
            case BBPOS:
                _startBBPOSTransaction(order);
                break;
            case PAX:
                _startPAXTransaction(order);
                break;
        }
    }

    /**
     * With no reader, the caller is told the sale was canceled and no server update is made.
     * Otherwise each reader type handles the cancel and the server update itself.
     */
    public void cancelTransaction(String orderId) {
        if (_connectedReader == null) {
            if (salesListener != null) {
                salesListener.onCanceled();
            }
            return;
        }
        switch (_connectedReader.type) {
            case Stripe:
                _cancelPaymentIntent();
                break;
            case BBPOS:
                _cancelBBPOSTransaction(orderId);
                break;
            case PAX:
                _cancelPAXTransaction(orderId);
                break;
        }
    }

    // ---------- Class Functions

    public void clearCachedCredentials() {
        // Drops Stripe's cached connection token so the next connection fetches a new one through
        // TokenProvider. Both disconnect outcomes call it.
        if (Terminal.isInitialized()) {
            Terminal.getInstance().clearCachedCredentials();
        }
    }

    @Override
    public void onFinishInstallingUpdate(@Nullable ReaderSoftwareUpdate readerSoftwareUpdate, @Nullable TerminalException e) {
        // Runs on the UI thread. The success text uses the update's version, and a non-null
        // exception replaces it with the failure message and title. The progress dialog is
        // dismissed only while the activity is not finishing.
        Activity activity = Application.getActivity();
        activity.runOnUiThread(() -> {
            String message = String.format("The card reader has successfully updated to %s firmware.", readerSoftwareUpdate.getVersion());

            String title = "Update Successful";
            if (e != null) {
                message = e.getLocalizedMessage();
                title = "Update Failed";
            }

            if (!activity.isFinishing()) {
                if (dialog != null)
                    dialog.dismiss();
            }
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Application.getActivity(),
                    R.style.MaterialDialogStyle);
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {

                    })
                    .show();
        });
    }

    @Override
    public void onReportAvailableUpdate(@NonNull ReaderSoftwareUpdate readerSoftwareUpdate) {
        // Asks before installing. Install starts the update and opens the progress dialog, and Not
        // Now leaves the update pending. Turning off cancel forces one of the two choices.
        Application.getActivity().runOnUiThread(() -> {
            if (!Application.getActivity().isFinishing()) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Application.getActivity(), R.style.MaterialDialogStyle);
                builder.setTitle("Update Card Reader?").setMessage("The card reader has a firmware update available.")
                        .setPositiveButton("Install", (dialogInterface, i) -> {
                            Terminal.getInstance().installAvailableUpdate();
                            showDialog(readerSoftwareUpdate);
                        })
                        .setNegativeButton("Not Now", (dialogInterface, i) -> {
                            // Do Nothing
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });
    }

    @Override
    public void onReportReaderSoftwareUpdateProgress(float progress) {
        // Stripe reports progress as a fraction, so it is scaled to a percent and truncated: 0.427
        // becomes 42.7 and then bar value 42.
        final float percent = progress * 100;

        LinearProgressIndicator indicator = dialog.findViewById(R.id.lpi);
        if (indicator != null) {
            indicator.setProgressCompat((int) percent, true);
        }
    }

    @Override
    public void onRequestReaderDisplayMessage(@NonNull ReaderDisplayMessage readerDisplayMessage) {
        // Forwards the reader's prompt as visible, non-error status text, using the enum's own
        // string.
        salesListener.onStatusChange(readerDisplayMessage.toString(), false, true);
    }

    @Override
    public void onRequestReaderInput(@NonNull ReaderInputOptions readerInputOptions) {
        salesListener.onStatusChange(readerInputOptions.toString(), false, true);
    }

    @Override
    public void onStartInstallingUpdate(@NonNull ReaderSoftwareUpdate readerSoftwareUpdate, @NonNull Cancelable cancelable) {
        // showDialog only builds a dialog while none exists, so starting an install after tapping
        // Install does not stack a second progress dialog.
        this.showDialog(readerSoftwareUpdate);
    }

    /**
     * Chipper 2X readers are refused unless the current event allows pairing. The refusal shows a
     * dialog on the UI thread and sends onError(null), so the listener gets a failure with no
     * message.
     */
    private void _connectStripeReader(final CardReader cr) {
        final Event event = _event.getEvent();
        //region Remove BBPOS Support
        if (cr.stripeReader.getDeviceType().equals(DeviceType.CHIPPER_2X) && !event.isReaderPairable()) {
            Application.getActivity().runOnUiThread(() -> new MaterialAlertDialogBuilder(Application.getActivity(),
                    R.style.MaterialDialogStyle)
                    .setTitle(R.string.stripe_invalid_reader)
                    .setMessage("Support for the BBPOS Chipper 2X BT has been discontinued. If you have any questions, please contact Acme support at (555) 010-0100 or support@acme.example.")
                    .setPositiveButton("OK", null).show());
            listener.onError(null);
            return;
        }
        //endregion Remove BBPOS Support

        ExecutorService executor = Executors.newCachedThreadPool();
        // Runs on a pool thread because getLocation().get() blocks; the first location's id is
        // used for Bluetooth and USB. A failed lookup goes to onError.
        executor.execute(() -> {
            try {
                String locationId = _provider.getLocation().get().get(0).id;

                // Each connection type uses its own configuration class. The success callbacks
                // store the SDK's returned Reader in place of the discovered one before recording
                // the reader as current and previous. Types other than BT, TCP and USB start no
                // connection and produce no callback.
                if (cr.connectionType.equals(CardReader.ConnectionType.BT)) {
                    Terminal.getInstance().connectReader(cr.stripeReader, new ConnectionConfiguration.BluetoothConnectionConfiguration(locationId, true, CardReaderUtil.this),
                            new ReaderCallback() {
                                @Override
                                public void onSuccess(@NonNull Reader reader) {
                                    cr.stripeReader = reader;
                                    previousReader = cr;
                                    _connectedReader = cr;
                                    _status = Status.CONNECTED;
                                    //region Remove Bbpos Support
                                    if (reader.getDeviceType().equals(DeviceType.CHIPPER_2X)) {
                                        FirebaseUtil.logCardReader(Application.getInstance().getUser_2().instance, event.isReaderPairable() ? 1 : 0,
                                                event.salesAccountId, reader.getSerialNumber(),
                                                reader.getDeviceType().toString(), Application.getInstance().getUser_2().username);
                                    }
                                    //endregion Remove Bbpos Support
                                    listener.onStatusChange(_status, _connectedReader);
                                }

                                @Override
                                public void onFailure(@NonNull TerminalException e) {
                                    listener.onError(e.getLocalizedMessage());
                                    // Failure reports first and then resets the status.
                                    // _connectedReader keeps the reader that connect assigned.
                                    _status = Status.NOT_CONNECTED;
                                }
                            });
                } else if (cr.connectionType.equals(CardReader.ConnectionType.TCP)) {
                    Terminal.getInstance().connectReader(cr.stripeReader, new ConnectionConfiguration.InternetConnectionConfiguration(null, true),
                            new ReaderCallback() {
                                @Override
                                public void onSuccess(@NonNull Reader reader) {
                                    cr.stripeReader = reader;
                                    previousReader = cr;
                                    _connectedReader = cr;
                                    _status = Status.CONNECTED;
                                    listener.onStatusChange(_status, _connectedReader);
                                }

                                @Override
                                public void onFailure(@NonNull TerminalException e) {
                                    listener.onError(e.getLocalizedMessage());
                                    _status = Status.NOT_CONNECTED;
                                }
                            });
                } else if (cr.connectionType == CardReader.ConnectionType.USB) {
                    Terminal.getInstance().connectReader(cr.stripeReader, new ConnectionConfiguration.UsbConnectionConfiguration(locationId, CardReaderUtil.this),
                            new ReaderCallback() {
                                @Override
                                public void onSuccess(@NonNull Reader reader) {
                                    cr.stripeReader = reader;
                                    previousReader = cr;
                                    _connectedReader = cr;
                                    _status = Status.CONNECTED;
                                    listener.onStatusChange(_status, _connectedReader);
                                }

                                @Override
                                public void onFailure(@NonNull TerminalException e) {
                                    listener.onError(e.getLocalizedMessage());
                                    _status = Status.NOT_CONNECTED;
                                }
                            });
                }
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
                listener.onError(e.getMessage());
            }
        });
    }

    //region Reader Reconnect
    private void _reconnectStripeReader(CardReader cr) {
        // Only non-USB readers are rediscovered, and only with a location permission. Every
        // discovery update calls _connectStripeReader on previousReader whatever the list holds,
        // so repeated updates can start repeated connection attempts.
        Activity activity = Application.getActivity();
        if (activity != null) {
            if (cr.connectionType != CardReader.ConnectionType.USB) {
                DiscoveryConfiguration config = new DiscoveryConfiguration.BluetoothDiscoveryConfiguration(0,
                        false);

                if (ActivityCompat.checkSelfPermission(Application.getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(Application.getActivity(),
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    _cancelable = Terminal.getInstance().discoverReaders(config, readers -> _connectStripeReader(previousReader), new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.d("Stripe", "Finished discovering readers");
                        }

                        @Override
                        public void onFailure(@NonNull TerminalException e) {
                            e.printStackTrace();
                            listener.onError(e.getLocalizedMessage());
                        }
                    });
                }
            }
        }
    }
    //endregion Reader Reconnect

    //region Connect Reader
    public void discoverStripeWifiReader() {
        // Raises the flag, then cancels the current discovery. The Bluetooth discovery's
        // completion callback, whether success or failure, sees the flag and starts internet
        // discovery. This needs a discovery already running so that _cancelable is set.
        discoverWiFi = true;
        _cancelable.cancel(new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(@NonNull TerminalException e) {
            }
        });
    }

    private void _startStripeWiFiDiscovery() {
        // Clearing the flag first means a later Bluetooth completion does not restart internet
        // discovery. The first location's id configures the search, and each update becomes TCP
        // readers with empty address and port.
        discoverWiFi = false;
        try {
            String locationId = _provider.getLocation().get().get(0).id;
            Activity activity = Application.getActivity();
            if (activity != null) {
                DiscoveryConfiguration.InternetDiscoveryConfiguration config = new DiscoveryConfiguration.InternetDiscoveryConfiguration(30, locationId,
                        false, new DiscoveryFilter() {
                });
                if (ActivityCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(activity,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    _cancelable = Terminal.getInstance().discoverReaders(config, readers -> {
                        List<CardReader> cardReaders = new ArrayList<>();
                        for (Reader reader : readers) {
                            CardReader cr = new CardReader(Event.SalesAccount.Stripe,
                                    CardReader.ReaderType.Stripe, reader.getDeviceType().name(), "", "",
                                    reader.getSerialNumber(), CardReader.ConnectionType.TCP, reader, 0);
                            // Duplicates are removed with CardReader equality, so the list holds
                            // each reader once per update even when the SDK repeats it.
                            if (!cardReaders.contains(cr)) {
                                cardReaders.add(cr);
                            }
                        }
                        listener.onDiscovery(cardReaders);
                    }, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.d("Stripe", "Finished discovering readers");
                        }

                        @Override
                        public void onFailure(@NonNull TerminalException e) {
                            // An internet discovery failure falls back to Bluetooth discovery,
                            // which chains back to WiFi only if the flag is raised again.
                            e.printStackTrace();
                            _discoverStripeBTReader();
                        }
                    });
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }
    //endregion Connect Reader

    //region Start Stripe BT Discovery
    public void _discoverStripeBTReader() {
        discoverBT = false;
        Activity activity = Application.getActivity();

        // With no activity or no location permission, nothing is started and the listener hears
        // nothing. Each discovery update replaces the whole list sent to onDiscovery.
        if (activity != null) {
            DiscoveryConfiguration config = new DiscoveryConfiguration.BluetoothDiscoveryConfiguration(0,
                    false);
            if (ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(activity,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                _cancelable = Terminal.getInstance().discoverReaders(config, readers -> {
                    List<CardReader> cardReaders = new ArrayList<>();
                    for (Reader reader : readers) {
                        CardReader cr = new CardReader(Event.SalesAccount.Stripe,
                                CardReader.ReaderType.Stripe, reader.getDeviceType().name(), "", "",
                                reader.getSerialNumber(), CardReader.ConnectionType.BT, reader, 0);
                        if (!cardReaders.contains(cr)) {
                            cardReaders.add(cr);
                        }
                    }
                    listener.onDiscovery(cardReaders);
                }, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d("Stripe", "Finished discovering readers");
                        if (discoverWiFi) {
                            _startStripeWiFiDiscovery();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull TerminalException e) {
                        e.printStackTrace();
                        if (discoverWiFi) {
                            _startStripeWiFiDiscovery();
                        }
                    }
                });
            }
        }
    }
    //endregion Start Stripe BT Discovery

    //region Disconnect Stripe Reader
    private void _disconnectStripe() {
        // Acts only while Terminal reports CONNECTED. In any other state no callback fires and
        // local state is left unchanged.
        if (Terminal.getInstance().getConnectionStatus().equals(ConnectionStatus.CONNECTED)) {
            Terminal.getInstance().disconnectReader(new Callback() {
                @Override
                public void onSuccess() {
                    _connectedReader = null;
                    _status = Status.NOT_CONNECTED;
                    listener.onStatusChange(_status, null);
                    clearCachedCredentials();
                }

                @Override
                public void onFailure(@NonNull TerminalException e) {
                    // Failure drops the reader and clears credentials just as success does, but
                    // reports through onError and leaves _status at its previous value.
                    _connectedReader = null;
                    listener.onError(e.getErrorMessage());
                    clearCachedCredentials();
                }
            });
        }
    }
    //endregion Disconnect Stripe Reader

    private void _cancelable() {
        // Cancels the last discovery or collect handle if there is one. The outcome is ignored and
        // the handle is not cleared afterwards.
        if (_cancelable == null) {
            return;
        }
        _cancelable.cancel(new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(@NonNull TerminalException e) {

            }
        });
    }

    //region Start Stripe Payment
    private void _startStripePayment(final POSOrder order) {
        // The server has already created the intent, and its id comes from
        // order.orderResult.txn_id. When that id is null, only the Processing status is shown and
        // nothing else follows.
        salesListener.onStatusChange("Processing", false, true);
        String paymentIntentId = order.orderResult.txn_id;
        if (paymentIntentId != null) {
            Terminal.getInstance().retrievePaymentIntent(paymentIntentId, new PaymentIntentCallback() {
                @Override
                public void onSuccess(@NonNull PaymentIntent paymentIntent) {
                    _paymentIntent = paymentIntent;
                    _collectPaymentIntent(paymentIntent);
                }

                @Override
                public void onFailure(@NonNull TerminalException e) {
                    e.printStackTrace();
                    // A missing intent, matched case-insensitively on the message, reloads all
                    // events, reinstalls the current one by id and then disconnects or clears
                    // credentials. This makes the next connection get fresh credentials; the
                    // message is then sent with error and show both false.
                    if (e.getErrorMessage().toLowerCase().contains("no such payment_intent")) {
                        try {
                            List<Event> events = EventProvider.getInstance().getAll().get();
                            for (Event ev : events) {
                                if (ev.id == EventProvider.getInstance().getId()) {
                                    EventProvider.getInstance().setEvent(ev);
                                    if (Terminal.getInstance().getConnectionStatus().equals(ConnectionStatus.CONNECTED)) {
                                        _disconnectStripe();
                                    } else {
                                        Terminal.getInstance().clearCachedCredentials();
                                    }
                                    break;
                                }
                            }
                            salesListener.onStatusChange(e.getErrorMessage(), false, false);
                        } catch (ExecutionException | InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        salesListener.onStatusChange(e.getErrorMessage(), false, false);
                    }
                }
            });
        }
    }

    /**
     * The amount string is in major units and is moved two places to minor units: "12.50" becomes
     * 1250. An empty amount creates nothing and triggers no callback.
     */
    private void _createPaymentIntent(POSOrder order) {
        if (!order.amount_to_charge_formatted.isEmpty()) {
            BigDecimal amount = new BigDecimal(order.amount_to_charge_formatted);
            amount = amount.movePointRight(2);
            Map<String, String> metaData = new HashMap<>();
            metaData.put("venue_name", order.venue_name);
            metaData.put("event_name", order.event_name);
            metaData.put("organization", order.eventData.organization);
            metaData.put("platform", order.platform);
            metaData.put("client_id", Application.getInstance().getUser_2().instanceId);
            metaData.put("pos_app_os", "Android " + android.os.Build.VERSION.SDK_INT);
            metaData.put("pos_app_version", "Acme Gate v4.9.0");
            metaData.put("order_source", "pos");
            metaData.put("pos_app_user", Application.getInstance().getUser_2().username);
            metaData.put("pos_app_device", Build.MANUFACTURER + " " + Build.MODEL);

            PaymentIntentParameters.Builder builder = new PaymentIntentParameters.Builder();

            builder.setAmount(amount.intValue());
            builder.setCurrency("usd");
            builder.setDescription(order.orderDesc);
            builder.setMetadata(metaData);

            // The fee is compared as a decimal but passed with Long.parseLong, so a positive fee
            // must be an integer string in minor units.
            if (Double.parseDouble(order.application_fee) > 0) {
                builder.setApplicationFeeAmount(Long.parseLong(order.application_fee));
            }

            PaymentIntentParameters params = builder.build();

            Terminal.getInstance().createPaymentIntent(params, new PaymentIntentCallback() {
                @Override
                public void onSuccess(@NonNull PaymentIntent paymentIntent) {
                    _paymentIntent = paymentIntent;
                    _collectPaymentIntent(_paymentIntent);
                }

                @Override
                public void onFailure(@NonNull TerminalException e) {
                    e.printStackTrace();
                    salesListener.onStatusChange("Error: Payment Intent ", true, true);
                }
            });
        }
    }
    //endregion Start Stripe Payment

    //region Collect Stripe Payment
    private void _collectPaymentIntent(@NonNull PaymentIntent paymentIntent) {
        // The configuration allows the collected payment method to update the intent. A successful
        // collect moves straight to confirmation.
        CollectPaymentIntentConfiguration config = new CollectPaymentIntentConfiguration.Builder()
                .updatePaymentIntent(true)
                .build();

        _cancelable = Terminal.getInstance().collectPaymentMethod(paymentIntent, new PaymentIntentCallback() {
            @Override
            public void onSuccess(@NonNull PaymentIntent paymentIntent) {
                salesListener.onStatusChange("Processing payment", false, true);
                _processPaymentIntent(paymentIntent);
            }

            @Override
            public void onFailure(@NonNull TerminalException e) {
                // A failure caused by the operator's own cancel is hidden from the UI but still
                // logged with the static orderId.
                if (!_isCanceling) {
                    salesListener.onStatusChange(e.getLocalizedMessage(), true, true);
                }
                FirebaseUtil.logPosError("stripe", e.getErrorCode().toString(), e.getLocalizedMessage(), orderId);
            }
        }, config);
    }
    //endregion Collect Stripe Payment

    //region Process Stripe Payment
    private void _processPaymentIntent(@NonNull PaymentIntent paymentIntent) {
        // Confirmation branches on the returned status. REQUIRES_CAPTURE or SUCCEEDED counts as
        // approved. REQUIRES_CONFIRMATION confirms again, REQUIRES_PAYMENT_METHOD collects again,
        // and any other status is shown as an error.
        Terminal.getInstance().confirmPaymentIntent(paymentIntent, new PaymentIntentCallback() {
            @Override
            public void onSuccess(@NonNull PaymentIntent confirmedPaymentIntent) {
                if ((confirmedPaymentIntent.getStatus().equals(PaymentIntentStatus.REQUIRES_CAPTURE) ||
                        confirmedPaymentIntent.getStatus().equals(PaymentIntentStatus.SUCCEEDED))) {
                    salesListener.onStatusChange("Charge Approved", false, false);
                    _processCardDetails(confirmedPaymentIntent);
                } else if (confirmedPaymentIntent.getStatus().equals(PaymentIntentStatus.REQUIRES_CONFIRMATION)) {
                    _processPaymentIntent(confirmedPaymentIntent);
                } else if (confirmedPaymentIntent.getStatus().equals(PaymentIntentStatus.REQUIRES_PAYMENT_METHOD)) {
                    _collectPaymentIntent(confirmedPaymentIntent);
                } else {
                    salesListener.onStatusChange("Payment intent error", true, true);
                }
            }

            @Override
            public void onFailure(@NonNull TerminalException e) {
                // Failures carrying an intent get the same recovery by status. Card declines are
                // turned into readable text. A REQUIRES_PAYMENT_METHOD failure with any other API
                // code sends no status, and every failure is logged.
                String message = e.getLocalizedMessage();
                if (e.getPaymentIntent() != null) {
                    if (e.getPaymentIntent().getStatus().equals(PaymentIntentStatus.REQUIRES_CONFIRMATION)) {
                        _processPaymentIntent(e.getPaymentIntent());
                    } else if (e.getPaymentIntent().getStatus().equals(PaymentIntentStatus.REQUIRES_PAYMENT_METHOD)) {
                        if (e.getApiError().getCode().equals("card_declined")) {
                            message = handleDeclineCode(e.getApiError().getDeclineCode());
                            salesListener.onStatusChange(message, true, true);
                        }
                    } else {
                        salesListener.onStatusChange(message, true, true);
                    }
                } else {
                    salesListener.onStatusChange(message, true, true);
                }
                FirebaseUtil.logPosError("stripe", e.getErrorCode().toString(), e.getLocalizedMessage(), orderId);
            }
        });
    }

    private void _processCardDetails(PaymentIntent confirmedPaymentIntent) {
        // Takes the first charge. The card text is the brand and last four digits behind twelve
        // X's, uppercased: "visa" and "4242" become "VISA XXXXXXXXXXXX4242". Chip, AID and TC are
        // filled only when receipt details carry a preferred application name.
        Charge charge = confirmedPaymentIntent.getCharges().get(0);
        PaymentMethodDetails pmd = charge.getPaymentMethodDetails();
        POSOrder.CardDetails cd = new POSOrder.CardDetails();
        if (pmd != null) {
            String cardName;
            String cardNumber;
            CardPresentDetails cpd = pmd.getCardPresentDetails();
            if (cpd != null) {
                cardName = cpd.getBrand();
                cardNumber = cpd.getLast4();
                Log.d("processPayment", cardName + " XXXX" + cardNumber);
                cd.card = (cardName + " XXXXXXXXXXXX" + cardNumber).toUpperCase();
                ReceiptDetails rd = cpd.getReceiptDetails();
                if (rd != null && rd.getApplicationPreferredName() != null) {
                    Log.d("processPayment", rd.getApplicationPreferredName());
                    cd.chip = rd.getApplicationPreferredName();
                    cd.aid = rd.getDedicatedFileName();
                    cd.tc = rd.getApplicationCryptogram();
                }
            }
        }
        cd.terminal = Terminal.getInstance().getConnectedReader().getSerialNumber();
        salesListener.onComplete(cd);
    }
    //endregion Process Stripe Payment

    //region Cancel Stripe Payment
    private void _cancelPaymentIntent() {
        // The flag goes up before anything else, so the collect failure caused by the cancel stays
        // off screen. The server is marked canceled with a blocking call, and a failure there is
        // only logged. If cancelling the collect fails, it is logged and onCanceled is not called.
        _isCanceling = true;
        try {
            _provider.updateTransaction(orderId, "?status=canceled").get();
        } catch (ExecutionException | InterruptedException e) {
            Log.e("CardReaderUtil", "Failed to update transaction", e);
            FirebaseUtil.logPosError("stripe", "0", "Failed to update API endpoint", orderId);
        }

        if (_paymentIntent != null) {
            _cancelable.cancel(new Callback() {
                @Override
                public void onSuccess() {
                    // After the collect is cancelled, the intent itself is cancelled. Both
                    // outcomes lower the flag and report onCanceled, and only success clears
                    // _paymentIntent.
                    Terminal.getInstance().cancelPaymentIntent(_paymentIntent, new PaymentIntentCallback() {
                        @Override
                        public void onSuccess(@NonNull PaymentIntent paymentIntent) {
                            _paymentIntent = null;
                            _isCanceling = false;
                            salesListener.onCanceled();
                        }

                        @Override
                        public void onFailure(@NonNull TerminalException e) {
                            e.printStackTrace();
                            _isCanceling = false;
                            salesListener.onCanceled();
                            FirebaseUtil.logPosError("stripe", e.getErrorCode().toString(), e.getLocalizedMessage(), orderId);
                        }
                    });
                }

                @Override
                public void onFailure(@NonNull TerminalException e) {
                    FirebaseUtil.logPosError("stripe", e.getErrorCode().toString(), e.getLocalizedMessage(), orderId);
                }
            });
        } else {
            _isCanceling = false;
            salesListener.onCanceled();
        }
    }
    //endregion Cancel Stripe Payment

    //region Decline Codes
    private String handleDeclineCode(String declineCode) {
        // Maps the issuer's decline code to operator text. Unknown codes keep the code itself with
        // underscores turned into spaces and uppercased: "do_not_honor" becomes "...unknown
        // reason. DO NOT HONOR".
        switch (declineCode) {
            case "approve_with_id":
                return "The payment cannot be authorized.";
            case "authentication_required":
                return "The card was declined as the transaction requires authentication.";
            case "card_not_supported":
                return "The card does not support this type of purchase.";
            case "card_velocity_exceeded":
                return "The customer has exceeded the balance or credit limit available on their card.";
            case "currency_not_supported":
                return "The card does not support the specified currency.";
            case "duplicate_transaction":
                return "A transaction with identical amount and credit card information was submitted very recently.";
            case "expired_card":
                return "The card has expired.";
            case "fraudulent":
                return "The payment has been declined as Stripe suspects it is fraudulent.";
            case "incorrect_number":
            case "invalid_number":
                return "The card number is incorrect.";
            case "incorrect_cvc":
            case "invalid_cvc":
                return "The CVC number is incorrect.";
            case "incorrect_pin":
            case "invalid_pin":
                return "The PIN entered is incorrect. This decline code only applies to payments made with a card reader.";
            case "incorrect_zip":
                return "The ZIP/postal code is incorrect.";
            case "insufficient_funds":
                return "The card has insufficient funds to complete the purchase.";
            case "invalid_account":
            case "new_account_information_available":
                return "The card, or account the card is connected to, is invalid.";
            case "invalid_amount":
                return "The payment amount is invalid, or exceeds the amount that is allowed.";
            case "invalid_expiry_month":
            case "invalid_expiry_year":
                return "The expiration date is invalid.";
            case "issuer_not_available":
                return "The card issuer could not be reached, so the payment could not be authorized.";
            case "lost_card":
                return "The payment has been declined because the card is reported lost.";
            case "merchant_blacklist":
                return "The payment has been declined because it matches a value on the Stripe user’s block list.";
            case "not_permitted":
                return "The payment is not permitted.";
            case "offline_pin_required":
            case "online_or_offline_pin_required":
                return "The card has been declined as it requires a PIN.";
            case "pickup_card":
            case "restricted_card":
                return "The card cannot be used to make this payment (it is possible it has been reported lost or stolen).";
            case "pin_try_exceeded":
                return "The allowable number of PIN tries has been exceeded.";
            case "processing_error":
                return "An error occurred while processing the card.";
            case "stolen_card":
                return "The payment has been declined because the card is reported stolen.";
            case "testmode_decline":
                return "A Stripe test card number was used.";
            case "withdrawal_count_limit_exceeded":
                return "The customer has exceeded the balance or credit limit available on their card.";
            default:
                return "The card has been declined for an unknown reason. " + declineCode.replace("_", " ").toUpperCase();
        }
    }
    //endregion Decline Codes

    private void showDialog(ReaderSoftwareUpdate update) {
        // The null check runs before the UI post, and the dialog is assigned inside it. The dialog
        // uses the dialog_progress layout, shows its text view, and turns the SDK's duration enum
        // into readable text.
        if (dialog == null) {
            Application.getActivity().runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(Application.getActivity());
                builder.setView(LayoutInflater.from(Application.getActivity()).inflate(R.layout.dialog_progress, null));
                dialog = builder.setTitle("Updating Card Reader")
                        .setCancelable(false).show();
                TextView tv = dialog.findViewById(R.id.tv);
                tv.setVisibility(View.VISIBLE);
                String time = "";
                ReaderSoftwareUpdate.UpdateDurationEstimate r = update.getDurationEstimate();
                switch (r) {
                    case FIVE_TO_FIFTEEN_MINUTES:
                        time = "5-15 minutes";
                        break;
                    case LESS_THAN_ONE_MINUTE:
                        time = "Less than one minute";
                        break;
                    case ONE_TO_TWO_MINUTES:
                        time = "1-2 minutes";
                        break;
                    case TWO_TO_FIVE_MINUTES:
                        time = "2-5 minutes";
                        break;
                    default:
                        time = "Uknown";
                }
                if (tv != null)
                    tv.setText(String.format("Estimated time to completion: %s", time));
            });
        }
    }

    // ---------- Interfaces
    @Override
    public void onSelectBTDevice(ArrayList<Object> list) {
        // The core SDK delivers its device list here. While reconnecting, the list is ignored and
        // previousReader's stored index is selected. Otherwise each device becomes a BBPOS reader
        // whose index is its list position, which selectBTDevice later uses.
        if (isReconnect) {
            _connectBBPOSReader(previousReader);
        } else {
            bbposReader = new ArrayList<>();
            for (Object o : list) {
                BluetoothDevice bluetoothDevice = (BluetoothDevice) o;
                // The index comes from indexOf, which returns the first equal element, so each
                // device's index matches the position the SDK will select.
                CardReader cr = new CardReader(_event.getPlatform(), CardReader.ReaderType.BBPOS,
                        "Bluefin BBPOS", bluetoothDevice.getAddress(), "", bluetoothDevice.getName(), CardReader.ConnectionType.BT, null, list.indexOf(o));
                if (!bbposReader.contains(cr)) {
                    bbposReader.add(cr);
                }
            }
            List<CardReader> cardReader = new ArrayList<>();
            cardReader.addAll(bbposReader);
            cardReader.addAll(paxReader);
            listener.onDiscovery(cardReader);
        }
    }

    @Override
    public void onDeviceConnected(DeviceEnum deviceEnum, HashMap<String, String> hashMap) {
        // Stores the SDK's device info map on the reader that connect or reconnect selected. This
        // requires _connectedReader to be set when the connection completes.
        _connectedReader.bbposReader = hashMap;
        _status = Status.CONNECTED;
        isReconnect = false;
        listener.onStatusChange(_status, _connectedReader);
    }

    @Override
    public void onDeviceError(CoreDeviceError coreDeviceError, String s) {
        // While a sales listener is set, the error enum is shown as visible error status.
        // Otherwise the SDK's message goes to the connection listener.
        if (salesListener != null) {
            salesListener.onStatusChange(coreDeviceError.toString(), true, true);
        } else {
            listener.onError(s);
        }
    }

    @Override
    public void onDeviceDisconnected(DeviceEnum deviceEnum) {
        // Clears the reader and releases SDK resources, so getStatus reads NOT_CONNECTED and the
        // next discovery starts a fresh device search.
        _connectedReader = null;
        _status = Status.NOT_CONNECTED;
        listener.onStatusChange(_status, null);
        _bbpos.releaseResources();
    }

    @Override
    public void onError(CoreError coreError, String s) {
        listener.onError(s);
    }

    @Override
    public void onMessage(CoreMessage coreMessage) {
        Log.d("BBPOS", coreMessage.toString());
        // SCAN_STOPPED resets the status and releases SDK resources with no UI message. Other
        // messages reach the UI only when a sales listener exists: card prompts and authorising
        // messages are collapsed into two texts, and the rest are shown as errors with the enum
        // name.
        if (coreMessage.equals(CoreMessage.SCAN_STOPPED)) {
            _status = Status.NOT_CONNECTED;
            _bbpos.releaseResources();
        } else if (salesListener != null) {
            switch (coreMessage) {
                case SWIPE_OR_INSERT_OR_KEYED_CARD:
                case SWIPE_OR_INSERT_OR_TAP_OR_KEYED_CARD:
                case KEYED_CARD:
                case INSERT_OR_SWIPE_OR_TAP_CARD:
                case SWIPE_AGAIN_PLEASE:
                case SWIPE_OR_KEYED_CARD:
                case PRESENT_CARD:
                    salesListener.onStatusChange("Swipe/Insert/Tap", false, true);
                    break;
                case AUTHORISING:
                case GOING_ONLINE:
                    salesListener.onStatusChange("Processing Payment", false, true);
                    break;
                default:
                    salesListener.onStatusChange(coreMessage.toString(), true, true);
                    break;
            }
        }
    }

    /**
     * This and the following core SDK and Stripe callbacks have empty bodies, so those events are
     * ignored. Adding behaviour to any of them changes what the shared state and listeners see.
     */
    @Override
    public void onAutoConfigProgressUpdate(String s) {

    }

    @Override
    public void onBalanceInquiryRetrieved(CoreResponse coreResponse) {

    }

    @Override
    public void onButtonPressed(Button button) {

    }

    @Override
    public void onClosedBatchTransactionsResponse(CoreTransactions coreTransactions) {

    }

    @Override
    public void onClosedBatchesSummaryResponse(CoreClosedBatchesDataResponse coreClosedBatchesDataResponse) {

    }

    @Override
    public void onConnectionStatusChange(ConnectionStatus connectionStatus) {

    }

    @Override
    public void onDeviceInfoReturned(HashMap<String, String> hashMap) {

    }

    @Override
    public void onGiftCardDataReturned(HashMap<String, String> hashMap, CoreSale coreSale) {

    }

    @Override
    public void onLogMessage(String s, com.elvevo.core.common.enums.LogLevel logLevel) {

    }

    @Override
    public void onLoyaltyCardDataRetrieved(CoreLoyaltyCardData coreLoyaltyCardData) {

    }

    @Override
    public void onOfflineSaleRequest(CoreSale coreSale) {

    }

    @Override
    public void onPaymentStatusChange(PaymentStatus paymentStatus) {

    }

    @Override
    public void onRefundResponse(CoreResponse coreResponse) {

    }

    @Override
    public void onReportLowBatteryWarning() {

    }

    @Override
    public void onReportReaderEvent(ReaderEvent readerEvent) {

    }

    @Override
    public void onRequestCVV() {

    }

    @Override
    public void onRequestCashBackSetAmount(CoreSale coreSale) {

    }

    @Override
    public void onRequestCloseBatchResponse(CoreCloseBatchResponse coreCloseBatchResponse) {

    }

    @Override
    public void onRequestDccSelection(CoreDccInquiryResponse coreDccInquiryResponse) {

    }

    @Override
    public void onRequestExpiryDate() {

    }

    @Override
    public void onRequestManualEntry(RequestManualEntryType requestManualEntryType, String s) {

    }

    @Override
    public void onRequestPin(RequestPinType requestPinType) {

    }

    @Override
    public void onRequestSetAmount(CoreSale coreSale) {

    }

    @Override
    public void onRequestSurchargeConfirm(CoreBinLookupResponse coreBinLookupResponse) {

    }

    @Override
    public void onRequestUpdateResponse(CoreResponse coreResponse) {

    }

    @Override
    public void onReversalRetrieved(CoreResponse coreResponse) {

    }

    @Override
    public void onSecureCardResponse(CoreSecureCardResponse coreSecureCardResponse) {

    }

    @Override
    public void onSelectApplication(ArrayList<String> arrayList) {

    }

    @Override
    public void onSelectSerialPort(ArrayList<String> arrayList) {

    }

    @Override
    public void onSettingsRetrieved(CoreSettings coreSettings) {

    }

    @Override
    public void onSignatureRequired(CoreSignature coreSignature) {

    }

    @Override
    public void onTransactionListResponse(CoreTransactions coreTransactions) {

    }

    @Override
    public void onTransactionReportRetrieved(CoreTransactionReports coreTransactionReports) {

    }

    public void onTransactionRetrieved(CoreResponse coreSaleResponse) {

    }

    public void onSaleResponse(CoreSaleResponse coreSaleResponse) {
        // Only a response code of "A" counts as approved. The card text is the card type plus the
        // number as returned, the terminal is the connected reader's serial, and aid, tc and chip
        // are filled from the merchant reference, unique reference and response type. Any other
        // code is reported as Declined.
        if (coreSaleResponse.getCode().equals("A")) {
            salesListener.onStatusChange("Charge Approved", false, false);
            POSOrder.CardDetails cd = new POSOrder.CardDetails();
            cd.card = coreSaleResponse.getCardType() + " " + coreSaleResponse.getCardNumber();
            cd.terminal = _connectedReader.serial;
            cd.aid = coreSaleResponse.getSecureCardMerchantRef();
            cd.tc = coreSaleResponse.getUniqueRef();
            cd.chip = coreSaleResponse.getType();
            salesListener.onComplete(cd);
        } else {
            salesListener.onStatusChange("Declined", true, true);
        }
    }

    public void discoverBBPOSReader() {
        Log.d("BBPOS", "Discover BBPOS readers");
        // Starts a Bluetooth device search with the standard EMV type, but only while no device is
        // attached. The results arrive through onSelectBTDevice.
        if (_bbpos.getDevice().equals(DeviceEnum.NODEVICE)) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("emvType", CoreEmvType.STANDARD);
            _bbpos.initDevice(DeviceEnum.BBPOSDEVICE, DeviceConnectionType.BLUETOOTH, params);
        }
    }

    private void _connectBBPOSReader(CardReader cr) {
        Log.d("BBPOS", "Connecting to reader");
        _status = Status.CONNECTING;
        // A negative index falls back to the first device: an index of -1 selects position 0.
        // Completion arrives later through onDeviceConnected or onDeviceError.
        int selected = cr.index > -1 ? cr.index : 0;
        _bbpos.selectBTDevice(selected);
        _connectedReader = cr;
        previousReader = cr;
    }

    private void _disconnectBBPOS() {
        // State is cleared right away instead of waiting for onDeviceDisconnected, and the cached
        // device list is emptied so the next discovery rebuilds it.
        _bbpos.disconnectDevice();
        _connectedReader = null;
        bbposReader.clear();
        _status = Status.NOT_CONNECTED;
        listener.onStatusChange(_status, null);
    }

    private void _startBBPOSTransaction(POSOrder order) {
        // Nothing happens, not even a status, while the core SDK has no device. The amount is sent
        // in major units through a double: "12.50" becomes 12.5.
        if (!AndroidTerminal.getInstance().getDevice().equals(DeviceEnum.NODEVICE)) {
            BigDecimal price = new BigDecimal(order.amount_to_charge_formatted);
            salesListener.onStatusChange("Processing Payment", false, true);

            CoreSale sale = new CoreSale(BigDecimal.valueOf(price.doubleValue()));
            sale.setSignatureCollection(SignatureCollection.MANUAL);
            List<CoreCustomField> fields = new ArrayList<>();

            // Custom fields carry the Base64 metadata, tax, zip and a POS group tag. The
            // additional fee is added only for Payfactory. Signatures are set to manual
            // collection, and swipe, insert and tap are all allowed.
            fields.add(new CoreCustomField("custom_data", encodedMetadata(order)));
            if (_event.getPlatform().equals(Event.SalesAccount.Payfactory)) {
                fields.add(new CoreCustomField("additional_fee", order.getFee()));
            }
            fields.add(new CoreCustomField("level2_tax", order.getTax()));
            fields.add(new CoreCustomField("level2_zip", order.getZipCode()));
            fields.add(new CoreCustomField("group", "POS"));
            sale.setCustomFields(fields);

            sale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP);
            _bbpos.processSale(sale);
        }
    }

    private void _cancelBBPOSTransaction(String orderId) {
        // The device transaction is cancelled first, then the server is marked canceled with a
        // blocking call. onCanceled follows either way, and a server failure also sends "Error:
        // API Error" with error and show both false.
        _bbpos.cancelTransaction();
        try {
            String updateQuery = "?status=canceled";
            JSONObject cancelResult = _provider.updateTransaction(orderId, updateQuery).get();
            this.salesListener.onCanceled();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            this.salesListener.onStatusChange("Error: API Error", false, false);
            this.salesListener.onCanceled();
        }
    }

    public void discoverPAXReader() {
        // Acts as a toggle. Calling it while a scan runs stops that scan right away, and otherwise
        // it starts a scan that the handler stops after SCAN_PERIOD.
        if (!scanning) {
            // Stops scanning after a pre-defined scan period.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    bluetoothLeScanner.stopScan(scanCallback);
                }
            }, SCAN_PERIOD);
            scanning = true;
            bluetoothLeScanner.startScan(scanCallback);
        } else {
            scanning = false;
            bluetoothLeScanner.stopScan(scanCallback);
        }
    }

    private void _connectPAXReader(CardReader reader) {
        // Runs on a new thread because ProcessTrans blocks. Bluetooth readers are addressed by MAC
        // and TCP readers by IP and port, and the timeout is passed as the string the library
        // expects.
        new Thread(() -> {
            final CommSetting commSetting = new CommSetting();
            if (reader.connectionType.equals(CardReader.ConnectionType.BT)) {
                commSetting.setType("BLUETOOTH");
                commSetting.setMacAddr(reader.ipAddress);
            }
            if (reader.connectionType.equals(CardReader.ConnectionType.TCP)) {
                commSetting.setType("TCP");
                commSetting.setDestIP(reader.ipAddress);
                commSetting.setDestPort(reader.port);
            }
            commSetting.setTimeOut("60000");

            // Each connect builds a new PosLink that replaces the shared one, so transactions and
            // cancels later use the connection of the reader that connected last.
            _posLink = new PosLink(Application.getActivity().getApplicationContext());
            _posLink.appDataFolder = Application.getActivity().getFilesDir().getAbsolutePath();
            _posLink.SetCommSetting(commSetting);

            ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("INIT");
            _posLink.ManageRequest = request;

            // An INIT manage request is the connection test. On OK the reader is renamed with the
            // model and serial the terminal returns, recorded as current and previous, and saved
            // if new. Listener callbacks run on this background thread.
            ProcessTransResult result = _posLink.ProcessTrans();
            if (result.Code.equals(ProcessTransResult.ProcessTransResultCode.OK)) {
                final ManageResponse mgrResp = _posLink.ManageResponse;
                if (mgrResp != null) {
                    reader.name = mgrResp.ModelName + " SN: " + mgrResp.SN;
                }
                _connectedReader = reader;
                previousReader = reader;
                _status = Status.CONNECTED;
                if (!_savedReader.contains(reader)) {
                    _savedReader.add(reader);
                    _saveReader(_savedReader);
                }
                listener.onStatusChange(_status, reader);
            } else {
                _connectedReader = null;
                _status = Status.NOT_CONNECTED;
                listener.onError("Unable to connect");
            }
        }).start();
    }

    /**
     * Replaces the stored list with the whole list serialized as JSON. apply() writes
     * asynchronously.
     */
    private void _saveReader(List<CardReader> cr) {
        String json = new Gson().toJson(cr);
        SharedPreferences.Editor editor = Application.getPreferences().edit();
        if (json != null) {
            editor.putString(KEY_READER, json);
        } else {
            editor.remove(KEY_READER);
        }
        editor.apply();
    }

    private void _startPAXTransaction(POSOrder order) {
        // The status is sent on the calling thread, then the blocking exchange runs on a new
        // thread. An empty amount, or a null response, ends the thread with no further status.
        salesListener.onStatusChange("Processing Payment", false, true);

        new Thread(() -> {
            ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("INIT");
            _posLink.ManageRequest = request;

            if (!order.amount_to_charge_formatted.isEmpty()) {
                BigDecimal amount = new BigDecimal(order.amount_to_charge_formatted);
                // Minor units as a whole-number string: "12.50" becomes "1250".
                amount = amount.movePointRight(2);

                PaymentRequest paymentRequest = new PaymentRequest();
                paymentRequest.Amount = String.valueOf(amount.intValue());
                paymentRequest.TransType = 2;
                paymentRequest.TenderType = 1;
                paymentRequest.ECRRefNum = order.orderId;
                String fee = order.getFee();
                // Bluefin always sends an empty additional fee, while Payfactory sends the order's
                // fee.
                if (_event.getPlatform().equals(Event.SalesAccount.Bluefin)) {
                    fee = "";
                }
                // Echo data is an XML element whose inner tags are entity-escaped. Values such as
                // the event name are inserted as they are, and custom_data carries the same Base64
                // metadata used for BBPOS.
                paymentRequest.ExtData = "<POSEchoData>" +
                        "&lt;transaction_description&gt;" + order.event_name + "&lt;/transaction_description&gt;" +
                        "&lt;additional_fee&gt;" + fee + "&lt;/additional_fee&gt;" +
                        "&lt;level2_zip&gt;" + order.getZipCode() + "&lt;/level2_zip&gt;" +
                        "&lt;level2_tax&gt;" + order.getTax() + "&lt;/level2_tax&gt;" +
                        "&lt;group&gt;POS&lt;/group&gt;" +
                        "&lt;custom_data&gt;" + encodedMetadata(order) + "&lt;/custom_data&gt;" +
                        "</POSEchoData>";
                _posLink.PaymentRequest = paymentRequest;

                ProcessTransResult result = _posLink.ProcessTrans();
                if (result.Code.equals(ProcessTransResult.ProcessTransResultCode.OK)) {
                    PaymentResponse response = _posLink.PaymentResponse;
                    if (response != null) {
                        if (response.ResultCode.equals("000000")) { // Transaction approved
                            POSOrder.CardDetails cd = new POSOrder.CardDetails();
                            cd.card = response.CardType + " XXXXXXXXXXXX" + response.BogusAccountNum;
                            cd.chip = response.PaymentEmvTag.Ac;
                            cd.aid = response.PaymentEmvTag.Aip;
                            cd.tc = response.PaymentEmvTag.Tc;
                            cd.terminal = response.PaymentTransInfo.SN;
                            // An approval also marks the server order complete, using the static
                            // orderId with the card type and the last digits returned. onComplete
                            // is called only if that update succeeds, otherwise
                            // "error_updating_order" is shown.
                            String updateQuery = String.format("?status=%s&transaction_id=%s&card_name=%s&last4=%s",
                                    "complete", orderId, response.CardType, response.BogusAccountNum);
                            try {
                                this._provider.updateTransaction(orderId, updateQuery).get();
                                salesListener.onComplete(cd);
                            } catch (ExecutionException | InterruptedException e) {
                                e.printStackTrace();
                                salesListener.onStatusChange("error_updating_order", false, false);
                            }
                        } else {
                            salesListener.onStatusChange(response.ResultTxt, true, true);
                        }
                    }
                } else {
                    salesListener.onStatusChange("Reader connection error ", true, true);
                }
            }
        }).start();
    }

    private void _cancelPAXTransaction(String orderId) {
        try {
            // The server is marked canceled before the reader is told. A reader-side failure is
            // only logged, so the operator still sees onCanceled.
            JSONObject cancelResult = _provider.updateTransaction(orderId, "?status=canceled").get();
            try {
                // try to cancel the transaction on the card reader
                _posLink.CancelTrans();
            } catch (Exception e) {
                Log.e("CardReaderUtil", "Failed to cancel PAX transaction", e);
                FirebaseUtil.logPosError("pax", "0", e.getLocalizedMessage(), orderId);
            }
            salesListener.onCanceled();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            salesListener.onStatusChange("Error: API Error", false, false);
            salesListener.onCanceled();
        }
    }

    private String encodedMetadata(POSOrder order) {
        // Builds the order metadata as JSON. Purchaser name and email are always empty, and the
        // item count appears under two keys. The JSON is encoded with Base64 NO_WRAP using the
        // platform's default charset so it fits on one line inside reader fields.
        JsonObject metadata = new JsonObject();
        metadata.addProperty("order_id", order.orderId);
        metadata.addProperty("name_purchaser", "");
        metadata.addProperty("email", "");
        metadata.addProperty("venue_name", order.venue_name);
        metadata.addProperty("event_name", order.event_name);
        metadata.addProperty("organization", order.eventData.organization);
        metadata.addProperty("platform", order.platform);
        metadata.addProperty("client_id", Application.getInstance().getUser_2().instanceId);
        metadata.addProperty("ticket_count", order.getItemCount());
        metadata.addProperty("platform_fee", order.getPlatformFee());
        metadata.addProperty("ticket_fee", order.application_fee);
        metadata.addProperty("pos_app_os", "Android " + android.os.Build.VERSION.SDK_INT);
        metadata.addProperty("pos_app_version", "Acme Gate v4.9.0");
        metadata.addProperty("order_source", "pos");
        metadata.addProperty("pos_app_user", Application.getInstance().getUser_2().username);
        metadata.addProperty("pos_app_device", Build.MANUFACTURER + " " + Build.MODEL);
        metadata.addProperty("total_item_count", order.getItemCount());

        String encodedBytes = Base64.encodeToString(metadata.toString().getBytes(), Base64.NO_WRAP);

        return encodedBytes;
    }

    public CompletableFuture<Map<CardReader.ConnectionType, List<CardReader>>> discoverAllStripeReaders() {
        // Runs the three discoveries in the order USB, BT, WIFI, and join waits until all of them
        // settle. The map is keyed by the requested type, so WIFI results sit under WIFI even
        // though those readers carry TCP as their type.
        return CompletableFuture.supplyAsync(() -> {
            CardReader.ConnectionType[] connectionTypes = new CardReader.ConnectionType[]{
                    CardReader.ConnectionType.USB,
                    CardReader.ConnectionType.BT,
                    CardReader.ConnectionType.WIFI
            };

            // discover all readers by type in parallel
            CompletableFuture<?>[] futures = Arrays.stream(connectionTypes)
                    .map(type -> this.discoverStripeReadersByType(type))
                    .toArray(CompletableFuture<?>[]::new);
            CompletableFuture.allOf(futures).join();

            Map<CardReader.ConnectionType, List<CardReader>> result = new HashMap<>(3);
            // futures[i] lines up with connectionTypes[i]. A type whose result cannot be read is
            // logged and left out of the map.
            for (int i = 0; i < 3; i++) {
                try {
                    @SuppressWarnings("unchecked")
                    List<CardReader> readers = (List<CardReader>) futures[i].get();
                    result.put(connectionTypes[i], readers);
                } catch (ExecutionException | InterruptedException e) {
                    Log.e("Stripe", String.format("Failed discovering %s\n%s", connectionTypes[i], e.getMessage()));
                }
            }

            return result;
        });
    }

    public CompletableFuture<List<CardReader>> discoverStripeReadersByType(final CardReader.ConnectionType connectionType) {
        // Settles once with the first discovery update, or fails. Later updates are ignored
        // because a CompletableFuture completes only once.
        final CompletableFuture<List<CardReader>> future = new CompletableFuture<>();

        Cancelable cancelable = _cancelable;
        if (cancelable != null) {
            // cancel an existing discovery if present
            cancelable.cancel(new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(@NonNull TerminalException e) {

                }
            });
        }

        DiscoveryConfiguration config;
        CardReader.ConnectionType type = connectionType;
        // BT and USB use fixed discovery settings. WIFI and TCP both become internet discovery
        // with the first location's id, and their readers are tagged TCP. Any other type fails at
        // once with NotImplementedError.
        switch (type) {
            case BT:
                config = new DiscoveryConfiguration.BluetoothDiscoveryConfiguration(0, false);
                break;
            case USB:
                config = new DiscoveryConfiguration.UsbDiscoveryConfiguration(0, false);
                break;
            case WIFI:
            case TCP:
                type = CardReader.ConnectionType.TCP;
                // get locationId
                try {
                    String locationId = this._provider.getLocation().get().get(0).id;
                    config = new DiscoveryConfiguration.InternetDiscoveryConfiguration(10, locationId, false, new DiscoveryFilter() {
                    });
                } catch (ExecutionException | InterruptedException e) {
                    future.completeExceptionally(e);
                    return future;
                }
                break;
            default:
                future.completeExceptionally(new NotImplementedError());
                return future;
        }
        Context context = Application.getInstance().getContext();
        if (context == null) {
            future.completeExceptionally(new NullPointerException());
            return future;
        }
        int fineLocationRes = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationRes = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Missing location permission fails the future, but discovery is still started below. Its
        // results are then dropped because the future has already settled.
        if (fineLocationRes != PackageManager.PERMISSION_GRANTED && coarseLocationRes != PackageManager.PERMISSION_GRANTED) {
            future.completeExceptionally(new Exception("No permission"));
        }

        final CardReader.ConnectionType t = type;
        _cancelable = Terminal.getInstance().discoverReaders(config, readers -> {
            List<CardReader> result = new ArrayList<>();
            for (Reader r : readers) {
                CardReader reader = new CardReader(
                        Event.SalesAccount.Stripe, CardReader.ReaderType.Stripe, r.getDeviceType().name(),
                        "", "", r.getSerialNumber(), t, r, 0
                );
                if (!result.contains(reader)) {
                    result.add(reader);
                }
            }
            // Builds the de-duplicated list from the first update and settles the future with it.
            // A discovery error settles it exceptionally with the TerminalException.
            future.complete(result);
        }, new Callback() {
            @Override
            public void onSuccess() {
                Log.d("Stripe", "Finished discovering readers");
            }

            @Override
            public void onFailure(@NonNull TerminalException e) {
                Log.e("Stripe", e.getErrorMessage());
                future.completeExceptionally(e);
            }
        });

        return future;
    }

    public CompletableFuture<Boolean> awaitInitialization(final Context context) {
        final CompletableFuture<Boolean> future = new CompletableFuture<>();
        // our method is safe to call even if initialization has already occurred
        if (this._event.getPlatform() != Event.SalesAccount.Stripe) {
            // Only Stripe supports this wait; other platforms fail at once. This method does not
            // initialize Terminal itself, it only waits for initialize to have done so.
            future.completeExceptionally(new NotImplementedError());
            return future;
        }
        if (Terminal.isInitialized()) {
            future.complete(true);
            return future;
        }
        // Polls every 500 ms up to 30000 ms, so at most 60 checks, before completing with false.
        // Nothing notifies the private lock, so the wait acts as a sleep. An interrupt skips that
        // round's increment, so the loop can run longer.
        final Object LOCK = new Object();
        Executors
                .newCachedThreadPool()
                .execute(() -> {
                    synchronized (LOCK) {
                        int timeout = 30 * 1000;
                        int interval = 500;
                        int waited = 0;
                        while (waited < timeout) // timeout after 30 seconds
                        {
                            // verify we haven't completed yet
                            try {
                                LOCK.wait(interval);
                                waited += interval;
                                if (Terminal.isInitialized()) {
                                    future.complete(true);
                                    return;
                                }
                            } catch (InterruptedException e) {
                                Log.d("HT Gate", "Delay for await initialization error - " + e.getMessage());
                            }
                        }
                    }
                    future.complete(false);
                });
        return future;
    }

    /**
     * Connection-side callbacks. This class calls only onDiscovery, onError and onStatusChange;
     * onStatusChange receives null as the reader after a disconnect.
     */
    public interface CardReaderListener {
        void onDiscovery(List<CardReader> cardReader);

        void onError(String errorMessage);

        void onStatusChange(Status status, CardReader reader);

        void onUpdateAvailable();

        void onMessage(String message);

        void onSearch();
    }

    /**
     * Connection state reported by getStatus and passed to onStatusChange.
     */
    public enum Status {
        CONNECTED,
        CONNECTING,
        NOT_CONNECTED
    }

    /**
     * Payment-side callbacks. onStatusChange carries the text, whether it is an error, and whether
     * to show it. onComplete delivers the card details of an approved sale, and onCanceled ends a
     * cancel whether or not the server update succeeded.
     */
    public interface SalesListener {
        void onStatusChange(String status, boolean error, boolean show);

        void onComplete(POSOrder.CardDetails cd);

        void onCanceled();
    }
}

/*
 * Stand-in for com.stripe.stripeterminal.Terminal of Stripe Terminal Android 4.x (the
 * com.stripe:stripeterminal artifact is no longer served; 6.0 differs from the app's calls and
 * needs Stripe's servers and a real reader). Only the members the app calls.
 *
 * It plays Stripe and the readers in reach: discovery finds a Stripe M2 in Bluetooth range or on
 * USB, or the WisePOS E registered at the asked location. Connecting first fetches a connection
 * token from the app's ConnectionTokenProvider (kept until clearCachedCredentials). Payment
 * intents live here, as on the Stripe account: created for the parameters' amount, collected with
 * the test card (Visa ending 4242, presented a second after the reader asks for it) and confirmed.
 * As in Stripe's test mode, an amount ending in 01, 05, 55, 65 or 75 cents is declined. Callbacks
 * come on the SDK's own worker thread, as the real SDK's do.
 */
package com.stripe.stripeterminal;

import android.content.Context;

import com.stripe.stripeterminal.external.callable.Callback;
import com.stripe.stripeterminal.external.callable.Cancelable;
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback;
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider;
import com.stripe.stripeterminal.external.callable.DiscoveryListener;
import com.stripe.stripeterminal.external.callable.MobileReaderListener;
import com.stripe.stripeterminal.external.callable.OfflineListener;
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback;
import com.stripe.stripeterminal.external.callable.ReaderCallback;
import com.stripe.stripeterminal.external.callable.TerminalListener;
import com.stripe.stripeterminal.external.models.ApiError;
import com.stripe.stripeterminal.external.models.CardPresentDetails;
import com.stripe.stripeterminal.external.models.Charge;
import com.stripe.stripeterminal.external.models.CollectPaymentIntentConfiguration;
import com.stripe.stripeterminal.external.models.ConnectionConfiguration;
import com.stripe.stripeterminal.external.models.ConnectionStatus;
import com.stripe.stripeterminal.external.models.ConnectionTokenException;
import com.stripe.stripeterminal.external.models.DeviceType;
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration;
import com.stripe.stripeterminal.external.models.PaymentIntent;
import com.stripe.stripeterminal.external.models.PaymentIntentParameters;
import com.stripe.stripeterminal.external.models.PaymentIntentStatus;
import com.stripe.stripeterminal.external.models.PaymentMethodDetails;
import com.stripe.stripeterminal.external.models.PaymentStatus;
import com.stripe.stripeterminal.external.models.Reader;
import com.stripe.stripeterminal.external.models.ReaderDisplayMessage;
import com.stripe.stripeterminal.external.models.ReaderInputOptions;
import com.stripe.stripeterminal.external.models.ReceiptDetails;
import com.stripe.stripeterminal.external.models.TerminalException;
import com.stripe.stripeterminal.external.models.TerminalException.TerminalErrorCode;
import com.stripe.stripeterminal.log.LogLevel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

public class Terminal {

    private static final String M2_SERIAL = "STRM26138003459";
    private static final String WISEPOS_SERIAL = "WSC513105011295";
    private static final long CUSTOMER_DELAY_MS = 1000;
    private static final long MINIMUM_AMOUNT = 50;

    private static Terminal _instance;

    private final ConnectionTokenProvider _tokenProvider;
    private final TerminalListener _listener;
    private final ScheduledExecutorService _worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "StripeTerminal");
        thread.setDaemon(true);
        return thread;
    });
    private final SecureRandom _random = new SecureRandom();
    private final Map<String, PaymentIntent> _intents = new ConcurrentHashMap<>();
    private volatile ConnectionStatus _connectionStatus = ConnectionStatus.NOT_CONNECTED;
    private volatile Reader _connectedReader;
    private volatile String _token;
    // Only touched on the worker thread.
    private MobileReaderListener _readerListener;
    private Operation _discovery;

    private Terminal(ConnectionTokenProvider tokenProvider, TerminalListener listener) {
        _tokenProvider = tokenProvider;
        _listener = listener;
    }

    public static void init(Context context, LogLevel logLevel, ConnectionTokenProvider tokenProvider, TerminalListener listener, OfflineListener offlineListener) throws TerminalException {
        if (_instance != null) {
            throw new TerminalException(TerminalErrorCode.UNEXPECTED_SDK_ERROR, "Terminal has already been initialized.");
        }
        _instance = new Terminal(tokenProvider, listener);
    }

    public static boolean isInitialized() {
        return _instance != null;
    }

    public static Terminal getInstance() {
        if (_instance == null) {
            throw new IllegalStateException("Terminal.init must be called before Terminal.getInstance.");
        }
        return _instance;
    }

    public ConnectionStatus getConnectionStatus() {
        return _connectionStatus;
    }

    public Reader getConnectedReader() {
        return _connectedReader;
    }

    /** The next connection fetches a new token. */
    public void clearCachedCredentials() {
        _token = null;
    }

    /** The readers run current software, so there is never an update to install. */
    public void installAvailableUpdate() {
    }

    public Cancelable discoverReaders(DiscoveryConfiguration config, DiscoveryListener listener, Callback callback) {
        Operation discovery = new Operation(callback::onSuccess, callback::onFailure);
        _worker.execute(() -> {
            if (_discovery != null && !_discovery._done) {
                discovery._done = true;
                callback.onFailure(new TerminalException(TerminalErrorCode.UNEXPECTED_OPERATION, "Another discoverReaders is in progress."));
                return;
            }
            // An Internet discovery is one look-up of the readers registered at the location.
            if (config instanceof DiscoveryConfiguration.InternetDiscoveryConfiguration) {
                String location = ((DiscoveryConfiguration.InternetDiscoveryConfiguration) config).getLocation();
                discovery._done = true;
                if (location == null || location.isEmpty()) {
                    callback.onFailure(new TerminalException(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, "A location is required to discover Internet readers."));
                    return;
                }
                listener.onUpdateDiscoveredReaders(Collections.singletonList(new Reader(DeviceType.WISEPOS_E, WISEPOS_SERIAL)));
                callback.onSuccess();
                return;
            }
            // Bluetooth and USB discovery go on until canceled, connected or timed out.
            _discovery = discovery;
            listener.onUpdateDiscoveredReaders(Collections.singletonList(new Reader(DeviceType.STRIPE_M2, M2_SERIAL)));
            if (config.getTimeout() > 0) {
                _worker.schedule(discovery::_finish, config.getTimeout(), TimeUnit.SECONDS);
            }
        });
        return discovery;
    }

    public void connectReader(Reader reader, ConnectionConfiguration config, ReaderCallback callback) {
        _worker.execute(() -> {
            if (_connectedReader != null) {
                callback.onFailure(new TerminalException(TerminalErrorCode.ALREADY_CONNECTED_TO_READER, "Already connected to a reader."));
                return;
            }
            if (!(config instanceof ConnectionConfiguration.InternetConnectionConfiguration)
                    && (config.getLocationId() == null || config.getLocationId().isEmpty())) {
                callback.onFailure(new TerminalException(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, "A location is required to connect a Bluetooth or USB reader."));
                return;
            }
            _setConnectionStatus(ConnectionStatus.CONNECTING);
            try {
                _fetchToken();
            } catch (TerminalException e) {
                _setConnectionStatus(ConnectionStatus.NOT_CONNECTED);
                callback.onFailure(e);
                return;
            }
            // Connecting ends a running discovery.
            if (_discovery != null) {
                _discovery._finish();
            }
            _readerListener = config.getReaderListener();
            _connectedReader = reader;
            _setConnectionStatus(ConnectionStatus.CONNECTED);
            _setPaymentStatus(PaymentStatus.READY);
            callback.onSuccess(reader);
        });
    }

    public void disconnectReader(Callback callback) {
        _worker.execute(() -> {
            if (_connectedReader == null) {
                callback.onFailure(new TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected."));
                return;
            }
            _connectedReader = null;
            _readerListener = null;
            _setConnectionStatus(ConnectionStatus.NOT_CONNECTED);
            _setPaymentStatus(PaymentStatus.NOT_READY);
            callback.onSuccess();
        });
    }

    public void createPaymentIntent(PaymentIntentParameters params, PaymentIntentCallback callback) {
        _worker.execute(() -> {
            if (_connectedReader == null) {
                callback.onFailure(new TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected."));
                return;
            }
            if (params.getAmount() < MINIMUM_AMOUNT) {
                callback.onFailure(new TerminalException(TerminalErrorCode.STRIPE_API_ERROR, "Amount must be at least 50 cents.",
                        null, null, new ApiError("amount_too_small", null)));
                return;
            }
            if (params.getApplicationFeeAmount() != null && params.getApplicationFeeAmount() > params.getAmount()) {
                callback.onFailure(new TerminalException(TerminalErrorCode.STRIPE_API_ERROR, "The application fee cannot exceed the amount.",
                        null, null, new ApiError("parameter_invalid_integer", null)));
                return;
            }
            String id = "pi_" + _randomId();
            callback.onSuccess(_put(new PaymentIntent(id, params.getAmount(), params.getCurrency(), PaymentIntentStatus.REQUIRES_PAYMENT_METHOD, Collections.emptyList())));
        });
    }

    /** Looks the intent up by its client secret ("pi_..._secret_...") or id. */
    public void retrievePaymentIntent(String clientSecret, PaymentIntentCallback callback) {
        _worker.execute(() -> {
            String id = clientSecret.split("_secret_")[0];
            PaymentIntent intent = _intents.get(id);
            if (intent == null) {
                callback.onFailure(_noSuchIntent(id));
                return;
            }
            callback.onSuccess(intent);
        });
    }

    public Cancelable collectPaymentMethod(PaymentIntent paymentIntent, PaymentIntentCallback callback, CollectPaymentIntentConfiguration config) {
        Operation collect = new Operation(null, e -> {
            _setPaymentStatus(PaymentStatus.READY);
            callback.onFailure(e);
        });
        _worker.execute(() -> {
            PaymentIntent intent = _intents.get(paymentIntent.getId());
            TerminalException refused = _connectedReader == null
                    ? new TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected.")
                    : intent == null ? _noSuchIntent(paymentIntent.getId())
                    : intent.getStatus() != PaymentIntentStatus.REQUIRES_PAYMENT_METHOD
                    ? new TerminalException(TerminalErrorCode.UNEXPECTED_OPERATION, "The PaymentIntent has a status of " + intent.getStatus().name().toLowerCase() + ".")
                    : null;
            if (refused != null) {
                collect._done = true;
                callback.onFailure(refused);
                return;
            }
            _setPaymentStatus(PaymentStatus.WAITING_FOR_INPUT);
            if (_readerListener != null) {
                _readerListener.onRequestReaderInput(new ReaderInputOptions(Arrays.asList("Swipe", "Insert", "Tap")));
            }
            // The customer inserts the card; once read, the reader asks for it back.
            _worker.schedule(() -> {
                if (collect._done) {
                    return;
                }
                collect._done = true;
                if (_readerListener != null) {
                    _readerListener.onRequestReaderDisplayMessage(ReaderDisplayMessage.REMOVE_CARD);
                }
                _setPaymentStatus(PaymentStatus.READY);
                callback.onSuccess(_put(new PaymentIntent(intent.getId(), intent.getAmount(), intent.getCurrency(), PaymentIntentStatus.REQUIRES_CONFIRMATION, intent.getCharges())));
            }, CUSTOMER_DELAY_MS, TimeUnit.MILLISECONDS);
        });
        return collect;
    }

    public void confirmPaymentIntent(PaymentIntent paymentIntent, PaymentIntentCallback callback) {
        _worker.execute(() -> {
            PaymentIntent intent = _intents.get(paymentIntent.getId());
            if (intent == null || intent.getStatus() != PaymentIntentStatus.REQUIRES_CONFIRMATION) {
                callback.onFailure(intent == null ? _noSuchIntent(paymentIntent.getId())
                        : new TerminalException(TerminalErrorCode.UNEXPECTED_OPERATION, "The PaymentIntent has no payment method to confirm."));
                return;
            }
            _setPaymentStatus(PaymentStatus.PROCESSING);
            String declineCode = _testModeDecline(intent.getAmount());
            if (declineCode != null) {
                PaymentIntent declined = _put(new PaymentIntent(intent.getId(), intent.getAmount(), intent.getCurrency(), PaymentIntentStatus.REQUIRES_PAYMENT_METHOD, intent.getCharges()));
                _setPaymentStatus(PaymentStatus.READY);
                callback.onFailure(new TerminalException(TerminalErrorCode.DECLINED_BY_STRIPE_API, "Your card was declined.",
                        null, declined, new ApiError("card_declined", declineCode)));
                return;
            }
            String cryptogram = _digest(intent.getId() + intent.getAmount()).substring(0, 16).toUpperCase();
            Charge charge = new Charge(new PaymentMethodDetails(
                    new CardPresentDetails("visa", "4242", new ReceiptDetails("Visa Credit", "A0000000031010", cryptogram))));
            PaymentIntent succeeded = _put(new PaymentIntent(intent.getId(), intent.getAmount(), intent.getCurrency(), PaymentIntentStatus.SUCCEEDED, Collections.singletonList(charge)));
            _setPaymentStatus(PaymentStatus.READY);
            callback.onSuccess(succeeded);
        });
    }

    public void cancelPaymentIntent(PaymentIntent paymentIntent, PaymentIntentCallback callback) {
        _worker.execute(() -> {
            PaymentIntent intent = _intents.get(paymentIntent.getId());
            if (intent == null) {
                callback.onFailure(_noSuchIntent(paymentIntent.getId()));
            } else if (intent.getStatus() == PaymentIntentStatus.SUCCEEDED || intent.getStatus() == PaymentIntentStatus.CANCELED) {
                callback.onFailure(new TerminalException(TerminalErrorCode.STRIPE_API_ERROR,
                        "You cannot cancel this PaymentIntent because it has a status of " + intent.getStatus().name().toLowerCase() + ".",
                        null, intent, new ApiError("payment_intent_unexpected_state", null)));
            } else {
                callback.onSuccess(_put(new PaymentIntent(intent.getId(), intent.getAmount(), intent.getCurrency(), PaymentIntentStatus.CANCELED, intent.getCharges())));
            }
        });
    }

    /** A discovery or a card collection, ended once: by finishing, by connecting or by cancel. */
    private final class Operation implements Cancelable {

        private final Runnable _onEnd;
        private final Consumer<TerminalException> _onCancel;
        private boolean _done;

        Operation(Runnable onEnd, Consumer<TerminalException> onCancel) {
            _onEnd = onEnd;
            _onCancel = onCancel;
        }

        private void _finish() {
            if (!_done) {
                _done = true;
                _onEnd.run();
            }
        }

        @Override
        public void cancel(Callback callback) {
            _worker.execute(() -> {
                if (_done) {
                    callback.onFailure(new TerminalException(TerminalErrorCode.CANCEL_FAILED, "The command has already completed."));
                    return;
                }
                _done = true;
                _onCancel.accept(new TerminalException(TerminalErrorCode.CANCELED, "The command was canceled."));
                callback.onSuccess();
            });
        }
    }

    /** Asks the app's ConnectionTokenProvider for a token, unless one is cached. */
    private void _fetchToken() throws TerminalException {
        if (_token != null) {
            return;
        }
        CompletableFuture<String> token = new CompletableFuture<>();
        _tokenProvider.fetchConnectionToken(new ConnectionTokenCallback() {
            @Override
            public void onSuccess(String value) {
                token.complete(value);
            }

            @Override
            public void onFailure(ConnectionTokenException e) {
                token.completeExceptionally(e);
            }
        });
        try {
            String value = token.get(60, TimeUnit.SECONDS);
            if (value == null || value.isEmpty()) {
                throw new TerminalException(TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR, "The connection token is empty.");
            }
            _token = value;
        } catch (ExecutionException e) {
            throw new TerminalException(TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR, e.getCause().getMessage(), e.getCause(), null, null);
        } catch (InterruptedException | TimeoutException e) {
            throw new TerminalException(TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR, "No connection token was fetched.", e, null, null);
        }
    }

    private PaymentIntent _put(PaymentIntent intent) {
        _intents.put(intent.getId(), intent);
        return intent;
    }

    private static TerminalException _noSuchIntent(String id) {
        return new TerminalException(TerminalErrorCode.STRIPE_API_ERROR, "No such payment_intent: '" + id + "'",
                null, null, new ApiError("resource_missing", null));
    }

    /** Stripe's test-mode declines, chosen by the amount's last two digits. */
    private static String _testModeDecline(long amount) {
        switch ((int) (amount % 100)) {
            case 1:
                return "call_issuer";
            case 5:
                return "generic_decline";
            case 55:
                return "incorrect_pin";
            case 65:
                return "withdrawal_count_limit_exceeded";
            case 75:
                return "pin_try_exceeded";
            default:
                return null;
        }
    }

    private void _setConnectionStatus(ConnectionStatus status) {
        _connectionStatus = status;
        _listener.onConnectionStatusChange(status);
    }

    private void _setPaymentStatus(PaymentStatus status) {
        _listener.onPaymentStatusChange(status);
    }

    private String _randomId() {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            id.append(alphabet.charAt(_random.nextInt(alphabet.length())));
        }
        return id.toString();
    }

    private static String _digest(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stand-in for com.stripe.stripeterminal.Terminal of Stripe Terminal Android 4.x (the
 * com.stripe:stripeterminal artifact is no longer served; 6.0 differs from the app's calls and
 * needs Stripe's servers and a real reader). Only the members the app calls.
 *
 * It plays the readers in reach and calls the provider's API on the stand-in server
 * (https://api.stripe-provider.example, stubs/server/StandInServer.java) with a connection token
 * from the app's ConnectionTokenProvider (kept until clearCachedCredentials): Bluetooth and USB
 * discovery find a Stripe M2; Internet discovery lists the readers registered for the account at
 * the asked location. Payment intents live with the provider: retrieved (the box office creates
 * an order's), created, confirmed and canceled there; collecting reads the test card (a Visa chip
 * card ending 4242, inserted a second after the reader asks for it), which confirming sends.
 * Callbacks come on the SDK's own worker thread, as the real SDK's do.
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

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * Runs every SDK call as a task on one single-thread scheduler, so the reader, listener, discovery
 * and token state never change under a running task; results come back only through the callbacks
 * given. Terminal.init must come before getInstance, a reader must be connected before intents are
 * created or collected, and collection must leave an intent in requires-confirmation before
 * confirming it. Each request to the provider goes through _call, which first makes sure a
 * connection token is cached. A discovery or collection is held in an Operation, whose done flag
 * makes sure only one of finishing, connecting or canceling ends it.
 */
public class Terminal {

    private static final String M2_SERIAL = "STRM26138003459";
    private static final String API = "https://api.stripe-provider.example";
    private static final long CUSTOMER_DELAY_MS = 1000;

    private static Terminal _instance;

    private final ConnectionTokenProvider _tokenProvider;
    private final TerminalListener _listener;
    private final ScheduledExecutorService _worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "StripeTerminal");
        thread.setDaemon(true);
        return thread;
    });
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

    /**
     * This stub ignores the context, the log level and the offline listener, unlike the SDK, which
     * uses them for its own setup, its logging and its offline-payment events.
     */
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
                List<Reader> readers = new ArrayList<>();
                try {
                    for (JsonElement reader : _call("GET", "/v1/terminal/readers?location=" + URLEncoder.encode(location, "UTF-8"), null).getAsJsonArray("data")) {
                        readers.add(new Reader(DeviceType.WISEPOS_E, reader.getAsJsonObject().get("serial_number").getAsString()));
                    }
                } catch (TerminalException e) {
                    callback.onFailure(e);
                    return;
                } catch (IOException e) {
                    callback.onFailure(_offline(e));
                    return;
                }
                listener.onUpdateDiscoveredReaders(readers);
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
            _answer(callback, "POST", "/v1/payment_intents", "amount=" + params.getAmount() + "&currency=" + params.getCurrency()
                    + (params.getApplicationFeeAmount() != null ? "&application_fee_amount=" + params.getApplicationFeeAmount() : ""));
        });
    }

    /** Looks the intent up by its client secret ("pi_..._secret_...") or id. */
    public void retrievePaymentIntent(String clientSecret, PaymentIntentCallback callback) {
        _worker.execute(() -> _answer(callback, "GET", "/v1/payment_intents/" + clientSecret.split("_secret_")[0], null));
    }

    /**
     * This stub ignores the collect configuration, unlike the SDK, which applies its settings to
     * the collection.
     */
    public Cancelable collectPaymentMethod(PaymentIntent paymentIntent, PaymentIntentCallback callback, CollectPaymentIntentConfiguration config) {
        Operation collect = new Operation(null, e -> {
            _setPaymentStatus(PaymentStatus.READY);
            callback.onFailure(e);
        });
        _worker.execute(() -> {
            PaymentIntent intent = paymentIntent;
            TerminalException refused = _connectedReader == null
                    ? new TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected.")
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
                callback.onSuccess(new PaymentIntent(intent.getId(), intent.getAmount(), intent.getCurrency(), PaymentIntentStatus.REQUIRES_CONFIRMATION, intent.getCharges()));
            }, CUSTOMER_DELAY_MS, TimeUnit.MILLISECONDS);
        });
        return collect;
    }

    public void confirmPaymentIntent(PaymentIntent paymentIntent, PaymentIntentCallback callback) {
        _worker.execute(() -> {
            if (paymentIntent.getStatus() != PaymentIntentStatus.REQUIRES_CONFIRMATION) {
                callback.onFailure(new TerminalException(TerminalErrorCode.UNEXPECTED_OPERATION, "The PaymentIntent has no payment method to confirm."));
                return;
            }
            _setPaymentStatus(PaymentStatus.PROCESSING);
            // The provider charges the card the reader read.
            _answer(callback, "POST", "/v1/payment_intents/" + paymentIntent.getId() + "/confirm", "brand=visa&last4=4242&read_method=contact_emv");
            _setPaymentStatus(PaymentStatus.READY);
        });
    }

    public void cancelPaymentIntent(PaymentIntent paymentIntent, PaymentIntentCallback callback) {
        _worker.execute(() -> _answer(callback, "POST", "/v1/payment_intents/" + paymentIntent.getId() + "/cancel", ""));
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

    /** Calls the provider's API for a payment intent and answers the callback with it or the error. */
    private void _answer(PaymentIntentCallback callback, String method, String path, String form) {
        try {
            callback.onSuccess(_intent(_call(method, path, form)));
        } catch (TerminalException e) {
            callback.onFailure(e);
        } catch (IOException e) {
            callback.onFailure(_offline(e));
        }
    }

    /** One call to the provider's API with the connection token; an error answer becomes the SDK's exception. */
    private JsonObject _call(String method, String path, String form) throws TerminalException, IOException {
        _fetchToken();
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + _token);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (code < 400) {
                return answer;
            }
            JsonObject error = answer.getAsJsonObject("error");
            throw new TerminalException(code == 402 ? TerminalErrorCode.DECLINED_BY_STRIPE_API : TerminalErrorCode.STRIPE_API_ERROR,
                    error.get("message").getAsString(), null, error.has("payment_intent") ? _intent(error.getAsJsonObject("payment_intent")) : null,
                    new ApiError(error.get("code").getAsString(), error.has("decline_code") ? error.get("decline_code").getAsString() : null));
        }
    }

    /** The provider's intent; a charged one carries the card the reader read and the provider's receipt data for it. */
    private static PaymentIntent _intent(JsonObject json) {
        String id = json.get("id").getAsString();
        long amount = json.get("amount").getAsLong();
        List<Charge> charges = new ArrayList<>();
        if (json.has("card_present")) {
            JsonObject card = json.getAsJsonObject("card_present"), receipt = card.getAsJsonObject("receipt");
            charges.add(new Charge(new PaymentMethodDetails(new CardPresentDetails(card.get("brand").getAsString(), card.get("last4").getAsString(),
                    new ReceiptDetails(_field(receipt, "application_preferred_name"), _field(receipt, "dedicated_file_name"), _field(receipt, "application_cryptogram"))))));
        }
        return new PaymentIntent(id, amount, json.get("currency").getAsString(),
                PaymentIntentStatus.valueOf(json.get("status").getAsString().toUpperCase()), charges);
    }

    private static TerminalException _offline(IOException e) {
        return new TerminalException(TerminalErrorCode.STRIPE_API_ERROR, "Could not reach the provider: " + e.getMessage(), e, null, null);
    }

    private void _setConnectionStatus(ConnectionStatus status) {
        _connectionStatus = status;
        _listener.onConnectionStatusChange(status);
    }

    private void _setPaymentStatus(PaymentStatus status) {
        _listener.onPaymentStatusChange(status);
    }

    private static String _field(JsonObject json, String name) {
        return json.has(name) ? json.get(name).getAsString() : null;
    }
}

/*
 * These are the calls the terminal makes into a device plugin: start-up and stop, requests for a
 * card or secure card, the gateway answers it passes on (sale, DCC inquiry, BIN lookup, reversal,
 * refund), and the choices and entries the user makes. The plugin receives the TerminalConnector
 * it answers through only from init, so nothing else here gives it a way back to the terminal.
 */
package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreBinLookupResponse;
import com.elvevo.core.CoreDccInquiryResponse;
import com.elvevo.core.CorePinRect;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSecureCard;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * The terminal's view of a device plugin: what the terminal asks of the device and the answers
 * it hands back to it.
 */
public interface PluginListener {
    void init(TerminalConnector connector);

    /**
     * This form also hands the plugin the shared device state; TerminalContext is one
     * StateConnector that can be passed.
     */
    void init(TerminalConnector connector, StateConnector stateConnector);

    void stop();

    void deviceInfo();

    void startAutoConfig();

    void deviceSettingsRetrieved(CoreSettings settings);

    /**
     * These are the card entry methods this device can offer a sale, given as
     * CoreTransactionInputMethod values.
     */
    ArrayList<CoreTransactionInputMethod> listSupportedInputMethods();

    void onRequestCard(CoreSale sale);

    void onRequestSecureCard(CoreSecureCard secureCard);

    void cancelTransaction();

    void onSaleRetrieved(CoreSaleResponse response);

    void onDccInquiryRetrieved(CoreDccInquiryResponse response);

    void onBinLookupResponse(CoreBinLookupResponse response);

    void onReversalCompleted(CoreResponse response);

    void onRefundRetrieved(CoreRefundResponse response);

    void onRequestUnreferencedRefund(CoreUnreferencedRefund unreferencedRefund);

    void onErrorPerm(CoreError error);

    void requestPrint(HashMap<String, Object> properties);

    void terminalWasSetToOffline();

    void transactionWentOffline();

    /**
     * This is the answer to the list raised through sendSelectBluetoothRequired, given back as an
     * int rather than as the list element.
     */
    void onSelectedBluetoothCompleted(int index);

    void onSelectApplicationCompleted(int index);

    void onSignatureCompleted(CoreSignature signature);

    void submitAmount(CoreSale sale, boolean signatureRequired);

    /**
     * The PIN pad layout arrives as one CorePinRect for each String key.
     */
    void onPinLayoutSubmitted(Hashtable<String, CorePinRect> layout);

    void onConfirmCardNum(String cardNumber);

    void onExpiryDateSubmitted(String expiryDate);

    void onCvvSubmitted(String cvv);

    boolean enableDelayedAuth(BigDecimal initialAmount, boolean enable);

    boolean isDelayedAuthEnabled();

    BigDecimal getDelayedAuthInitialAmount();

    /**
     * The four overloads differ only in their extra arguments: a polling timeout in seconds, a
     * custom-messages flag, or an input method; the shortest takes just the amount and the flag.
     */
    boolean enablePolling(BigDecimal initialAmount, boolean enable, int pollingTimeoutSeconds, CoreTransactionInputMethod inputMethod);

    boolean enablePolling(BigDecimal initialAmount, boolean enable, boolean withCustomMessages, CoreTransactionInputMethod inputMethod);

    boolean enablePolling(BigDecimal initialAmount, boolean enable, CoreTransactionInputMethod inputMethod);

    boolean enablePolling(BigDecimal initialAmount, boolean enable);

    void continuePolling();
}

/*
 * Base class for device plugins, reached through PluginListener. The package-private setters store
 * each option in a protected field, and a subclass reads those fields once it is configured.
 * Primitive fields take boxed arguments and unbox them on assignment. The terminal category is
 * private: a subclass sets it, checks it against the settings with isValidTerminalCategory and
 * stamps it on each sale. Every callback and polling method below is an empty default or returns
 * false, so a subclass overrides only what its device handles.
 */
package com.elvevo.core.admin;

import com.elvevo.core.CoreBinLookupResponse;
import com.elvevo.core.CoreCustomTips;
import com.elvevo.core.CoreDccInquiryResponse;
import com.elvevo.core.CoreDeviceConnectionSettings;
import com.elvevo.core.CoreLoyaltyConfig;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.common.contracts.PluginListener;
import com.elvevo.core.common.enums.CorePinBypassFlag;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.TerminalCategory;

import java.math.BigDecimal;

/**
 * Base of the device plugins. It holds the options AndroidPluginManager sets from the init map,
 * and answers the terminal calls a device does not take with "not supported".
 */
public abstract class Plugin implements PluginListener {

    /**
     * Where a sale stands against the gateway: GOING_ONLINE while a request is pending,
     * AWAITING_REVERSAL while an approved sale is being reversed.
     */
    public enum TransactionState {
        /**
         * Neither a gateway request nor a reversal is under way; this is also the initial value of
         * transactionState.
         */
        DEFAULT,
        GOING_ONLINE,
        AWAITING_REVERSAL
    }

    protected DeviceEnum deviceType;
    protected DeviceConnectionType connectionType;
    protected String bluetoothDeviceAddress;
    protected CoreEmvType emvType;
    protected CoreTransactionInputMethod inputMethod;
    protected boolean enableTips;
    protected int tipPreDefinedAmount;
    protected boolean enableSurcharges;
    protected boolean enableDeviceLogs;
    protected CoreCustomTips customTips;
    /**
     * Read by the reversal thread of a plugin while the sale goes online, so it is volatile.
     */
    protected volatile TransactionState transactionState = TransactionState.DEFAULT;
    /**
     * Stays null unless setConnection is called.
     */
    protected PluginBluetoothConnector connection;
    protected boolean performCardExpirationCheckInOfflineMode;
    protected int reconnectionAttempts;
    protected int reconnectionInterval;
    protected String customOfflineMessage;
    protected boolean languageSelection;
    protected CoreLoyaltyConfig loyaltyConfig;
    protected boolean externalPinpad;
    protected boolean cvvEnabled;
    protected String debitAIDPreference;
    protected String customGiftCardMessage;
    protected CorePinBypassFlag pinBypassFlag;
    protected boolean enableExternalAidSelection;
    protected int beepVolume;
    /**
     * These three slots stay Integer, unlike the other numeric options, so a null argument is
     * stored as null instead of failing to unbox.
     */
    protected Integer onlinePinKeySlot;
    protected Integer dataKeySlot;
    protected Integer ebtPinKeySlot;
    protected boolean disableOnDeviceSignature;
    protected CoreDeviceConnectionSettings deviceConnectionSettings;
    protected String selfCheckTime;
    protected boolean enableControlledPolling;
    protected boolean doHardResetOnDeviceInit;
    /**
     * Null until a subclass calls setTerminalCategory, and then isValidTerminalCategory accepts
     * without looking at the settings.
     */
    private TerminalCategory terminalCategory;

    void setConnection(PluginBluetoothConnector connection) {
        this.connection = connection;
    }

    void setConnectionType(DeviceConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    void setBluetoothDeviceAddress(String bluetoothDeviceAddress) {
        this.bluetoothDeviceAddress = bluetoothDeviceAddress;
    }

    void setEmvType(CoreEmvType emvType) {
        this.emvType = emvType;
    }

    void setInputMethod(CoreTransactionInputMethod inputMethod) {
        this.inputMethod = inputMethod;
    }

    /**
     * The Boolean argument is unboxed into a primitive field, so passing null throws
     * NullPointerException; the same holds for every Boolean or Integer setter whose field is
     * primitive.
     */
    void setEnableTips(Boolean enableTips) {
        this.enableTips = enableTips;
    }

    /**
     * Unboxed like the Boolean setters: a null Integer throws rather than storing 0.
     */
    void setTipPreDefinedAmount(Integer tipPreDefinedAmount) {
        this.tipPreDefinedAmount = tipPreDefinedAmount;
    }

    void setEnableSurcharges(Boolean enableSurcharges) {
        this.enableSurcharges = enableSurcharges;
    }

    void setCustomTips(CoreCustomTips customTips) {
        this.customTips = customTips;
    }

    void setPerformCardExpirationCheckInOfflineMode(Boolean performCardExpirationCheckInOfflineMode) {
        this.performCardExpirationCheckInOfflineMode = performCardExpirationCheckInOfflineMode;
    }

    /**
     * Stored as given; no range check is made here, so zero or a negative count passes through to
     * the subclass.
     */
    void setReconnectionAttempts(Integer reconnectionAttempts) {
        this.reconnectionAttempts = reconnectionAttempts;
    }

    void setReconnectionInterval(Integer reconnectionInterval) {
        this.reconnectionInterval = reconnectionInterval;
    }

    void setCustomOfflineMessage(String customOfflineMessage) {
        this.customOfflineMessage = customOfflineMessage;
    }

    void setLanguageSelection(Boolean languageSelection) {
        this.languageSelection = languageSelection;
    }

    /**
     * The "enableDeviceLogs" option: the plugin turns the device SDK's debug log on with it.
     */
    void setDeviceLogsEnabled(Boolean enableDeviceLogs) {
        // This field is named enableDeviceLogs, while the setter is named setDeviceLogsEnabled.
        this.enableDeviceLogs = enableDeviceLogs;
    }

    void setLoyaltyConfig(CoreLoyaltyConfig loyaltyConfig) {
        this.loyaltyConfig = loyaltyConfig;
    }

    void setExternalPinpad(Boolean externalPinpad) {
        this.externalPinpad = externalPinpad;
    }

    void setCvvEnabled(Boolean cvvEnabled) {
        this.cvvEnabled = cvvEnabled;
    }

    void setDebitAIDPreference(String debitAIDPreference) {
        this.debitAIDPreference = debitAIDPreference;
    }

    void setCustomGiftCardMessage(String customGiftCardMessage) {
        this.customGiftCardMessage = customGiftCardMessage;
    }

    void setPinBypassFlag(CorePinBypassFlag pinBypassFlag) {
        this.pinBypassFlag = pinBypassFlag;
    }

    void setEnableExternalAidSelection(Boolean enableExternalAidSelection) {
        this.enableExternalAidSelection = enableExternalAidSelection;
    }

    void setBeepVolume(Integer beepVolume) {
        this.beepVolume = beepVolume;
    }

    void setOnlinePinKeySlot(Integer onlinePinKeySlot) {
        this.onlinePinKeySlot = onlinePinKeySlot;
    }

    void setDataKeySlot(Integer dataKeySlot) {
        this.dataKeySlot = dataKeySlot;
    }

    void setEbtPinKeySlot(Integer ebtPinKeySlot) {
        this.ebtPinKeySlot = ebtPinKeySlot;
    }

    void setDisableOnDeviceSignature(Boolean disableOnDeviceSignature) {
        this.disableOnDeviceSignature = disableOnDeviceSignature;
    }

    void setDeviceConnectionSettings(CoreDeviceConnectionSettings deviceConnectionSettings) {
        this.deviceConnectionSettings = deviceConnectionSettings;
    }

    void setSelfCheckTime(String selfCheckTime) {
        this.selfCheckTime = selfCheckTime;
    }

    void setEnableControlledPolling(Boolean enableControlledPolling) {
        this.enableControlledPolling = enableControlledPolling;
    }

    void setDoHardResetOnDeviceInit(Boolean doHardResetOnDeviceInit) {
        this.doHardResetOnDeviceInit = doHardResetOnDeviceInit;
    }

    /**
     * Null until a subclass sets a category.
     */
    public TerminalCategory getTerminalCategory() {
        return terminalCategory;
    }

    protected void setTerminalCategory(TerminalCategory terminalCategory) {
        this.terminalCategory = terminalCategory;
    }

    /**
     * A category is valid unless the settings' features say the terminal does not support it.
     * AndroidPluginManager drops those features before init when online, so only offline settings
     * can refuse one.
     */
    protected boolean isValidTerminalCategory(CoreSettings settings) {
        // Missing data never refuses a category: a null category, null settings or a null features
        // map each give true.
        if (terminalCategory == null || settings == null || settings.getFeatures() == null) {
            return true;
        }
        // Only the "supportsAttended" feature is read, whatever the category is. An absent key
        // gives null and so true; Boolean.FALSE gives false; Boolean.TRUE gives true.
        Boolean supported = settings.getFeatures().get("supportsAttended");
        return supported == null || supported;
    }

    /**
     * A null sale is skipped. Otherwise the current category is copied onto it, even when that
     * category is null.
     */
    protected void setTerminalCategoryOnSale(CoreSale sale) {
        if (sale != null) {
            sale.setTerminalCategory(terminalCategory);
        }
    }

    /**
     * The gateway answers below are dropped unless a subclass overrides them.
     */
    @Override
    public void onDccInquiryRetrieved(CoreDccInquiryResponse response) {
    }

    @Override
    public void onBinLookupResponse(CoreBinLookupResponse response) {
    }

    @Override
    public void onRefundRetrieved(CoreRefundResponse response) {
    }

    /**
     * Polling is not supported unless a plugin says otherwise; the terminal then reports
     * POLLING_NOT_SUPPORTED.
     */
    @Override
    public boolean enablePolling(BigDecimal initialAmount, boolean enable, int pollingTimeoutSeconds, CoreTransactionInputMethod inputMethod) {
        // Each of the four enablePolling overloads returns false whatever its arguments, so a
        // subclass that supports polling must override each variant it is called with.
        return false;
    }

    /**
     * Same default as the overload above, for the variant with custom messages.
     */
    @Override
    public boolean enablePolling(BigDecimal initialAmount, boolean enable, boolean withCustomMessages, CoreTransactionInputMethod inputMethod) {
        return false;
    }

    @Override
    public boolean enablePolling(BigDecimal initialAmount, boolean enable, CoreTransactionInputMethod inputMethod) {
        return false;
    }

    @Override
    public boolean enablePolling(BigDecimal initialAmount, boolean enable) {
        return false;
    }

    /**
     * Nothing to continue, because polling never starts by default.
     */
    @Override
    public void continuePolling() {
    }

    /**
     * The confirmed card number is ignored by default.
     */
    @Override
    public void onConfirmCardNum(String cardNumber) {
    }

    /**
     * The submitted expiry date is ignored by default.
     */
    @Override
    public void onExpiryDateSubmitted(String expiryDate) {
    }

    /**
     * The submitted CVV is ignored by default, even when cvvEnabled is true.
     */
    @Override
    public void onCvvSubmitted(String cvv) {
    }
}

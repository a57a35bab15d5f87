/*
 * Carries one sale from the app, through the device plugin, to the gateway connector, where
 * CoreUtil validates it and adds up the total. A sale can start as a plain CoreSale. CoreUtil
 * turns it into a chip, keyed or track sale by writing it to JSON with Gson and reading it back as
 * the subclass. So every field here, including those without setters, travels into that new
 * object, and the new object is a separate copy.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DebitAccountType;
import com.elvevo.core.common.enums.FallbackReason;
import com.elvevo.core.common.enums.SignatureCollection;
import com.elvevo.core.common.enums.TerminalCategory;
import com.elvevo.core.common.enums.TipType;
import com.elvevo.core.common.enums.TransactionType;

import java.math.BigDecimal;
import java.util.List;

/**
 * A sale: the amount and what the app adds to it (tip, custom fields, input method), and what the
 * device adds while reading the card. Card data travels in the subclasses CoreSaleEmv, CoreSaleTrack and
 * CoreSaleKeyed.
 */
public class CoreSale {
    /**
     * validateFields rejects a null amount or one at or below zero, and addUpAllAmounts starts its
     * total from this value, so it must be set before the total is asked for.
     */
    private BigDecimal amount;
    private CoreTip tip;
    private List<CoreCustomField> customFields;
    /**
     * It has no setter, so it stays DEFAULT unless a JSON copy brings another value.
     */
    private DebitAccountType debitAccountType = DebitAccountType.DEFAULT;
    private String pinBlockKsn;
    private String encryptedPinBlock;
    private TransactionType transactionType = TransactionType.SALE;
    private CoreTransactionInputMethod transactionInputMethod;
    /**
     * Boxed, so it stays null until setContactlessMsr is called; unboxing the result of
     * getContactlessMsr before then throws a NullPointerException.
     */
    private Boolean contactlessMsr;
    private String deviceType;
    private String deviceFirmware;
    private CoreEmvType emvType;
    private String cardType;
    private String maskedPAN;
    /**
     * validateFields asks for it on an authorised keyed sale that has no encrypted data, checking
     * it after the card number.
     */
    private String expiryDate;
    private String cardHolderName;
    private String serial;
    private boolean fallback;
    private FallbackReason fallbackReason;
    private boolean signatureRequired;
    private boolean delayedAuthEnabled;
    private CoreSignature signature;
    private SignatureCollection signatureCollection;
    private TerminalCategory terminalCategory;

    /**
     * A null or non-positive amount is still accepted here; validateFields is where such a sale is
     * rejected, with amount as the missing field.
     */
    public CoreSale(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * For Gson and the subclasses; the field defaults above still apply.
     */
    CoreSale() {
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * addUpAllAmounts adds this tip only when it is not null, and then takes its fixed amount
     * before its percentage.
     */
    public CoreTip getTip() {
        return tip;
    }

    public void setTip(CoreTip tip) {
        this.tip = tip;
    }

    public List<CoreCustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<CoreCustomField> customFields) {
        this.customFields = customFields;
    }

    public DebitAccountType getDebitAccountType() {
        return debitAccountType;
    }

    public String getPinBlockKsn() {
        return pinBlockKsn;
    }

    public void setPinBlockKsn(String pinBlockKsn) {
        this.pinBlockKsn = pinBlockKsn;
    }

    public String getEncryptedPinBlock() {
        return encryptedPinBlock;
    }

    public void setEncryptedPinBlock(String encryptedPinBlock) {
        this.encryptedPinBlock = encryptedPinBlock;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public CoreTransactionInputMethod getTransactionInputMethod() {
        return transactionInputMethod;
    }

    public void setTransactionInputMethod(CoreTransactionInputMethod transactionInputMethod) {
        this.transactionInputMethod = transactionInputMethod;
    }

    public Boolean getContactlessMsr() {
        return contactlessMsr;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceFirmware(String deviceFirmware) {
        this.deviceFirmware = deviceFirmware;
    }

    public void setEmvType(CoreEmvType emvType) {
        this.emvType = emvType;
    }

    public String getCardType() {
        return cardType;
    }

    public String getMaskedPAN() {
        return maskedPAN;
    }

    public void setMaskedPAN(String maskedPAN) {
        this.maskedPAN = maskedPAN;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public boolean getFallback() {
        return fallback;
    }

    public void setFallbackReason(FallbackReason fallbackReason) {
        this.fallbackReason = fallbackReason;
    }

    public boolean isSignatureRequired() {
        return signatureRequired;
    }

    public void setDelayedAuthEnabled(boolean delayedAuthEnabled) {
        this.delayedAuthEnabled = delayedAuthEnabled;
    }

    public void setSignature(CoreSignature signature) {
        this.signature = signature;
    }

    public SignatureCollection getSignatureCollection() {
        return signatureCollection;
    }

    public void setSignatureCollection(SignatureCollection signatureCollection) {
        this.signatureCollection = signatureCollection;
    }

    public void setTerminalCategory(TerminalCategory terminalCategory) {
        this.terminalCategory = terminalCategory;
    }

    /**
     * Takes a primitive and stores it into the boxed field, so after this call getContactlessMsr
     * no longer returns null.
     */
    public void setContactlessMsr(boolean contactlessMsr) {
        this.contactlessMsr = contactlessMsr;
    }

    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    public void setSignatureRequired(boolean signatureRequired) {
        this.signatureRequired = signatureRequired;
    }

    /**
     * The tip the cardholder entered on the device, as a fixed amount.
     */
    public void addTipWithAmount(BigDecimal tipAmount) {
        // Replaces any tip set before. With a null percentage and FIXED_AMOUNT, calcTip returns
        // the value itself, so a sale of 10 with a tip of 1.5 and no currency totals "11.50" in
        // addUpAllAmounts.
        this.tip = new CoreTip(tipAmount, null, TipType.FIXED_AMOUNT);
    }
}

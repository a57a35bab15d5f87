/*
 * Holds everything needed to describe a refund that is not tied to an earlier transaction, as a
 * serializable bean. The amount and order id are fixed by the constructors, while card data,
 * device details, signature, quote and customer fields are filled in afterwards through setters.
 * Card data can be held in several forms at once, such as a plain number with CVV, encrypted track
 * data with its ksn, an encrypted PAN, a masked PAN and a tlv string. The class stores each form
 * independently and does not check that they agree with one another.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.SignatureCollection;
import com.elvevo.core.common.enums.TerminalCategory;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class CoreUnreferencedRefund implements Serializable
{
    /**
     * Neither amount nor orderId has a setter, so both are fixed once a constructor runs; the
     * amount's sign, scale and nullness are not checked.
     */
    private BigDecimal amount;
    private String orderId;
    private String reason;
    private String cardHolderName;
    private String cardNumber;
    private String cardCvv;
    private String cardType;
    private String expiryDate;
    private String operator;
    private String encryptedTrackData;
    /**
     * Stored separately from encryptedTrackData, so setting one never sets or clears the other.
     */
    private String ksn;
    private CoreTransactionInputMethod transactionInputMethod;
    private String serial;
    private TerminalCategory terminalCategory;
    private String deviceType;
    private String encryptedPAN;
    /**
     * Protected, unlike the other card fields, so subclasses and code in the same package can
     * assign it without going through setMaskedPAN.
     */
    protected String maskedPAN;
    private String tlvString;
    /**
     * A primitive int, so it reads 0 both when never set and when explicitly set to 0, and it is
     * not derived from any stored card number.
     */
    private int firstDigitOfPan;
    /**
     * Defaults to 0; no unit or range is applied here.
     */
    private int cardRequestTimeout;
    /**
     * A Boolean, so null means never set, distinct from an explicit false.
     */
    private Boolean fallback;
    private String cardCvvEncrypted;
    /**
     * Kept separately from signature below, and nothing here requires a signature to be present
     * for any particular collection value.
     */
    private SignatureCollection signatureCollection;
    private CoreSignature signature;
    private CoreDccQuote dccQuote;

    //MCC//
    private String mccCustomerName;
    /**
     * The setter stores the caller's Date reference, so later changes to that Date show through
     * the getter.
     */
    private Date mccCustomerDob;
    private String mccCustomerPostCode;

    /**
     * Leaves orderId null, and it cannot be supplied later because the class has no setter for it.
     */
    public CoreUnreferencedRefund(BigDecimal amount) {
        this.amount = amount;
    }
    /**
     * Supplies both fixed values, and either may be null because neither argument is checked.
     */
    public CoreUnreferencedRefund(BigDecimal amount, String orderId) {
        this.amount = amount;
        this.orderId = orderId;
    }

    public void setReason(String reason) { this.reason = reason; }

    public String getReason() { return reason; }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setCardHolderName(String cardHolderName) { this.cardHolderName = cardHolderName; }

    public String getCardHolderName() { return cardHolderName;    }

    public void setCardNumber(String cardNumber) { this.cardNumber = cardNumber; }

    public String getCardNumber() { return cardNumber; }

    public void setCardCvv(String cardCvv) { this.cardCvv = cardCvv; }

    public String getCardCvv() { return cardCvv; }

    public void setCardType(String cardType) { this.cardType = cardType; }

    public String getCardType() { return cardType; }

    public void setExpiryDate(String expiryDate) { this.expiryDate = expiryDate; }

    public String getExpiryDate() { return expiryDate; }

    public String getOperator() { return operator; }

    public void setOperator(String operator) { this.operator = operator; }

    /**
     * The parameter is named encodedTrackData but is stored unchanged into encryptedTrackData.
     */
    public void setEncryptedTrackData(String encodedTrackData) { this.encryptedTrackData = encodedTrackData;  }

    public String getEncryptedTrackData() { return encryptedTrackData; }

    public void setKsn(String ksn) { this.ksn = ksn; }

    public String getKsn() { return ksn; }

    public CoreTransactionInputMethod getTransactionInputMethod()
    {
        return transactionInputMethod;
    }

    public void setTransactionInputMethod(CoreTransactionInputMethod transactionInputMethod)
    {
        this.transactionInputMethod = transactionInputMethod;
    }

    public String getTlvString() { return tlvString; }
    /**
     * Stored as given; the string is not parsed here.
     */
    public void setTlvString(String tlvString) {this.tlvString = tlvString;}

    public int getFirstDigitOfPan() {
        return firstDigitOfPan;
    }

    public void setFirstDigitOfPan(int firstDigitOfPan) {
        this.firstDigitOfPan = firstDigitOfPan;
    }

    public String getSerial() { return serial; }

    public void setSerial(String serial) { this.serial = serial; }

    public TerminalCategory getTerminalCategory() { return terminalCategory; }

    public void setTerminalCategory (TerminalCategory terminalCategory) { this.terminalCategory = terminalCategory;
    }

    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }

    public String getDeviceType() { return deviceType; }

    public void setEncryptedPAN(String encryptedPAN){ this.encryptedPAN = encryptedPAN; }

    public String getEncryptedPAN(){ return encryptedPAN; }

    public String getMaskedPAN() { return maskedPAN; }

    public void setMaskedPAN(String maskedPAN) { this.maskedPAN = maskedPAN; }

    public int getCardRequestTimeout(){ return cardRequestTimeout; }

    public void setCardRequestTimeout(int cardRequestTimeout){ this.cardRequestTimeout = cardRequestTimeout; }

    public void setFallback(Boolean fallback){ this.fallback = fallback; }

    public Boolean getFallback() { return fallback; }

    public String getCardCvvEncrypted(){ return cardCvvEncrypted; }

    public void setCardCvvEncrypted(String cardCvvEncrypted){ this.cardCvvEncrypted = cardCvvEncrypted; }

    public SignatureCollection getSignatureCollection() {
        return signatureCollection;
    }

    public void setSignatureCollection(SignatureCollection signatureCollection) {
        this.signatureCollection = signatureCollection;
    }

    public CoreSignature getSignature() {
        return signature;
    }

    public void setSignature(CoreSignature signature) {
        this.signature = signature;
    }

    public CoreDccQuote getDccQuote() { return dccQuote; }

    public void setDccQuote(CoreDccQuote dccQuote) { this.dccQuote = dccQuote; }

    public String getMccCustomerName() { return mccCustomerName; }
    public void setMccCustomerName(String mccCustomerName) { this.mccCustomerName = mccCustomerName; }

    public Date getMccCustomerDob() { return mccCustomerDob; }
    public void setMccCustomerDob(Date mccCustomerDob) { this.mccCustomerDob = mccCustomerDob; }

    public String getMccCustomerPostCode() { return mccCustomerPostCode; }

    public void setMccCustomerPostCode(String mccCustomerPostCode) { this.mccCustomerPostCode = mccCustomerPostCode; }
}

/*
 * Carries the common fields of a financial transaction response: outcome status and codes, the
 * authorized and cash-back amounts, card details, receipts for both parties, balances and the
 * contactless wallet type. Every field except the wallet type is filled through a public setter
 * and starts as null; the wallet type starts as UNAVAILABLE and only code in the same package can
 * change it. Setters store values without validation, and getters return the stored objects
 * themselves.
 */
package com.elvevo.core;

import com.elvevo.core.common.ResponseJson;
import com.elvevo.core.common.enums.AvsResponseCode;
import com.elvevo.core.common.enums.CtlsWalletType;
import com.elvevo.core.common.enums.CvvResponseCode;
import com.elvevo.core.common.enums.SaleRequestType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/**
 * A class encapsulating common elements from a financial transaction response received from Core.
 * <br/><br/>
 *
 */
public class CoreResponse extends ResponseJson {
  /**
   * Status, type and terminal ID are plain strings filled from the response; none has a default.
   */
  private String status;
  private String type;
  private String terminalId;
  private String orderId;
  private String resultMessage;
  private String cardHolderName;
  private CoreReceipt cardholderReceipt;
  private CoreReceipt merchantReceipt;
  private String bankResponseCode;
  /**
   * Read through getAVSResponseCode but written through setAvsResponseCode; the two names differ
   * in case.
   */
  private AvsResponseCode avsResponseCode;
  private String approvalCode;
  /**
   * Both amounts are BigDecimal and null until set; nothing in this class checks one against the
   * other.
   */
  private BigDecimal authorizedAmount;
  private CvvResponseCode cvvResponseCode;
  private String currency;
  private String uniqueRef;
  /**
   * getDateTime returns this same mutable Date, so a caller changing it changes the response.
   */
  private Date dateTime;
  private String description;
  /**
   * code and bankResponseCode are separate string fields, each with its own setter.
   */
  private String code;
  private String cardType;
  private String cardNumber;
  private String expiryDate;
  private String cardReferenceNumber;
  private String secureCardMerchantRef;
  private String orderNumber;
  /**
   * Read and written through getBalanceAmount and setBalanceAmount; the getter returns this list
   * itself, so edits by a caller show up here.
   */
  private ArrayList<CoreAvailableBalance> balances;
  private SaleRequestType saleRequestType;
  private BigDecimal cashBackAmount;
  /**
   * Starts as UNAVAILABLE rather than null, so callers can read it without a null check unless
   * package code sets null.
   */
  private CtlsWalletType ctlsWalletType = CtlsWalletType.UNAVAILABLE;

  public AvsResponseCode getAVSResponseCode() {
    return avsResponseCode;
  }

  public String getApprovalCode() {
    return approvalCode;
  }

  public BigDecimal getAuthorizedAmount() {
    return authorizedAmount;
  }

  /**
   * Same case split as the AVS accessors: getCVVResponseCode reads and setCvvResponseCode writes.
   */
  public CvvResponseCode getCVVResponseCode() {
    return cvvResponseCode;
  }

  public String getCurrency() {
    return this.currency;
  }

  public String getUniqueRef() {
    return this.uniqueRef;
  }

  public Date getDateTime() {
    return this.dateTime;
  }

  public String getDescription() {
    return this.description;
  }

  public String getCode() {
    return this.code;
  }

  public String getCardType() {
    return this.cardType;
  }

  public void setCardType(String cardType) {
    this.cardType = cardType;
  }

  public void setAvsResponseCode(AvsResponseCode avsResponseCode) {
    this.avsResponseCode = avsResponseCode;
  }

  public void setApprovalCode(String approvalCode) {
    this.approvalCode = approvalCode;
  }

  public void setAuthorizedAmount(BigDecimal authorizedAmount) {
    this.authorizedAmount = authorizedAmount;
  }

  public void setCvvResponseCode(CvvResponseCode cvvResponseCode) {
    this.cvvResponseCode = cvvResponseCode;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

  public void setUniqueRef(String uniqueRef) {
    this.uniqueRef = uniqueRef;
  }

  public void setDateTime(Date dateTime) {
    this.dateTime = dateTime;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getCardHolderName() {
    return cardHolderName;
  }

  public void setCardHolderName(String cardHolderName) {
    this.cardHolderName = cardHolderName;
  }

  public String getCardNumber() {
    return cardNumber;
  }

  public void setCardNumber(String cardNumber) {
    this.cardNumber = cardNumber;
  }

  public String getExpiryDate() {
    return this.expiryDate;
  }

  public void setExpiryDate(String expiryDate) {
    this.expiryDate = expiryDate;
  }

  public String getCardReferenceNumber() {
    return this.cardReferenceNumber;
  }

  public void setCardReferenceNumber(String cardReferenceNumber) {
    this.cardReferenceNumber = cardReferenceNumber;
  }

  public String getSecureCardMerchantRef() {
    return this.secureCardMerchantRef;
  }

  public void setSecureCardMerchantRef(String secureCardMerchantRef) {
    this.secureCardMerchantRef = secureCardMerchantRef;
  }

  public String getBankResponseCode() {
    return this.bankResponseCode;
  }

  public void setBankResponseCode(String bankResponseCode) {
    this.bankResponseCode = bankResponseCode;
  }

  public String getOrderNumber() {
    return this.orderNumber;
  }

  public void setOrderNumber(String orderNumber) {
    this.orderNumber = orderNumber;
  }

  /**
   * SaleRequestType is an enum field, null until set.
   */
  public SaleRequestType getSaleRequestType() {
    return this.saleRequestType;
  }

  public void setSaleRequestType(SaleRequestType saleRequestType) {
    this.saleRequestType = saleRequestType;
  }

  public ArrayList<CoreAvailableBalance> getBalanceAmount() {
    return this.balances;
  }

  public void setBalanceAmount(ArrayList<CoreAvailableBalance> balances) {
    this.balances = balances;
  }

  public BigDecimal getCashBackAmount() {
    return this.cashBackAmount;
  }

  public void setCashBackAmount(BigDecimal cashBackAmount) {
    this.cashBackAmount = cashBackAmount;
  }

  /**
   * Plain string status, with no mapping to the enum types used for the AVS and CVV codes.
   */
  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getTerminalId() {
    return terminalId;
  }

  public void setTerminalId(String terminalId) {
    this.terminalId = terminalId;
  }

  public String getOrderId() {
    return orderId;
  }

  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }

  public String getResultMessage() {
    return resultMessage;
  }

  public void setResultMessage(String resultMessage) {
    this.resultMessage = resultMessage;
  }

  /**
   * Cardholder and merchant receipts are separate objects, and either may be null when never set.
   */
  public CoreReceipt getCardholderReceipt() {
    return cardholderReceipt;
  }

  public void setCardholderReceipt(CoreReceipt cardholderReceipt) {
    this.cardholderReceipt = cardholderReceipt;
  }

  public CoreReceipt getMerchantReceipt() {
    return merchantReceipt;
  }

  public void setMerchantReceipt(CoreReceipt merchantReceipt) {
    this.merchantReceipt = merchantReceipt;
  }

  public CtlsWalletType getCtlsWalletType() {
    return ctlsWalletType;
  }

  /**
   * Package-private, so only code in com.elvevo.core can set the wallet type.
   */
  void setCtlsWalletType(CtlsWalletType ctlsWalletType) {
    // No check here, so null can be stored and then returned by getCtlsWalletType.
    this.ctlsWalletType = ctlsWalletType;
  }
}

/*
 * Carries the inputs of a reversal, or void, request: the unique reference of the transaction to
 * reverse, plus optional device type, reason, TLV data, order ID, previous transaction time,
 * amount and operator. The constructors taking a device type chain to the four-argument one and
 * pass null for the omitted values.
 */
package com.elvevo.core;

import java.math.BigDecimal;

/**
 * A utility class wrapping a conveyor object to be used with Core's reversal (transaction void) API.
 * <br/><br/>
 *
 */
public class CoreReversal {
  private String deviceType;
  private String uniqueRef;
  private String reason;
  /**
   * Has no setter, so only the four-argument constructor can give it a value.
   */
  private String tlvString;
  private String orderId;
  /**
   * Kept as a raw string; no date format is parsed or checked here.
   */
  private String previousTxnDateTime;
  private BigDecimal amount;
  private String operator;

  /**
   * Sets only uniqueRef; every other field stays null.
   */
  public CoreReversal(String uniqueRef) {
    this.uniqueRef = uniqueRef;
  }

  /**
   * Leaves every field null, so the reference must be set through setUniqueRef.
   */
  public CoreReversal() {
  }

  public CoreReversal(String deviceType, String uniqueRef, String reason, String tlvString){
    this.deviceType = deviceType;
    this.uniqueRef = uniqueRef;
    this.reason = reason;
    this.tlvString = tlvString;
  }

  public CoreReversal(String deviceType, String uniqueRef, String reason){
    this(deviceType,uniqueRef,reason,null);
  }

  public CoreReversal(String deviceType, String uniqueRef){
    this(deviceType,uniqueRef,null,null);
  }

  public void setDeviceType(String deviceType) {
    this.deviceType = deviceType;
  }

  public String getDeviceType() {
    return this.deviceType;
  }

  public String getUniqueRef() {
    return uniqueRef;
  }

  public void setUniqueRef(String uniqueRef) {
    this.uniqueRef = uniqueRef;
  }

  public String getReason(){
    return this.reason;
  }

  public void setReason(String reason){
    this.reason = reason;
  }

  public String getTlvString() {
    return tlvString;
  }

  public String getOrderId() {
    return orderId;
  }

  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }

  public String getPreviousTxnDateTime() {
    return previousTxnDateTime;
  }

  public void setPreviousTxnDateTime(String previousTxnDateTime) {
    this.previousTxnDateTime = previousTxnDateTime;
  }

  public BigDecimal getAmount() {
    return this.amount;
  }

  public void setAmount(BigDecimal amount) {
    this.amount = amount;
  }

  public String getOperator() {
    return this.operator;
  }

  public void setOperator(String operator) {
    this.operator = operator;
  }
}

/*
 * Carries the totals of a closed end-of-day batch: an overall amount, transaction count and
 * currency, plus separate CoreClosedBatchSummaryTotals for sales, voids, refunds and declines.
 * Setters store values without any checks, and getters return the stored references.
 */
package com.elvevo.core;

import com.elvevo.core.common.ResponseJson;

import java.math.BigDecimal;

/**
 * A class encapsulating common elements from an end of day batch close response received from Core.
 * <br/><br/>
 *
 */
public class CoreClosedBatchSummary extends ResponseJson {
  
  /**
   * Null until set; no default amount is assigned.
   */
  private BigDecimal totalAmount;
  /**
   * Primitive, so it reads 0 when never set, which cannot be told apart from an empty batch.
   */
  private int totalTxnCount;
  private String currency;
  /**
   * Each per-category totals object stays null until its setter is called, so callers must check
   * before reading from it.
   */
  private CoreClosedBatchSummaryTotals sales;
  private CoreClosedBatchSummaryTotals voids;
  private CoreClosedBatchSummaryTotals refunds;
  private CoreClosedBatchSummaryTotals declines;
  private String cardType;
  
  public BigDecimal getTotalAmount() {
      return this.totalAmount;
  }
  
  public void setTotalAmount(BigDecimal totalAmount) {
      this.totalAmount = totalAmount;
  }
  
  public int getTotalTxnCount() {
      return this.totalTxnCount;
  }
  
  public void setTotalTxnCount(int totalTxnCount) {
      this.totalTxnCount = totalTxnCount;
  }
  
  public String getCurrency() {
      return this.currency;
  }
  
  public void setCurrency(String currency) {
      this.currency = currency;
  }
  
  public CoreClosedBatchSummaryTotals getSales() {
    return sales;
  }

  public void setSales(CoreClosedBatchSummaryTotals sales) {
    this.sales = sales;
  }

  public CoreClosedBatchSummaryTotals getVoids() {
    return voids;
  }

  public void setVoids(CoreClosedBatchSummaryTotals voids) {
    this.voids = voids;
  }

  public CoreClosedBatchSummaryTotals getRefunds() {
    return refunds;
  }

  public void setRefunds(CoreClosedBatchSummaryTotals refunds) {
    this.refunds = refunds;
  }

  public String getCardType() {
    return cardType;
  }

  public void setCardType(String cardType) {
    this.cardType = cardType;
  }

  public CoreClosedBatchSummaryTotals getDeclines() {
    return declines;
  }

  public void setDeclines(CoreClosedBatchSummaryTotals declines) {
    this.declines = declines;
  }
}

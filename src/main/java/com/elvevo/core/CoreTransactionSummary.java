/*
 * Holds one transaction of a report list, filled only through setters, one per field. The amount
 * is a BigDecimal and the date a Date, while currency, status and type stay plain strings, so
 * nothing here checks their values.
 */
package com.elvevo.core;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One transaction of a transaction list.
 */
public class CoreTransactionSummary {
    private String uniqueRef;
    private BigDecimal amount;
    private String currency;
    private String cardHolderName;
    private String cardType;
    private String expiryDate;
    private String orderId;
    private Date transactionDate;
    private String transactionStatus;
    private String transactionType;
    private String cardNumber;

    public void setUniqueRef(String uniqueRef) {
        this.uniqueRef = uniqueRef;
    }

    /**
     * Kept exactly as given, with no rounding to the currency's decimals.
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * The Date is stored as passed, not copied, so changing that Date object later changes this
     * record too.
     */
    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    public void setTransactionStatus(String transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }
}

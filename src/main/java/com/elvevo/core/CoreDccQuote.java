package com.elvevo.core;

import java.math.BigDecimal;

/**
 * A class encapsulating an offer for a transaction's DCC acceptance
 * <br/><br/>
 *
 */
public class CoreDccQuote {
    /**
     * The amount is stored as given. It is not worked out from the rate or markup in this class.
     */
    private BigDecimal amount;
    private CoreDccCurrency currency;
    /**
     * The rate and markup are held as double, while the amount is a BigDecimal.
     */
    private double rate;
    private double markup;
    /**
     * Stays null until set. A request controlling acceptance of this quote has to carry this
     * value.
     */
    private String offerReference;
    /**
     * Defaults to false, so a new quote reads as not accepted until it is set.
     */
    private boolean accepted;
    
    /**
     * The converted amount
     */
    public BigDecimal getAmount() {
        return this.amount;
    }
    
    /**
     * Sets the converted amount
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
    
    /**
     * The converted currency
     */
    public CoreDccCurrency getCurrency() {
        return this.currency;
    }
    
    /**
     * Sets the converted currency
     */
    public void setCurrency(CoreDccCurrency currency) {
        this.currency = currency;
    }
    
    /**
     * The exchange rate used for conversion
     */
    public double getRate() {
        return this.rate;
    }
    
    /**
     * Sets the exchange rate used for conversion
     */
    public void setRate(double rate) {
        this.rate = rate;
    }
    
    /**
     * The markup applied to the exchange rate used for conversion
     */
    public double getMarkup() {
        return this.markup;
    }
    
    /**
     * Sets the markup applied to the exchange rate used for conversion
     */
    public void setMarkup(double markup) {
        this.markup = markup;
    }
    
    /**
     * An offer reference. This reference should be sent with any request intended to controll
     * whether the offered quote is accepted or not
     */
    public String getOfferReference() {
        return this.offerReference;
    }
    
    /**
     * Sets an offer reference. This reference should be sent with any request intended to controll
     * whether the offered quote is accepted or not
     */
    public void setOfferReference(String offerReference) {
        this.offerReference = offerReference;
    }
    
    /**
     * A flag to indicate if this offer has been accepted or rejected
     */
    public boolean isAccepted() {
        return this.accepted;
    }
    
    /**
     * Sets a flag to indicate if this offer has been accepted or rejected
     */
    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }
}

package com.elvevo.core;

import java.math.BigDecimal;

/**
 * A utility class wrapping a conveyor object to be used with Core's capture and force capture API for previously
 * approved Pre-Auth transactions
 * <br/><br/>
 *
 */
public class CorePreAuthCapture {
    private String uniqueRef;
    private String operator;
    private BigDecimal amount;
    private CoreTip tip;
    private CoreTax tax;

    public CorePreAuthCapture(String uniqueRef, BigDecimal amount, String operator) {
        // The tip is left null.
        this(uniqueRef, amount, (CoreTip)null, operator);
    }

    public CorePreAuthCapture(String uniqueRef, BigDecimal amount, CoreTip tip) {
        // The two three-argument constructors differ only in their third parameter type. A bare
        // null there is ambiguous and will not compile unless it is cast.
        this(uniqueRef, amount, tip, (String)null);
    }

    /**
     * Tax is not a constructor argument. It stays null unless setTax is called.
     */
    public CorePreAuthCapture(String uniqueRef, BigDecimal amount, CoreTip tip, String operator) {
        this.uniqueRef = uniqueRef;
        this.amount = amount;
        this.operator = operator;
        this.tip = tip;
    }

    public String getUniqueRef() {
        return this.uniqueRef;
    }

    public void setUniqueRef(String uniqueRef) {
        this.uniqueRef = uniqueRef;
    }

    public String getOperator() {
        return this.operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public BigDecimal getAmount() {
        return this.amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public CoreTip getTip() {
        return this.tip;
    }

    public void setTip(CoreTip tip) {
        this.tip = tip;
    }

    /**
     * Sets the tax
     * 
     * @param tax The tax
     */
    public void setTax(CoreTax tax) {
        this.tax = tax;
    }

    /**
     * The tax
     */
    public CoreTax getTax() {
        return this.tax;
    }
}

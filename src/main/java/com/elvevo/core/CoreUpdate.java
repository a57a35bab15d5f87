/*
 * Carries changes to apply to an existing transaction, identified by uniqueRef, as a mutable bean.
 * The constructors chain toward the five-argument form, passing null for each value not given.
 * Signature and operator are never set by any constructor and can only be supplied through their
 * setters.
 */
package com.elvevo.core;

import java.math.BigDecimal;

public class CoreUpdate {
    private String uniqueRef;
    private String email;
    private String mobile;
    private CoreTip tip;
    private BigDecimal totalAmount;
    private CoreSignature signature;
    private String operator;

    /**
     * Sets only the reference, so every other field stays null until a setter runs.
     */
    public CoreUpdate(String uniqueRef) {
        this.uniqueRef = uniqueRef;
    }
    /**
     * For example, new CoreUpdate("r", "e", "m") calls the four-argument form with a null tip,
     * which then calls the five-argument form with a null totalAmount.
     */
    public CoreUpdate(String uniqueRef, String email, String mobile) { this(uniqueRef, email, mobile, null); }
    public CoreUpdate(String uniqueRef, String email, String mobile, CoreTip tip) {
        this(null, uniqueRef, email, mobile, tip);
    }
    /**
     * All five values are stored as given, with no null or range checks.
     */
    public CoreUpdate(BigDecimal totalAmount, String uniqueRef, String email, String mobile, CoreTip tip) {
        this.totalAmount = totalAmount;
        this.uniqueRef = uniqueRef;
        this.email = email;
        this.mobile = mobile;
        this.tip = tip;
    }
    public BigDecimal getTotalAmount() { return totalAmount; }
    public String getEmail() { return email; }
    public String getUniqueRef() { return uniqueRef; }
    public String getMobile() { return mobile; }
    public CoreTip getTip() { return tip; }
    public CoreSignature getSignature() { return signature; }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setSignature(CoreSignature signature) {
        this.signature = signature;
    }

    public void setUniqueRef(String uniqueRef) {
        this.uniqueRef = uniqueRef;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setTip(CoreTip tip) {
        this.tip = tip;
    }

    public String getOperator() { return operator; }

    public void setOperator(String operator) { this.operator = operator; }
}

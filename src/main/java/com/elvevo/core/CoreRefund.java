package com.elvevo.core;

import java.math.BigDecimal;

/**
 * A refund of an earlier sale, by its unique reference.
 */
public class CoreRefund {
    private String uniqueRef;
    private BigDecimal amount;

    public CoreRefund(String uniqueRef, BigDecimal amount) {
        this.uniqueRef = uniqueRef;
        this.amount = amount;
    }

    public String getUniqueRef() {
        return uniqueRef;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}

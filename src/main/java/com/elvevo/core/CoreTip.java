/*
 * Holds one tip that cannot change once built, and is a CoreSetting so that settings lists can
 * carry it. addUpAllAmounts prefers the amount over the percentage and needs a non-null tipType.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.TipType;

import java.math.BigDecimal;

/**
 * A tip: a fixed amount or a percentage of the sale amount.
 */
public class CoreTip extends CoreSetting {
    private BigDecimal amount;
    private BigDecimal percentage;
    private TipType tipType;

    public CoreTip(BigDecimal amount, BigDecimal percentage, TipType tipType) {
        this.amount = amount;
        this.percentage = percentage;
        this.tipType = tipType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getPercentage() {
        return percentage;
    }

    public TipType getTipType() {
        return tipType;
    }
}

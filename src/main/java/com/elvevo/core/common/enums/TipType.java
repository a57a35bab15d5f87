package com.elvevo.core.common.enums;

/**
 * How a tip is given: a percentage of the amount or a fixed amount.
 */
public enum TipType {
    PERCENTAGE,
    FIXED_AMOUNT
}

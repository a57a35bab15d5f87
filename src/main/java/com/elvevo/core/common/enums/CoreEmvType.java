package com.elvevo.core.common.enums;

/**
 * EMV flow of the device: the standard flow, or quick chip where the card may be removed before the host answers.
 */
public enum CoreEmvType {
    STANDARD,
    QUICK_CHIP
}

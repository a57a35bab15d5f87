package com.elvevo.core.common.enums;

/**
 * Account of a debit sale. CHECKING and SAVINGS are sent as DEBIT, DEFAULT as CARD.
 */
public enum DebitAccountType {
    DEFAULT,
    CHECKING,
    SAVINGS
}

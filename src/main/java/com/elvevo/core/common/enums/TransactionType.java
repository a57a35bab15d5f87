package com.elvevo.core.common.enums;

/**
 * Kind of sale. SALE is the default; PRE_AUTH is sent as an authorization; OFFLINE_DECLINE marks a sale the card declined offline.
 */
public enum TransactionType {
    SALE,
    PRE_AUTH,
    OFFLINE_DECLINE
}

package com.elvevo.core.common.enums;

/**
 * Contactless wallet used for a sale, when the response tells it.
 */
public enum CtlsWalletType {
    UNAVAILABLE
}

package com.elvevo.core.common.enums;

/**
 * How the card was read, as the gateway's entry_mode tells it.
 */
public enum InputMethod {
    INPUT_METHOD_KEYED,
    INPUT_METHOD_MSR_SIGNATURE,
    INPUT_METHOD_ICC,
    INPUT_METHOD_CONTACTLESS_ICC,
    INPUT_METHOD_CONTACTLESS_MSR
}

package com.elvevo.core.common.enums;

/**
 * State of the payment device held in the TerminalContext.
 */
public enum DeviceState {
    BUSY,
    READY,
    CONNECTING,
    INITIALIZING,
    RELEASING_RESOURCES,
    DISCONNECTED
}

package com.elvevo.core.common.enums;

/**
 * State of the terminal held in the TerminalContext.
 */
public enum TerminalState {
    PENDING_INIT,
    INITIALIZING,
    READY
}

package com.elvevo.core.common.enums;

/**
 * Terminal types. CHP is the card-present terminal.
 */
public enum TerminalType {
    CHP
}

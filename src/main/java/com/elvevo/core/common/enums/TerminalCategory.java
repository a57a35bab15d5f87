package com.elvevo.core.common.enums;

/**
 * Category of the terminal set on the plugin and sent with a sale.
 */
public enum TerminalCategory {
    ATTENDED_TERMINAL
}

package com.elvevo.core.common.enums;

/**
 * State of a transaction in a report filter. The gateway of this build takes no state.
 */
public enum CoreTransactionState {

}

package com.elvevo.core.common.enums;

/**
 * Why a chip sale fell back to the magnetic stripe.
 */
public enum FallbackReason {
    EMPTY_CANDIDATE_LIST
}

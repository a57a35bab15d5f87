package com.elvevo.core.common.enums;

/**
 * Card verification codes as the gateway returns them in cvv2_response.
 */
public enum CvvResponseCode {
    M, N, P, S, U
}

package com.elvevo.core.common.enums;

/**
 * Address verification codes as the gateway returns them in avs_response.
 */
public enum AvsResponseCode {
    A, B, C, D, E, G, I, M, N, P, R, S, U, W, X, Y, Z
}

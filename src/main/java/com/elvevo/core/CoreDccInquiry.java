package com.elvevo.core;

/**
 * A currency conversion (DCC) inquiry.
 */
public class CoreDccInquiry {
}

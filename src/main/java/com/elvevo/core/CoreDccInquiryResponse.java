package com.elvevo.core;

/**
 * A currency conversion (DCC) offer.
 */
public class CoreDccInquiryResponse {
}

package com.elvevo.core;

/**
 * An EBT balance inquiry.
 */
public class CoreBalanceInquiryEbt {
}

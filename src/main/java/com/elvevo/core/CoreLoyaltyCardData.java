package com.elvevo.core;

/**
 * Loyalty card data read by a device.
 */
public class CoreLoyaltyCardData {
}

package com.elvevo.core;

/**
 * A tax applied to an amount.
 */
public class CoreTax {
}

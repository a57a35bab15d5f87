package com.elvevo.core;

/**
 * A currency offered for conversion.
 */
public class CoreDccCurrency {
}

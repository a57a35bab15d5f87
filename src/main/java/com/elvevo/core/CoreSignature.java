package com.elvevo.core;

/**
 * The cardholder signature of a sale.
 */
public class CoreSignature {
}

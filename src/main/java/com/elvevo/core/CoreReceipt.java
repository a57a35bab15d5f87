package com.elvevo.core;

/**
 * A receipt of a transaction.
 */
public class CoreReceipt {
}

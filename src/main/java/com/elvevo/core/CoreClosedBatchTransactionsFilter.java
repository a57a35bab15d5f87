package com.elvevo.core;

/**
 * Which closed batch to list the transactions of.
 */
public class CoreClosedBatchTransactionsFilter {
}

package com.elvevo.core;

/**
 * A transaction report answer.
 */
public class CoreTransactionReports {
}

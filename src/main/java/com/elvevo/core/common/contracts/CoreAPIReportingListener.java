/*
 * Six result callbacks for reporting requests: a single transaction comes as a CoreResponse, and
 * lists of transactions come as CoreTransactions.
 */
package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreCloseBatchResponse;
import com.elvevo.core.CoreClosedBatchesDataResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreTransactionReports;
import com.elvevo.core.CoreTransactions;

/**
 * Answers to reporting requests: transaction lists, single transactions, batches and reports.
 */
public interface CoreAPIReportingListener extends CoreAPIErrorListener {
    void onTransactionListResponse(CoreTransactions transactions);
    void onTransactionRetrieved(CoreResponse response);
    void onRequestCloseBatchResponse(CoreCloseBatchResponse response);
    void onTransactionReportRetrieved(CoreTransactionReports reports);
    void onClosedBatchesSummaryResponse(CoreClosedBatchesDataResponse response);
    /**
     * This takes the same CoreTransactions type as onTransactionListResponse, so only the callback
     * tells a closed batch list apart from a transaction list.
     */
    void onClosedBatchTransactionsResponse(CoreTransactions transactions);
}

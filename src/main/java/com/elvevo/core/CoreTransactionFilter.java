/*
 * Carries the criteria for a transaction query as a serializable bean. Every field is an object
 * type, so each starts null until its setter runs. Setters store values exactly as given, with no
 * checks between fields, so a start date later than the end date is kept unchanged.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.CoreTransactionState;

import java.io.Serializable;
import java.util.Date;

public class CoreTransactionFilter implements Serializable {
    /**
     * Boxed, so null stays distinct from an explicit 0.
     */
    private Integer resultsPerPage;
    private CoreTransactionState state;
    /**
     * The setter keeps the caller's Date reference, so mutating that Date afterwards also changes
     * this filter; the same holds for endDate and settlementDate.
     */
    private Date startDate;
    private Date endDate;
    private String orderId;
    private String uniqueRef;
    /**
     * Held as an opaque string and returned unchanged by getNext.
     */
    private String next;
    /**
     * A Boolean with three states: null when never set, otherwise the true or false the caller
     * passed.
     */
    private Boolean includeTipAndTax;
    private Date settlementDate;
    private String resourceType;
    private String operator;
    private String customerName;
    /**
     * No length or digit check is applied to these two fields, so any string, including an empty
     * one, is stored.
     */
    private String panFirstSix;
    private String panLastFour;
    /**
     * Free text; no check ties it to the state field, so both can be set at once.
     */
    private String statusGroup;

    public Integer getResultsPerPage()
    {
        return resultsPerPage;
    }
    public void setResultsPerPage(Integer resultsPerPage) { this.resultsPerPage = resultsPerPage; }
    public CoreTransactionState getState() {
        return state;
    }
    public void setState(CoreTransactionState state) {
        this.state = state;
    }
    public Date getStartDate() {
        return startDate;
    }
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
    public Date getEndDate() {
        return endDate;
    }
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
    public String getOrderId() {
        return orderId;
    }
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
    public String getUniqueRef() { return uniqueRef; }
    public void setUniqueRef(String uniqueRef) { this.uniqueRef = uniqueRef; }
    public String getNext()
    {
        return next;
    }
    public void setNext(String next)
    {
        this.next = next;
    }
    public Boolean getIncludeTipAndTax() { return includeTipAndTax; }
    public void setIncludeTipAndTax(Boolean includeTipAndTax) { this.includeTipAndTax = includeTipAndTax; }
    public Date getSettlementDate() { return settlementDate; }
    public void setSettlementDate(Date settlementDate) { this.settlementDate = settlementDate; }
    public String getResourceType() { return resourceType; }
    public void setResourceType(String resourceType) { this.resourceType = resourceType; }
    public String getOperator() { return operator; }
    public void setOperator(String operator) { this.operator = operator; }
    public String getCustomerName() { return customerName; }
    public void setCustomerName(String customerName) { this.customerName = customerName; }
    public String getPanFirstSix() { return panFirstSix; }
    public void setPanFirstSix(String panFirstSix) { this.panFirstSix = panFirstSix; }
    public String getPanLastFour() { return panLastFour; }

    public void setPanLastFour(String panLastFour) { this.panLastFour = panLastFour; }
    public String getStatusGroup() { return statusGroup; }
    public void setStatusGroup(String statusGroup) { this.statusGroup = statusGroup; }

}

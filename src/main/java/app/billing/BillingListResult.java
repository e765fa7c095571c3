/*
 * Holds a BillingResult and a list in final fields, set by the constructor with the result first,
 * and returns them through getters.
 */
package app.billing;

import java.util.List;

public final class BillingListResult {
    private final List list;
    private final com.android.billingclient.api.BillingResult billingResult;

    public BillingListResult(com.android.billingclient.api.BillingResult billingResult, List list) {
        this.list = list;
        this.billingResult = billingResult;
    }

    public final com.android.billingclient.api.BillingResult getBillingResult() {
        return billingResult;
    }

    public final List getList() {
        return list;
    }
}

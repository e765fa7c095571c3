/*
 * Callback that receives a billing result together with a list.
 */
package app.billing;

import java.util.List;

public interface BillingListListener {
    void onResponse(com.android.billingclient.api.BillingResult billingResult, List list);
}

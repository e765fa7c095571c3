/*
 * Builds the map from SKU to delegate that routes binding and clicks. It holds at most one
 * subscription delegate, chosen from the saved or current premium state, plus the coupon and
 * referral delegates. getSkusByType lists the keys whose delegate reports a given billing type.
 */
package app.billing.ui;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import premium.PremiumActivator;
import util.Prefs;
import purchase.BillingHost;

public class UiDelegatesFactory {
    private final Map<String, BaseProductDelegate> delegates = new HashMap<String, BaseProductDelegate>();

    public UiDelegatesFactory(BillingHost host) {
        String savedSku = Prefs.getString(host.getScreen().getActivity(), "__PREMIUM_SKU__", "");
        Log.d("UiDelegatesFactory", "Existing Premium SKU: " + savedSku);
        // A saved premium SKU selects its own delegate. A saved value that matches none of the
        // three registers no subscription delegate.
        if (savedSku.compareTo("") != 0) {
            if (savedSku.compareTo("pelralor_premium_yearly_subscription") == 0) {
                this.delegates.put("pelralor_premium_yearly_subscription", new PremiumSubsDelegate(host));
            }
            if (savedSku.compareTo("pelralor_yearly_subscription") == 0) {
                this.delegates.put("pelralor_yearly_subscription", new YearlySubsDelegate(host));
            }
            if (savedSku.compareTo("pelralor_month_free_yearly_subscription") == 0) {
                this.delegates.put("pelralor_month_free_yearly_subscription", new MonthFreeSubsDelegate(host));
            }
        } else {
            // With nothing saved, the activator's premium SKU decides, and any unknown value falls
            // back to the premium yearly delegate.
            String currentSku = new PremiumActivator(host.getScreen().getActivity()).getPremiumSku();
            if (currentSku.compareTo("pelralor_month_free_yearly_subscription") == 0) {
                this.delegates.put("pelralor_month_free_yearly_subscription", new MonthFreeSubsDelegate(host));
            } else if (currentSku.compareTo("pelralor_yearly_subscription") == 0) {
                this.delegates.put("pelralor_yearly_subscription", new YearlySubsDelegate(host));
            } else {
                this.delegates.put("pelralor_premium_yearly_subscription", new PremiumSubsDelegate(host));
            }
        }
        this.delegates.put("pelralor_coupon", new CouponDelegate(host));
        this.delegates.put("pelralor_referral", new ReferralDelegate(host));
    }

    /**
     * Example: with the yearly SKU saved, "subs" returns that SKU and "inapp" returns the coupon
     * and referral keys. They come in HashMap iteration order, which is unspecified.
     */
    public final List getSkusByType(String type) {
        List skus = new ArrayList();
        for (String sku : this.delegates.keySet()) {
            if (this.delegates.get(sku).getType().equals(type)) {
                skus.add(sku);
            }
        }
        return skus;
    }

    public void bindDelegate(Product product, ProductViewHolder viewHolder) {
        // The product's SKU must be a registered key; otherwise get returns null and the call
        // throws NullPointerException.
        this.delegates.get(product.getSku()).bind(product, viewHolder);
    }

    public void handleDelegateClick(Product product) {
        this.delegates.get(product.getSku()).onPurchaseClick(product);
    }
}

/*
 * Binds the premium yearly subscription row and, on click, starts the store purchase flow with its
 * SKU and payload.
 */
package app.billing.ui;

import app.resources.DrawableRes;
import app.resources.StringIds;
import purchase.BillingHost;

public class PremiumSubsDelegate extends BaseProductDelegate {
    public PremiumSubsDelegate(BillingHost host) {
        super(host);
    }

    @Override
    public String getType() {
        return "subs";
    }

    @Override
    public void bind(Product product, ProductViewHolder viewHolder) {
        super.bind(product, viewHolder);
        // The button label depends on host.isPremium: manage for premium users, subscribe for
        // everyone else.
        if (host.isPremium()) {
            viewHolder.actionButton.setText(StringIds.manageSubscription);
        } else {
            viewHolder.actionButton.setText(StringIds.subscribe);
        }
        viewHolder.icon.setImageResource(DrawableRes.premiumYearly);
        // Unlike the other subscription rows, this subtitle joins two fixed strings with a space
        // and puts in no price.
        String format = host.getScreen().getActivity().getResources().getString(StringIds.subscriptionInfo) + " " + host.getScreen().getActivity().getResources().getString(StringIds.premiumYearlyInfo);
        viewHolder.subtitle.setText(format);
    }

    @Override
    public void onPurchaseClick(Product product) {
        // Null products are skipped.
        if (product != null) {
            host.getScreen().launchPurchase(product.getSku(), product.getPayload());
        }
    }
}

/*
 * Binds the yearly subscription row with a subtitle that includes the price, and starts the store
 * purchase flow on click.
 */
package app.billing.ui;

import app.resources.DrawableRes;
import app.resources.StringIds;
import purchase.BillingHost;

public class YearlySubsDelegate extends BaseProductDelegate {
    public YearlySubsDelegate(BillingHost host) {
        super(host);
    }

    @Override
    public String getType() {
        return "subs";
    }

    @Override
    public void bind(Product product, ProductViewHolder viewHolder) {
        super.bind(product, viewHolder);
        // Premium users get the manage label; everyone else gets the subscribe label.
        if (host.isPremium()) {
            viewHolder.actionButton.setText(StringIds.manageSubscription);
        } else {
            viewHolder.actionButton.setText(StringIds.subscribe);
        }
        viewHolder.icon.setImageResource(DrawableRes.yearly);
        String subtitle = host.getScreen().getActivity().getResources().getString(StringIds.subscriptionInfo);
        String priceInfo = host.getScreen().getActivity().getResources().getString(StringIds.yearlyInfo);
        // The price view already holds the product price from super.bind. It replaces $PRICE in
        // yearlyInfo, and the result is added after subscriptionInfo and a space.
        subtitle = subtitle + " " + priceInfo.replace("$PRICE", viewHolder.price.getText());
        viewHolder.subtitle.setText(subtitle);
    }

    @Override
    public void onPurchaseClick(Product product) {
        // Without a product nothing is launched.
        if (product != null) {
            host.getScreen().launchPurchase(product.getSku(), product.getPayload());
        }
    }
}

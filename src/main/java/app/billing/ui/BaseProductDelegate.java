/*
 * Base for the row delegates. It binds the description, price and enabled button that every row
 * shares; each subclass supplies its billing type and click action.
 */
package app.billing.ui;

import purchase.BillingHost;

public abstract class BaseProductDelegate {
    protected final BillingHost host;

    public BaseProductDelegate(BillingHost host) {
        this.host = host;
    }

    public void bind(Product product, ProductViewHolder viewHolder) {
        viewHolder.summary.setText(product.getDescription());
        viewHolder.price.setText(product.getPrice());
        viewHolder.actionButton.setEnabled(true);
    }

    public abstract String getType();

    public abstract void onPurchaseClick(Product product);
}

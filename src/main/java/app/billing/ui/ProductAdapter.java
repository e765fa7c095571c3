/*
 * Connects the list to the SKU delegates. makeViewHolder inflates a layout for each view type, and
 * bindProduct sets the title and hands non-header products to their delegate. onBuyClick looks up
 * the clicked position through the SkuProvider and routes the product to that same delegate. Every
 * holder built here gets this adapter as its click listener.
 */
package app.billing.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.resources.LayoutIds;
import purchase.BillingHost;

public class ProductAdapter implements ProductViewHolder.BuyClickListener {
    private final SkuProvider provider;
    private final UiDelegatesFactory delegates;

    public ProductAdapter(SkuProvider provider, BillingHost host) {
        this.provider = provider;
        this.delegates = new UiDelegatesFactory(host);
    }

    @Override
    public void onBuyClick(int position) {
        Product item = provider.getProduct(position);
        // If the provider returns null, the click does nothing.
        if (item != null) {
            delegates.handleDelegateClick(item);
        }
    }

    public UiDelegatesFactory getDelegates() {
        return this.delegates;
    }

    public void bindProduct(Product product, ProductViewHolder viewHolder) {
        if (product != null) {
            viewHolder.title.setText(product.getTitle());
            // Kind 0 rows get only the title and never reach a delegate.
            if (product.getKind() != 0) {
                this.delegates.bindDelegate(product, viewHolder);
            }
        }
    }

    public final ProductViewHolder makeViewHolder(ViewGroup viewGroup, int viewType) {
        View view;

        // View type 0 is the header, 2 the coupon row and 3 the referral row; 2 and 3 are also the
        // kinds Product gives those entries. Any other type gets the subscription layout.
        if (viewType == 0) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.headerItem, viewGroup, false);
            return new ProductViewHolder(view, this);
        } else if (viewType == 2) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.couponItem, viewGroup, false);
            return new ProductViewHolder(view, this);
        } else if (viewType == 3) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.referralItem, viewGroup, false);
            return new ProductViewHolder(view, this);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.subscriptionItem, viewGroup, false);
            return new ProductViewHolder(view, this);
        }
    }
}

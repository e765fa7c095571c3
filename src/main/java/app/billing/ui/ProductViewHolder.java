/*
 * Keeps one row's title, price, summary, icon, button and subtitle views, and passes button clicks
 * to a BuyClickListener with the holder's current adapter position.
 */
package app.billing.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.IdRes;

public final class ProductViewHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public TextView price;
    public TextView summary;
    public ImageView icon;
    public Button actionButton;
    public TextView subtitle;

    public ProductViewHolder(View view, final BuyClickListener listener) {
        super(view);
        // findViewById returns null for ids that the inflated layout lacks, so any of these fields
        // can be null. Delegates that write the price, summary or button need layouts that contain
        // those views.
        this.title = (TextView) view.findViewById(IdRes.title);
        this.price = (TextView) view.findViewById(IdRes.price);
        this.summary = (TextView) view.findViewById(IdRes.summary);
        this.icon = (ImageView) view.findViewById(IdRes.icon);
        this.actionButton = (Button) view.findViewById(IdRes.buyButton);
        this.subtitle = (TextView) view.findViewById(IdRes.subtitle);
        // Only rows whose layout has a buy button get a click handler.
        if (this.actionButton != null) {
            this.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Calls the listener with the value of getAdapterPosition() at the moment of the click, not a
                    // value captured when the holder was built.
                    listener.onBuyClick(ProductViewHolder.this.getAdapterPosition());
                }
            });
        }
    }

    /**
     * ProductAdapter implements this and maps the position to a product.
     */
    public interface BuyClickListener {
        void onBuyClick(int position);
    }
}

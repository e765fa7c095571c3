/*
 * Holds one row's data. Store-backed entries copy SKU, title, price and description from
 * SkuDetails and take a kind and payload from the caller; the coupon and referral constructors set
 * a fixed SKU and kind.
 */
package app.billing.ui;

import com.android.billingclient.api.SkuDetails;

public class Product {
    private String sku;
    private String title;
    private String price;
    private String description;
    /**
     * ProductAdapter binds only the title for kind 0 rows; every other kind goes to the delegate
     * registered for the SKU.
     */
    private int kind;
    private String payload;

    public Product(SkuDetails skuDetails, int kind, String payload) {
        this.sku = skuDetails.getSku();
        this.title = skuDetails.getTitle();
        this.price = skuDetails.getPrice();
        this.description = skuDetails.getDescription();
        this.kind = kind;
        this.payload = payload;
    }

    public String getDescription() {
        return this.description;
    }

    public String getPrice() {
        return this.price;
    }

    public int getKind() {
        return this.kind;
    }

    public String getSku() {
        return this.sku;
    }

    public String getPayload() {
        return this.payload;
    }

    public String getTitle() {
        return this.title;
    }

    // Referral entry (kind 3), not backed by store details
    public Product(String title) {
        // Price, payload and description stay null for this entry.
        this.title = title;
        this.kind = 3;
        this.sku = "pelralor_referral";
    }

    // Coupon entry (kind 2), not backed by store details
    public Product(String title, String description) {
        // Price and payload stay null.
        this.title = title;
        this.kind = 2;
        this.description = description;
        this.sku = "pelralor_coupon";
    }
}

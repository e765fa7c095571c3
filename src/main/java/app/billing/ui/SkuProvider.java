/*
 * Supplies the product at a list position; callers ignore null results.
 */
package app.billing.ui;

public interface SkuProvider {
    Product getProduct(int position);
}

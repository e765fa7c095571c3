/*
 * Carries one product type string. It can only be made through a Builder, whose build refuses a
 * null type with IllegalArgumentException. The constructor copies the type out of the builder
 * through the static getProductType accessor.
 */
package app.billing;

public final class ProductTypeParams {
    private final String productType;

    ProductTypeParams(Builder builder, ProductTypeParamsTag tag) {
        productType = Builder.getProductType(builder);
    }

    public static Builder newBuilder() {
        return new Builder(null);
    }

    public final String getProductType() {
        return productType;
    }

    public static class Builder {
        private String productType;

        Builder(ProductTypeParamsTag tag) {
        }

        static String getProductType(Builder builder) {
            return builder.productType;
        }

        public ProductTypeParams build() {
            // Only null is rejected here; any non-null string, empty or not, is accepted.
            if (productType != null) {
                return new ProductTypeParams(this, null);
            }
            throw new IllegalArgumentException("Product type must be set");
        }

        public Builder setProductType(String str) {
            this.productType = str;
            return this;
        }
    }
}

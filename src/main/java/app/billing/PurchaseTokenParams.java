/*
 * Carries a purchase token and can only be made through Builder. Builder.build rejects a null
 * token with IllegalArgumentException. Otherwise it creates an empty instance and writes the token
 * in through the static setPurchaseToken.
 */
package app.billing;

public final class PurchaseTokenParams {
    private String purchaseToken;

    public static Builder newBuilder() {
        return new Builder(null);
    }

    public String getPurchaseToken() {
        return this.purchaseToken;
    }

    PurchaseTokenParams(PurchaseTokenParamsTag tag) {
    }

    static void setPurchaseToken(PurchaseTokenParams params, String str) {
        params.purchaseToken = str;
    }

    public static final class Builder {
        private String purchaseToken;

        Builder(PurchaseTokenParamsTag tag) {
        }

        public PurchaseTokenParams build() {
            String str = this.purchaseToken;
            if (str != null) {
                // The constructor ignores its tag, so null is passed; the cast selects this
                // constructor's parameter type.
                PurchaseTokenParams params = new PurchaseTokenParams((PurchaseTokenParamsTag) null);
                PurchaseTokenParams.setPurchaseToken(params, str);
                return params;
            }
            throw new IllegalArgumentException("Purchase token must be set");
        }

        public Builder setPurchaseToken(String str) {
            this.purchaseToken = str;
            return this;
        }
    }
}

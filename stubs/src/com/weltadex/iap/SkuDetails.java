/* Stand-in for the in-app billing library: the store's listing of one product. */
package com.weltadex.iap;

public class SkuDetails {
    public final String productId;
    public final String priceText;
    public final String currency;
    public final Double priceValue;

    public SkuDetails(String productId, String priceText, String currency, Double priceValue) {
        this.productId = productId;
        this.priceText = priceText;
        this.currency = currency;
        this.priceValue = priceValue;
    }

    @Override
    public String toString() {
        return "SkuDetails{productId=" + productId + ", priceText=" + priceText
                + ", currency=" + currency + ", priceValue=" + priceValue + "}";
    }
}

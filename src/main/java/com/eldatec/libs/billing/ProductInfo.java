/*
 * Immutable product record; GoogleBilling reads price and title from the store's JSON, and they
 * are empty strings when absent.
 */
package com.eldatec.libs.billing;

public class ProductInfo {

    public final String productId;
    public final String price;
    public final String title;

    public ProductInfo(String productId, String price, String title) {
        this.productId = productId;
        this.price = price;
        this.title = title;
    }
}

// Stand-in for Amazon's Appstore SDK.
package com.amazon.device.iap.model;

/**
 * The SDK's Product exposes getters, not public fields.
 */
public class Product {

    public final String sku;
    public final String price;
    public final String title;

    public Product(String sku, String price, String title) {
        this.sku = sku;
        this.price = price;
        this.title = title;
    }
}

// Stand-in for Amazon's Appstore SDK.
package com.amazon.device.iap.model;

/**
 * The SDK's Receipt exposes getters, not public fields.
 */
public class Receipt {

    public final String receiptId;
    public final String sku;
    public final boolean canceled;

    public Receipt(String receiptId, String sku, boolean canceled) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.canceled = canceled;
    }
}

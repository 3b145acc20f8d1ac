/*
 * Immutable purchase record kept by product id; token is what consuming sends, and purchaseData
 * and signature hold the Play Store's signed JSON, null for Amazon receipts.
 */
package com.eldatec.libs.billing;

public class PurchaseInfo {

    public final String productId;
    public final String token;
    public final String purchaseData;
    public final String signature;

    public PurchaseInfo(String productId, String token, String purchaseData, String signature) {
        this.productId = productId;
        this.token = token;
        this.purchaseData = purchaseData;
        this.signature = signature;
    }
}

/*
 * Callbacks through which the Google and Amazon backends report startup, list refreshes,
 * purchases, consumes and caught exceptions.
 */
package com.eldatec.libs.billing;

public interface BillingListener {

    void onProductsUpdateFinished(boolean success);

    void onPurchasesUpdateFinished(boolean success);

    void onBillingStarted(boolean success);

    /**
     * As both backends call it, purchaseInfo is null for CANCELED, FAILED and ALREADY_OWNED, and
     * set for SUCCESS and INVALID.
     */
    void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult purchaseResult);

    void onConsumeFinished(String token, boolean success);

    void onCancelProduct(String productId);

    void onRefundProduct(String productId);

    void onException(Exception exception);

    void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo);
}

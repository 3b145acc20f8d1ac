/*
 * Forwards every callback unchanged to the wrapped listener, adding one side effect: a successful
 * purchase marks the user as paying through the BillingManager given to setBillingManager. The
 * manager may be set after construction; until then, successful purchases are only forwarded.
 */
package com.eldatec.libs.billing.utils;

import android.content.Context;

import com.eldatec.libs.billing.*;

public class BroadcastBillingListener implements BillingListener {

    private final BillingListener listener;
    /**
     * Null until setBillingManager is called; checked before each use.
     */
    private BillingManager billingManager;

    public BroadcastBillingListener(Context context, BillingListener listener) {
        this.listener = listener;
    }

    public void setBillingManager(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public void onProductsUpdateFinished(boolean success) {
        listener.onProductsUpdateFinished(success);
    }

    @Override
    public void onPurchasesUpdateFinished(boolean success) {
        listener.onPurchasesUpdateFinished(success);
    }

    @Override
    public void onBillingStarted(boolean success) {
        listener.onBillingStarted(success);
    }

    @Override
    public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult purchaseResult) {
        // setPayingUser runs before the wrapped listener's callback; any other result, INVALID
        // included, leaves the flag alone.
        if(purchaseResult == PurchaseResult.SUCCESS && billingManager != null) {
            billingManager.setPayingUser(true);
        }
        listener.onPurchaseFinished(purchaseInfo, purchaseResult);
    }

    @Override
    public void onConsumeFinished(String token, boolean success) {
        listener.onConsumeFinished(token, success);
    }

    @Override
    public void onCancelProduct(String productId) {
        listener.onCancelProduct(productId);
    }

    @Override
    public void onRefundProduct(String productId) {
        listener.onRefundProduct(productId);
    }

    @Override
    public void onException(Exception exception) {
        listener.onException(exception);
    }

    @Override
    public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
        listener.onSubscriptionExpirationUpdated(purchaseInfo);
    }
}

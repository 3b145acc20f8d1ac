/*
 * Holds the state shared by the store backends: the configured product ids, productsMap from
 * product updates, and purchases keyed by product id, both maps in insertion order. Subclasses
 * supply the store calls and consume; consumeProduct looks up the stored purchase, consumes it,
 * and drops it only when consume reports success.
 */
package com.eldatec.libs.billing.internal;

import android.app.Activity;

import com.eldatec.libs.billing.*;

import java.util.*;

public abstract class BaseBilling implements IBilling {

    protected final List<String> products;
    protected final BillingAnalytics analytics;
    protected final BillingListener listener;
    protected final Map<String, ProductInfo> productsMap = new LinkedHashMap<>();
    protected final Map<String, PurchaseInfo> purchases = new LinkedHashMap<>();

    protected BaseBilling(List<String> products, BillingAnalytics analytics, BillingListener listener) {
        // A null list becomes an empty one, so the backends can iterate products without a check.
        this.products = products == null ? new ArrayList<String>() : products;
        this.analytics = analytics;
        this.listener = listener;
    }

    @Override
    public void requestPurchase(String productID, Activity activity) {
        requestPurchase(productID, activity, null, null);
    }

    @Override
    public void requestSubscription(String productId, Activity activity) {
        requestSubscription(productId, activity, null, null, null);
    }

    @Override
    public void consumeProduct(ConsumeOperation operation) {
        PurchaseInfo purchase = purchases.get(operation.productId);
        // Without a stored purchase the store isn't asked, and the listener gets a null token with
        // false.
        boolean consumed = purchase != null && consume(purchase);
        if(consumed) {
            purchases.remove(operation.productId);
        }
        listener.onConsumeFinished(purchase == null ? null : purchase.token, consumed);
    }

    protected abstract boolean consume(PurchaseInfo purchase);

    @Override
    public List<ProductInfo> getProductsList() {
        // Returns copies, so callers can't change the maps; the records themselves are shared.
        return new ArrayList<>(productsMap.values());
    }

    @Override
    public List<PurchaseInfo> getPurchases() {
        return new ArrayList<>(purchases.values());
    }

    @Override
    public ProductInfo getProduct(String productId) {
        return productsMap.get(productId);
    }

    @Override
    public PurchaseInfo getPurchase(String productId) {
        return purchases.get(productId);
    }
}

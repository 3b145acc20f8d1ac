/*
 * Connects the shared billing state to the Amazon Appstore. Requests go out through static
 * PurchasingService calls, and the answers come back through this object's PurchasingListener
 * methods, registered in the constructor; those methods fill productsMap and purchases and then
 * notify the listener. Each purchase is stored by SKU with its receipt id as token, so consuming
 * later hands that id to notifyFulfillment. Startup is reported successful at once, with no store
 * check.
 */
package com.eldatec.libs.billing.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.*;
import com.eldatec.libs.billing.*;
import com.eldatec.libs.billing.internal.BaseBilling;

import java.util.*;

public class AmazonBilling extends BaseBilling implements PurchasingListener {

    public AmazonBilling(Context context, List<String> products, BillingAnalytics analytics, BillingListener listener) {
        super(products, analytics, listener);
        // Registration must come before any request, because every answer is delivered to the
        // registered listener.
        PurchasingService.registerListener(context, this);
        listener.onBillingStarted(true);
    }

    @Override
    public boolean checkIfBillingIsAvailable() {
        return true;
    }

    @Override
    public void requestPurchase(String productID, Activity activity, String location, Map<String, String> customTrackingParams) {
        analytics.trackPurchaseRequest(productID, location, customTrackingParams);
        PurchasingService.purchase(productID);
    }

    @Override
    public void requestSubscription(String productId, Activity activity, String gameLocation,
                                    Map<String, String> customTrackingParams, String[] subscriptionIdsToReplace) {
        requestPurchase(productId, activity, gameLocation, customTrackingParams);
    }

    @Override
    protected boolean consume(PurchaseInfo purchase) {
        // Always returns true, so BaseBilling.consumeProduct removes the purchase right after
        // reporting fulfillment of its receipt id.
        PurchasingService.notifyFulfillment(purchase.token);
        return true;
    }

    @Override
    public void updateProductsList() {
        // One request covers every configured id; the HashSet drops duplicate ids.
        PurchasingService.getProductData(new HashSet<>(products));
    }

    @Override
    public void updatePurchasesList() {
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // the Appstore answers through PurchasingListener
    }

    @Override
    public void onDestroy() {
        // the Appstore holds nothing to release
    }

    @Override
    public void onProductDataResponse(RequestStatus status, Map<String, Product> products) {
        // On failure nothing is stored, yet the listener is still told; entries from earlier
        // successes are never removed.
        if(status == RequestStatus.SUCCESSFUL) {
            for(Product product : products.values()) {
                productsMap.put(product.sku, new ProductInfo(product.sku, product.price, product.title));
            }
        }
        listener.onProductsUpdateFinished(status == RequestStatus.SUCCESSFUL);
    }

    @Override
    public void onPurchaseResponse(RequestStatus status, Receipt receipt) {
        if(status == RequestStatus.SUCCESSFUL) {
            listener.onPurchaseFinished(keep(receipt), PurchaseResult.SUCCESS);
        } else {
            // No receipt comes back: ALREADY_PURCHASED becomes ALREADY_OWNED, and every other
            // failing status becomes FAILED.
            listener.onPurchaseFinished(null, status == RequestStatus.ALREADY_PURCHASED ? PurchaseResult.ALREADY_OWNED : PurchaseResult.FAILED);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(RequestStatus status, List<Receipt> receipts) {
        if(status == RequestStatus.SUCCESSFUL) {
            for(Receipt receipt : receipts) {
                // A canceled receipt drops the stored purchase for its SKU; SKUs missing from the
                // list keep whatever was stored.
                if(receipt.canceled) {
                    purchases.remove(receipt.sku);
                } else {
                    keep(receipt);
                }
            }
        }
        listener.onPurchasesUpdateFinished(status == RequestStatus.SUCCESSFUL);
    }

    /**
     * Stores before returning, so the listener's onPurchaseFinished already finds the purchase; a
     * later receipt for the same SKU replaces it.
     */
    private PurchaseInfo keep(Receipt receipt) {
        PurchaseInfo purchase = new PurchaseInfo(receipt.sku, receipt.receiptId, null, null);
        purchases.put(receipt.sku, purchase);
        return purchase;
    }
}

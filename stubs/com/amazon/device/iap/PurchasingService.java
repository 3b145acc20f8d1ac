// Stand-in for Amazon's Appstore SDK: answers unpaid, failing every purchase.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.*;

import java.util.*;

/**
 * Answers at once on the calling thread; the SDK answers later through the listener.
 */
public final class PurchasingService {

    private static PurchasingListener listener;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getProductData(Set<String> skus) {
        Map<String, Product> products = new HashMap<>();
        for(String sku : skus) {
            products.put(sku, new Product(sku, null, sku));
        }
        listener.onProductDataResponse(RequestStatus.SUCCESSFUL, products);
    }

    public static void purchase(String sku) {
        listener.onPurchaseResponse(RequestStatus.FAILED, null);
    }

    public static void getPurchaseUpdates(boolean reset) {
        listener.onPurchaseUpdatesResponse(RequestStatus.SUCCESSFUL, new ArrayList<Receipt>());
    }

    public static void notifyFulfillment(String receiptId) {
    }
}

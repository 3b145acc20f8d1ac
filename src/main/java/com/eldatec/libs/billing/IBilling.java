/*
 * Contract that each billing provider implements. BillingManager forwards its public calls to one
 * instance of it, passing arguments through unchanged, except that consumption arrives as a
 * ConsumeOperation.
 */
package com.eldatec.libs.billing;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.UiThread;

import com.eldatec.libs.billing.internal.ConsumeOperation;

import java.util.List;
import java.util.Map;

public interface IBilling {

    boolean checkIfBillingIsAvailable();

    /**
     * UiThread marks the purchase and subscription requests as calls for the main thread, since
     * they start from an Activity.
     */
    @UiThread void requestPurchase(String productID, Activity activity);

    @UiThread void requestPurchase(String productID, Activity activity, String location, Map<String, String> customTrackingParams);

    @UiThread void requestSubscription(String productId, Activity activity);

    /**
     * subscriptionIdsToReplace may be null, which is what BillingManager passes from its
     * four-argument form.
     */
    @UiThread void requestSubscription(String productId, Activity activity, String gameLocation,
                                       Map<String, String> customTrackingParams, String[] subscriptionIdsToReplace);

    void consumeProduct(ConsumeOperation operation);

    void updateProductsList();

    void updatePurchasesList();

    List<ProductInfo> getProductsList();

    List<PurchaseInfo> getPurchases();

    ProductInfo getProduct(String productId);

    void handleActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();

    PurchaseInfo getPurchase(String productId);
}
